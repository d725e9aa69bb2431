/*
 * Lists parking places, each row showing title, address and a distance formatted by
 * SupportMethods.convertDistance. Tapping a row serialises that ParkingData to JSON with Gson and
 * starts ParkActivity with it under the "parkData" extra, so the receiving screen must parse the
 * same key and shape.
 */
package com.elrinex.parcoin.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.elrinex.parcoin.R
import com.elrinex.parcoin.activities.ParkActivity
import com.elrinex.parcoin.data.ParkingData
import com.elrinex.parcoin.utils.SupportMethods
import com.google.gson.Gson

class ParkAdapter(
    private val context: Context,
    private val parkData: List<ParkingData>
) : BaseAdapter() {

    override fun getCount(): Int {
        return parkData.size
    }

    override fun getItem(position: Int): Any {
        return parkData[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView: View? = convertView
        val mInflater = LayoutInflater.from(context)
        // A passed-in row is reused as is, and only a missing one is inflated.
        convertView = convertView ?: mInflater.inflate(R.layout.row_park, parent, false)

        convertView!!.findViewById<TextView>(R.id.parkTitle).text = parkData[position].title
        convertView.findViewById<TextView>(R.id.parkAddress).text = parkData[position].address
        convertView.findViewById<TextView>(R.id.parkDistance).text =
            SupportMethods.convertDistance(parkData[position].distance)

        // The listener is set again on every bind, so it captures the row's current position
        // rather than the one from an earlier use.
        convertView.setOnClickListener {
            val intent = Intent(context, ParkActivity::class.java)
            val gson = Gson()
            // Only the JSON string is passed, not the object, so ParkingData must stay
            // serialisable by Gson.
            intent.putExtra("parkData", gson.toJson(parkData[position]))
            ContextCompat.startActivity(context, intent, null)
        }

        return convertView
    }

}
