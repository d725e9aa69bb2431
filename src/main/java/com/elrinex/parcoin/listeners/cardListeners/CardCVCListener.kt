/*
 * Colours the CVC field black only when its text is exactly three characters long; null, empty or
 * any other length turns it red.
 */
package com.elrinex.parcoin.listeners.cardListeners

import android.graphics.Color
import android.widget.EditText

class CardCVCListener(private var cvc: EditText) : CustomCardListener(cvc) {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null && s.isNotEmpty() && s.length == 3)
            cvc.setTextColor(Color.BLACK)
        else {
            cvc.setTextColor(Color.RED)
        }
    }
}
