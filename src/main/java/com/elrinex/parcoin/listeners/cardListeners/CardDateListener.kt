package com.elrinex.parcoin.listeners.cardListeners

import android.graphics.Color
import android.widget.EditText

import java.util.Calendar

class CardDateListener(private var date: EditText) :
    CustomCardListener(date) {
    private var year: Int

    init {
        year = Calendar.getInstance()[Calendar.YEAR].toString().substring(2, 4).toInt()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only five-character input such as "07/26" is checked further; anything shorter or longer
        // stays red.
        if (s != null && s.isNotEmpty() && s.length == 5)
            // The first two characters are read as the month, 01 to 12, and the last two as a
            // year no earlier than this one.
            if (s.subSequence(0, 2).toString().toIntOrNull() in 1..12 &&
                (s.subSequence(3, 5).toString().toIntOrNull() ?: 0) >= year) {
                date.setTextColor(Color.BLACK)
            } else
                date.setTextColor(Color.RED)
        else
            date.setTextColor(Color.RED)
    }
}
