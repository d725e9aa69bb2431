// Stand-in for input-mask-android's MaskedTextChangedListener (no registry here serves it): formats
// a field's text by a mask such as "+7 ([000]) [000]-[00]-[00]", where [0…] are digit places and
// the rest is fixed text. Only the members that the app calls.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class MaskedTextChangedListener(format: String, private val field: EditText) :
    TextWatcher, View.OnFocusChangeListener {

    /** Each place of the mask: a fixed character, or null for a digit. */
    private val places: List<Char?> = Regex("\\[(0+)]|([^\\[\\]])").findAll(format)
        .flatMap { m -> m.groups[1]?.value?.map { null } ?: listOf(m.value[0]) }.toList()
    private var inserting = false
    private var formatting = false

    /**
     * Lays the digits of text over the mask. A fixed character that the text repeats is taken
     * from it, other characters are dropped; fixed characters after the last digit are added only
     * while typing forward.
     */
    private fun apply(text: String, complete: Boolean): String {
        val out = StringBuilder()
        var i = 0
        for (place in places) {
            if (place != null) {
                if (i >= text.length && (!complete || out.isEmpty())) break
                out.append(place)
                if (i < text.length && text[i] == place) i++
            } else {
                while (i < text.length && !text[i].isDigit()) i++
                if (i >= text.length) break
                out.append(text[i++])
            }
        }
        return out.toString()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        inserting = count > before
    }

    override fun afterTextChanged(s: Editable?) {
        // Another watcher may have replaced the text; only the field's current text is formatted.
        if (formatting || s == null || s !== field.text) return
        val formatted = apply(s.toString(), inserting)
        if (formatted != s.toString()) {
            formatting = true
            s.replace(0, s.length, formatted)
            formatting = false
        }
        field.setSelection(field.text.length)
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) afterTextChanged(field.text)
    }
}
