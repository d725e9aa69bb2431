package com.elrinex.parcoin.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elrinex.parcoin.R
import com.elrinex.parcoin.data.BindingCardData
import com.elrinex.parcoin.listeners.cardListeners.CardCVCListener
import com.elrinex.parcoin.utils.cardDateToWithSpace
import com.elrinex.parcoin.utils.cardNumToWithSpace

/**
 * Shows the number and expiry of the given card. Only the CVC is entered by the user. The card is
 * kept in the arguments, so the system can make the fragment anew with the no-argument constructor.
 */
class BindingCardFragment() : CustomFragment() {
    constructor(bindingCardData: BindingCardData) : this() {
        arguments = Bundle().apply { putSerializable("bindingCardData", bindingCardData) }
    }

    private val bindingCardData: BindingCardData
        get() = requireArguments().getSerializable("bindingCardData") as BindingCardData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.binding_card, container, false)
            .also { setField(it) }
    }

    override fun setField(view: View) {
        // maskedPan and expiryDate must be non-null, or building the view throws
        // NullPointerException.
        view.findViewById<TextView>(R.id.bindingCardNum).text = bindingCardData.maskedPan!!.cardNumToWithSpace()
        view.findViewById<TextView>(R.id.bindingCardDate).text = bindingCardData.expiryDate!!.cardDateToWithSpace()

        // Payment system icon is chosen by the first digit of the card number
        val cardIcon = view.findViewById<ImageView>(R.id.bindingCardImg)
        // A first digit other than 2, 4 or 5 leaves the layout's default image. An empty maskedPan
        // throws here.
        when(bindingCardData.maskedPan!![0]) {
            '2' -> cardIcon.setImageDrawable(requireContext().getDrawable(R.drawable.ic_mir))
            '4' -> cardIcon.setImageDrawable(requireContext().getDrawable(R.drawable.ic_visa))
            '5' -> cardIcon.setImageDrawable(requireContext().getDrawable(R.drawable.ic_mastercard))
        }

        with(view.findViewById<EditText>(R.id.bindingCardCVC)) {
            val textWatcher = CardCVCListener(this)
            this.addTextChangedListener(textWatcher)
        }
    }

    override fun checkField(): Boolean {
        // Valid only when exactly three characters are entered.
        return requireView().findViewById<EditText>(R.id.bindingCardCVC).length() == 3
    }

    override fun getField(): BindingCardData {
        // Writes the CVC into the passed-in object and returns that same instance. requireView
        // throws if the view is not created yet.
        bindingCardData.cardCvc = requireView().findViewById<EditText>(R.id.bindingCardCVC).text.toString()
        return bindingCardData
    }
}
