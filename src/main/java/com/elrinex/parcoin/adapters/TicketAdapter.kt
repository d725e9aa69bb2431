/*
 * Lists paid parking tickets with title, price, an optional struck-through pre-discount price, the
 * code, the paid date and a barcode image. getView records each barcode ImageView against the code
 * it should show in imagesAndCodes, and refreshImages drains that map one entry at a time. A
 * drawing job runs on the Default dispatcher and applies its bitmap on the main thread only if the
 * view still expects that code. Then it clears busy and starts the next entry.
 */
package com.elrinex.parcoin.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.elrinex.parcoin.R
import com.elrinex.parcoin.data.PaidTicketData
import com.elrinex.parcoin.utils.drawBarcode
import com.elrinex.parcoin.utils.secondsToDateFormatDots

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TicketAdapter(
    private val context: Context,
    private val ticketData: List<PaidTicketData>,
    internal val screenWidth: Int
) : BaseAdapter() {
    /**
     * This is true while a barcode job is running, so at most one is ever started at a time.
     */
    internal var busy = false
    /**
     * Each newly inflated row gets the next integer as its tag.
     */
    private var tag = 0

    /**
     * Keys are ImageViews, so rebinding a recycled row replaces its pending code instead of adding
     * a second entry.
     */
    internal val imagesAndCodes: MutableMap<ImageView, String> = mutableMapOf()

    override fun getCount(): Int {
        return ticketData.size
    }

    override fun getItem(position: Int): Any {
        return ticketData[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val mInflater = LayoutInflater.from(context)
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_ticket, parent, false)
            convertView.tag = tag++
        }
        convertView.findViewById<TextView>(R.id.ticketParkTitle).text = ticketData[position].title
        // The price is divided by 100 before formatting; for example, totalPrice 15000 is shown as
        // 150.
        convertView.findViewById<TextView>(R.id.ticketPrice).text = context.getString(R.string.price, ticketData[position].totalPrice / 100)
        val ticketDiscount = convertView.findViewById<TextView>(R.id.ticketDiscount)
        if (ticketData[position].discount > 0) {
            ticketDiscount.visibility = View.VISIBLE
            // The struck-through figure is the price before the discount, for example 15000 and
            // 3000 give 150 + 30 = 180.
            ticketDiscount.text = context.getString(R.string.price, ticketData[position].totalPrice / 100 + ticketData[position].discount / 100)
            ticketDiscount.paintFlags = ticketDiscount.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else ticketDiscount.visibility = View.INVISIBLE

        convertView.findViewById<TextView>(R.id.ticketBarcodeNumber).text = ticketData[position].code
        convertView.findViewById<TextView>(R.id.ticketDate).text = secondsToDateFormatDots(ticketData[position].paidAt)
        imagesAndCodes[convertView.findViewById(R.id.ticketBarcodeImg)] = ticketData[position].code
        // If a job is already running this returns at once, and the new entry is picked up when
        // that job finishes.
        refreshImages()
        return convertView
    }

    internal fun refreshImages() {
        if (busy || imagesAndCodes.isEmpty()) return
        busy = true
        // mutableMapOf keeps insertion order, so the oldest pending entry is drawn first.
        val imageView = imagesAndCodes.keys.first()
        val code = imagesAndCodes[imageView]!!
        GlobalScope.launch(Dispatchers.Default) {
            var bitMap: Bitmap? = null
            // The barcode is as wide as the screen and an eighth as tall, for example 1080 by 135.
            val drawBarcode = launch { bitMap = drawBarcode(code, screenWidth, screenWidth / 8)!! }
            drawBarcode.join()
            launch(Dispatchers.Main) {
                // If the row was rebound to another ticket while drawing, this bitmap is dropped
                // and the newer entry stays queued.
                if (imagesAndCodes[imageView] == code) {
                    imagesAndCodes.remove(imageView)
                    imageView.setImageBitmap(bitMap)
                }
                busy = false
                // The call chains to the next entry, so the map is emptied one bitmap at a time.
                refreshImages()
            }
        }
    }
}
