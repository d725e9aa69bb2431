/*
 * Watches the card-number field, picking a brand icon from the first character and colouring the
 * text. A leading 4 shows Visa, 5 Mastercard, and 2 shows Mir only for a 2200..2204 prefix. The
 * text turns black only at 19 characters when the digits left after removing spaces pass
 * checkSumCreditCard.
 */
package com.elrinex.parcoin.listeners.cardListeners

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView

import com.elrinex.parcoin.R
import com.elrinex.parcoin.utils.checkSumCreditCard

class CardNumberListener(
    private var number: EditText,
    private var context: Context,
    private var img: ImageView
) :
    CustomCardListener(number) {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!TextUtils.isEmpty(s)) {
            when (s!![0]) {
                '2' -> {
                    // A leading 2 needs four characters before the prefix can be tested; for
                    // example "2201" falls in 2200..2204 and shows ic_mir. Until then, or outside
                    // that range, no brand is shown.
                    img.setImageDrawable(null)
                    if (s.length >= 4) {
                        val prefix = s.subSequence(0, 4).toString().toInt()
                        if (prefix in 2200..2204)
                            img.setImageDrawable(context.getDrawable(R.drawable.ic_mir))
                    }
                }
                '4' -> {
                    img.setImageDrawable(context.getDrawable(R.drawable.ic_visa))
                }
                '5' -> {
                    img.setImageDrawable(context.getDrawable(R.drawable.ic_mastercard))
                }
                else -> {
                    // This red is not final: the length check below runs afterwards, so a
                    // 19-character text with a passing checksum still ends up black.
                    number.setTextColor(Color.RED)
                    img.setImageDrawable(null)
                }
            }
            // Sixteen digits in four groups split by three spaces make 19 characters; any other
            // length, or a failed checksum, leaves the text red.
            if (s.length == 19) {
                if (s.toString().replace(" ", "")
                        .checkSumCreditCard()
                )
                    number.setTextColor(Color.BLACK)
                else
                    number.setTextColor(Color.RED)
            } else
                number.setTextColor(Color.RED)
        } else {
            // removing icon on clear number
            img.setImageDrawable(null)
        }
    }
}
