/*
 * Loads the user's paid tickets with the stored token, shows them newest first in a list, and
 * opens a tapped ticket's barcode full screen. initialize sends a single request whose callback
 * fills paidTicketData. clickItem later indexes that list by row position, so it relies on the
 * adapter holding the same sorted list. An empty result shows the empty-list layout, and a failed
 * request shows an error dialog.
 */
package com.elrinex.parcoin.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.elrinex.parcoin.R
import com.elrinex.parcoin.adapters.TicketAdapter
import com.elrinex.parcoin.data.PaidTicketData
import com.elrinex.parcoin.data.TicketListData
import com.elrinex.parcoin.listeners.CustomNavigationItemSelectedListener
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.apiRequest
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.SupportMethods
import com.elrinex.parcoin.utils.createDialogCloseApp
import com.elrinex.parcoin.utils.messagePaidTickets
import com.elrinex.parcoin.utils.showErrorDialog
import com.google.android.material.bottomnavigation.BottomNavigationView

class HistoryActivity : AppCompatActivity() {
    private lateinit var parkingListView : ListView
    /**
     * This is assigned only in the request callback, and clickItem is attached after that
     * assignment, so row taps find it already set.
     */
    private lateinit var paidTicketData : List<PaidTicketData>

    private val clickItem =
        AdapterView.OnItemClickListener { _, _, i, _ ->
            val intent = Intent(this, FullScreenBarcodeActivity::class.java)
            // i is the row position; it equals the index into paidTicketData because TicketAdapter
            // is given this same list.
            intent.putExtra("barcode", paidTicketData[i].code)
            intent.putExtra("carrier", paidTicketData[i].carrier)
            ContextCompat.startActivity(this, intent, null)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navBar)
        bottomNavigationView.selectedItemId = R.id.history_item
        bottomNavigationView.setOnItemSelectedListener(
            CustomNavigationItemSelectedListener(this))
        parkingListView = findViewById(R.id.parkingList)

        initialize()
    }

    private fun initialize() {
        val displayMetrics = resources.displayMetrics
        // The screen width in pixels is passed to TicketAdapter.
        val width: Int = displayMetrics.widthPixels

        apiRequest.request(
            messagePaidTickets(SupportMethods.getClientDeviceInfo(this)),
            authToken,
            TicketListData::class.java,
            object : RequestCallBack<TicketListData> {
                override fun call(requestResult: TicketListData?, error: Error?) {
                    if (requestResult != null) {
                        // Sorting by paidAt in descending order puts the latest payment at the
                        // top; for example, paidAt values 5, 9, 7 become 9, 7, 5.
                        paidTicketData = requestResult.items.sortedByDescending { it.paidAt }
                        if (paidTicketData.isNotEmpty()) {
                            // View changes are wrapped in runOnUiThread, since apiRequest decides
                            // which thread calls the callback.
                            runOnUiThread {
                                parkingListView.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.emptyMsg).visibility = View.GONE
                            }
                            val listViewAdapter = TicketAdapter(this@HistoryActivity, paidTicketData, width)
                            val list = findViewById<ListView>(R.id.parkingList)
                            runOnUiThread { list.adapter = listViewAdapter }
                            list.onItemClickListener = clickItem
                        } else {
                            runOnUiThread {
                                // Both the empty message and the list are hidden and the
                                // emptyTicketList layout is shown; INVISIBLE keeps the list's
                                // layout space.
                                findViewById<TextView>(R.id.emptyMsg).visibility = View.GONE
                                parkingListView.visibility = View.INVISIBLE
                                findViewById<ConstraintLayout>(R.id.emptyTicketList).visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // A null error, or an error with no text, shows the dialog with an empty
                        // message.
                        showErrorDialog(this@HistoryActivity, error?.error ?: "")
                    }
                }
            }
        )
    }

    /**
     * Back shows the close-app dialog instead of finishing this activity.
     */
    override fun onBackPressed() {
        createDialogCloseApp(this)
    }

    /**
     * The token is read from Prefs when the request is built, and logout in ExtraActivity removes
     * it.
     */
    private val authToken get() = Prefs.getString("token")
}
