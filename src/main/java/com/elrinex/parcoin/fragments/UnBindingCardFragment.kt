/*
 * Collects card details for a payment where the card may or may not be remembered. setField
 * attaches text listeners and input masks to each field, a camera scan can prefill number, holder
 * and date, and tapping an icon switches a label between two captions. checkField checks the
 * current text and turns bad fields red, while getField strips spaces and packs the values into
 * UnbindingCardData. Both read the fields through requireView, so they work only once onCreateView
 * has built the view. The remember choice is kept only as the label's text, which getField
 * compares with NOT_BINDING.
 */
package com.elrinex.parcoin.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cards.pay.paycardsrecognizer.sdk.Card
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent
import com.elrinex.parcoin.R
import com.elrinex.parcoin.data.UnbindingCardData
import com.elrinex.parcoin.listeners.cardListeners.CardCVCListener
import com.elrinex.parcoin.listeners.cardListeners.CardDateListener
import com.elrinex.parcoin.listeners.cardListeners.CardHolderNameListener
import com.elrinex.parcoin.listeners.cardListeners.CardNumberListener
import com.elrinex.parcoin.utils.checkSumCreditCard
import com.redmadrobot.inputmask.MaskedTextChangedListener

class UnBindingCardFragment: CustomFragment() {

    /**
     * Captions of the toggle label. The label's text is the only record of the choice, so the
     * click handler and getField depend on these exact strings.
     */
    companion object {
        const val NOT_BINDING = "НЕ ЗАПОМИНАТЬ КАРТУ"
        const val BINDING = "ЗАПОМНИТЬ КАРТУ"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.not_binding_card, container, false)
        // The freshly inflated view is passed in directly, because requireView cannot return it
        // until onCreateView has finished.
        setField(view)
        return view
    }

    override fun setField(view: View) {
        val cardImage = view.findViewById<ImageView>(R.id.unbindingCardImg)
        val context = requireContext()

        val cardNum = view.findViewById<EditText>(R.id.unbindingCardNum)
        val cardNumListener = CardNumberListener(cardNum, context, cardImage)
        cardNum.addTextChangedListener(cardNumListener)
        // Each 0 is a digit slot, so 4111111111111111 is shown as 4111 1111 1111 1111. getField
        // and checkField remove these spaces again.
        val cardMask = MaskedTextChangedListener("[0000] [0000] [0000] [0000]", cardNum)
        cardNum.addTextChangedListener(cardMask)
        // The same mask object also handles focus changes, so it is registered as the focus
        // listener too.
        cardNum.onFocusChangeListener = cardMask

        val cardHolder = view.findViewById<EditText>(R.id.unbindingCardHolder)
        val cardHolderListener = CardHolderNameListener(cardHolder)
        cardHolder.addTextChangedListener(cardHolderListener)

        val cardDate = view.findViewById<EditText>(R.id.unbindingCardDate)
        cardDate.addTextChangedListener(CardDateListener(cardDate))
        // Two digits, a slash and two digits give a five-character result, so 0725 becomes 07/25,
        // the length checkField tests for.
        val cardDateMask = MaskedTextChangedListener("[00]/[00]", cardDate)
        cardDate.addTextChangedListener(cardDateMask)
        cardDate.onFocusChangeListener = cardDateMask

        val cardCVC = view.findViewById<EditText>(R.id.unbindingCardCVC)
        val cardCVCListener = CardCVCListener(cardCVC)
        cardCVC.addTextChangedListener(cardCVCListener)

        val scanBtn = view.findViewById<ImageView>(R.id.unbindingCardScan)
        scanBtn.setOnClickListener {
            val cameraIntent = ScanCardIntent.Builder(this.context).build()
            // Request code 103 links the scanner's reply to the branch in onActivityResult.
            startActivityForResult(cameraIntent, 103)
        }

        val checkBox = view.findViewById<ImageView>(R.id.unbindingCardCheckBox)
        val checkBoxText = view.findViewById<TextView>(R.id.unbindingCardCheckBoxText)
        checkBox.setOnClickListener {
            // Any text other than BINDING, including whatever the layout starts with, switches to
            // BINDING. White marks a remembered card and dark grey a card that is not kept.
            if (checkBoxText.text == BINDING) {
                checkBoxText.text = NOT_BINDING
                checkBoxText.setTextColor(Color.DKGRAY)
                checkBox.setColorFilter(Color.DKGRAY)
            } else {
                checkBoxText.text = BINDING
                checkBoxText.setTextColor(Color.WHITE)
                checkBox.setColorFilter(Color.WHITE)
            }
        }
    }
    override fun getField(): Any {
        val cardNumber = this.requireView().findViewById<EditText>(R.id.unbindingCardNum).text.toString().replace(" ", "")
        val cardHolder = this.requireView().findViewById<EditText>(R.id.unbindingCardHolder).text.trim().toString()
        val cardDate = this.requireView().findViewById<EditText>(R.id.unbindingCardDate).text.toString()
        val cardCVC = this.requireView().findViewById<EditText>(R.id.unbindingCardCVC).text.toString()
        // True only while the label shows NOT_BINDING.
        val bindingIsNotNeeded = this.requireView().findViewById<TextView>(R.id.unbindingCardCheckBoxText).text == NOT_BINDING

        return UnbindingCardData(cardNumber, cardHolder, cardDate, cardCVC, bindingIsNotNeeded)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes, cancelled scans and replies without data go straight to the
        // superclass and leave the fields unchanged.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK && data != null) {
            val card = data.getParcelableExtra<Card>("RESULT_PAYCARDS_CARD")
            setCardField(card!!)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies only the parts of a scan that are not null, so fields the scanner could not read keep
     * what was typed. The CVC is never filled. Because setText triggers the attached TextWatchers,
     * a scanned number is formatted like typed input.
     */
    fun setCardField(card: Card) {
        if (card.cardNumber != null) {
            requireView().findViewById<EditText>(R.id.unbindingCardNum).setText(card.cardNumber)
        }
        if (card.cardHolderName != null) {
            requireView().findViewById<EditText>(R.id.unbindingCardHolder).setText(card.cardHolderName)
        }
        if (card.expirationDate != null) {
            requireView().findViewById<EditText>(R.id.unbindingCardDate).setText(card.expirationDate)
        }
    }
    /**
     * Colours each bad field red and reports false if any check fails.
     */
    override fun checkField(): Boolean {
        // Starts true and is only ever cleared, so every field is still checked and coloured after
        // an earlier one fails.
        var correct = true
        val cardNum = this.requireView().findViewById<EditText>(R.id.unbindingCardNum)
        // The regex accepts four groups of four digits with any number of spaces between them. The
        // digits, with spaces removed, must then also pass checkSumCreditCard.
        if (!cardNum.text.matches("(\\d{4} *){4}".toRegex()) || !cardNum.text.toString().replace(" ", "").checkSumCreditCard()) {
            correct = false
            cardNum.setTextColor(Color.RED)
        }

        val cardDate = this.requireView().findViewById<EditText>(R.id.unbindingCardDate)
        // The "[00]/[00]" mask keeps the first two characters digits at length 5, so toInt cannot
        // fail here. "13/25" and "00/25" are rejected.
        if (!cardDate.text.isNullOrEmpty() && cardDate.text.length == 5) {
            if (cardDate.text.subSequence(0, 2).toString().toInt() !in 1..12) {
                correct = false
                cardDate.setTextColor(Color.RED)
            }
        } else {
            correct = false
            cardDate.setTextColor(Color.RED)
        }

        val cardHolder = this.requireView().findViewById<EditText>(R.id.unbindingCardHolder)
        // The trimmed text must be two runs of word characters joined by one space, as in "NAME
        // SURNAME". A single word or three words fail.
        if (!cardHolder.text.trim().matches("\\w+ \\w+".toRegex())) {
            correct = false
            cardHolder.setTextColor(Color.RED)
        }

        // Like a saved card's, the CVC needs exactly three characters.
        val cardCVC = this.requireView().findViewById<EditText>(R.id.unbindingCardCVC)
        if (cardCVC.length() != 3) {
            correct = false
            cardCVC.setTextColor(Color.RED)
        }

        return correct
    }
}
