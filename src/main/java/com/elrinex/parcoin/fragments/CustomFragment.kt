/*
 * Base fragment whose defaults do nothing: setField fills no views, checkField fails, getField
 * returns null.
 */
package com.elrinex.parcoin.fragments

import android.view.View
import androidx.fragment.app.Fragment

open class CustomFragment : Fragment() {
    open fun setField(view: View) {

    }

    open fun checkField(): Boolean {
        return false
    }

    open fun getField(): Any? {
        return null
    }
}
