/*
 * Base TextWatcher for the card fields: before every edit it resets the watched field to black,
 * and subclasses override onTextChanged to set the final colour.
 */
package com.elrinex.parcoin.listeners.cardListeners

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

open class CustomCardListener(val text: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        text.setTextColor(Color.BLACK)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
