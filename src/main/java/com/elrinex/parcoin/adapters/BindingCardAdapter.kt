/*
 * Backs a list of saved bank cards, where each row shows the masked card number and expiry date
 * with spaces inserted, a brand icon and a delete button. getView reuses the recycled row when one
 * is passed in and fills it through setField. A delete click hands the row's card to the hosting
 * BindingCardListActivity, so the adapter itself never changes bindingCards.
 */
package com.elrinex.parcoin.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.elrinex.parcoin.R
import com.elrinex.parcoin.activities.BindingCardListActivity
import com.elrinex.parcoin.data.BindingCardData
import com.elrinex.parcoin.utils.cardDateToWithSpace
import com.elrinex.parcoin.utils.cardNumToWithSpace

import java.util.ArrayList

class BindingCardAdapter(
    private val context: Context,
    private val bindingCards: ArrayList<BindingCardData>
) : BaseAdapter() {

    override fun getCount(): Int {
        return bindingCards.size
    }

    override fun getItem(position: Int): Any {
        return bindingCards[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val mInflater = LayoutInflater.from(context)
        // A recycled row is refilled in place, so setField must reset every view, including the
        // icon and the click listener.
        convertView = convertView ?: mInflater.inflate(R.layout.deletable_binding_card, parent, false)
        setField(convertView, position)
        return convertView
    }

    private fun setField(convertView: View, position: Int) {
        val bindingCardNum = convertView.findViewById<TextView>(R.id.bindingCardNum)
        // Both maskedPan and expiryDate must be non-null for every card, or the !! throws while
        // the list draws.
        bindingCardNum.text = bindingCards[position].maskedPan!!.cardNumToWithSpace()
        val bindingCardDate = convertView.findViewById<TextView>(R.id.bindingCardDate)
        bindingCardDate.text = bindingCards[position].expiryDate!!.cardDateToWithSpace()

        val cardIconImg = convertView.findViewById<ImageView>(R.id.bindingCardImg)
        // Card brand is chosen by the first digit of the masked PAN
        when (bindingCards[position].maskedPan!![0]) {
            '2' -> cardIconImg.setImageDrawable(context.getDrawable(R.drawable.ic_mir))
            '4' -> cardIconImg.setImageDrawable(context.getDrawable(R.drawable.ic_visa))
            '5' -> cardIconImg.setImageDrawable(context.getDrawable(R.drawable.ic_mastercard))
            else -> cardIconImg.setImageDrawable(null)
        }

        // The listener is replaced on each bind, so a recycled row deletes the card now at its
        // position, not the card it showed before.
        convertView.findViewById<ImageView>(R.id.deleteCard)
            .setOnClickListener {
                // The cast is a safe cast: if the context is any other kind of Context, the click
                // does nothing.
                val bindingCardListActivity = context as? BindingCardListActivity
                bindingCardListActivity?.removeBindingCard(bindingCards[position])
            }
    }
}
