/*
 * Colours the holder-name field black only when its trimmed text is two runs of Latin letters,
 * digits or underscores joined by one space, like "AB CD"; otherwise red.
 */
package com.elrinex.parcoin.listeners.cardListeners

import android.graphics.Color
import android.text.TextUtils
import android.widget.EditText

class CardHolderNameListener(private var holderName: EditText) :
    CustomCardListener(holderName) {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!TextUtils.isEmpty(s) && s.toString().trim().matches("\\w+ \\w+".toRegex()))
            holderName.setTextColor(Color.BLACK)
        else
            holderName.setTextColor(Color.RED)
    }
}
