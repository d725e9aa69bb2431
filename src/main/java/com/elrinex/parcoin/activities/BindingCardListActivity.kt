/*
 * Shows the user's bound cards in a list and lets them be deleted. On creation it marks the extra
 * item in the bottom navigation and loads the bindings with a user name, password and client id
 * read from Prefs. The load callback either shows the empty-state card or refills bindingCards and
 * attaches an adapter to it. Deleting asks for confirmation in a dialog, sends a remove request
 * behind a progress dialog, and on success reloads the whole list through getBindings.
 */
package com.elrinex.parcoin.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.elrinex.parcoin.R
import com.elrinex.parcoin.adapters.BindingCardAdapter
import com.elrinex.parcoin.data.BaseSberRequestResult
import com.elrinex.parcoin.data.BindingCardData
import com.elrinex.parcoin.data.SberBindingsRequestResult
import com.elrinex.parcoin.listeners.CustomNavigationItemSelectedListener
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.sberRequest
import com.elrinex.parcoin.utils.Constants
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.createAlert
import com.elrinex.parcoin.utils.createProgressDialog
import com.elrinex.parcoin.utils.sberGetBindings
import com.elrinex.parcoin.utils.sberRemoveBindingCard
import com.elrinex.parcoin.utils.showErrorDialog
import com.google.android.material.bottomnavigation.BottomNavigationView

class BindingCardListActivity : AppCompatActivity() {
    /**
     * The adapter is handed this same list, and it is changed only inside runOnUiThread blocks.
     */
    private val bindingCards = ArrayList<BindingCardData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bindings_card_list)

        val bottomNav = findViewById<BottomNavigationView>(R.id.navBar)
        bottomNav.selectedItemId = R.id.extra_item
        bottomNav.setOnItemSelectedListener(CustomNavigationItemSelectedListener(this))

        initialize()
    }

    private fun initialize() {
        getBindings()
    }

    fun getBindings() {
        val bindingCardsListView: ListView = findViewById(R.id.bindingCardList)

        // The !! calls throw before anything is sent if any stored value is missing.
        val requestBody = sberGetBindings(getSberUserName()!!, getSberPassword()!!, getClientId()!!)
        sberRequest.request(
            requestBody,
            Constants.getSberGetBindings(getSberUrl()!!),
            null,
            SberBindingsRequestResult::class.java,
            object : RequestCallBack<SberBindingsRequestResult> {
                override fun call(requestResult: SberBindingsRequestResult?, error: Error?) {
                    // A null result, such as a failed request, and an empty list both lead to the
                    // empty-state card. The error itself is not shown here.
                    if (requestResult?.bindingCards.isNullOrEmpty()) {
                        runOnUiThread {
                            findViewById<TextView>(R.id.load_data).visibility = View.GONE
                            bindingCardsListView.visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.emptyListCard).visibility =
                                View.VISIBLE
                        }
                    } else {
                        runOnUiThread {
                            // Refilled on the main thread, where the list reads it. Clearing first
                            // keeps a reload after a deletion from duplicating cards.
                            bindingCards.clear()
                            bindingCards.addAll(requestResult?.bindingCards as ArrayList<BindingCardData>)
                            findViewById<TextView>(R.id.load_data).visibility = View.GONE
                            bindingCardsListView.visibility = View.VISIBLE
                            // A new adapter is attached on every load, over the same refilled
                            // list.
                            bindingCardsListView
                                .adapter = BindingCardAdapter(this@BindingCardListActivity, bindingCards)
                        }
                    }
                }
            }
        )
    }

    /**
     * Nothing is sent until ok is pressed, and the close button only dismisses the dialog.
     */
    fun removeBindingCard(card: BindingCardData) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_card, null)
        val alertDialog = createAlert(dialogView, this)

        val closeButton = dialogView.findViewById<Button>(R.id.closeDialog)
        closeButton.setOnClickListener {
            alertDialog.dismiss()
        }

        val okButton = dialogView.findViewById<Button>(R.id.ok)
        okButton.setOnClickListener {
            alertDialog.dismiss()
            val progressDialog = createProgressDialog(this)
            progressDialog.show()

            // The card must carry a bindingId, or this throws before the request is made.
            val requestBody = sberRemoveBindingCard(getSberUserName()!!, getSberPassword()!!, card.bindingId!!)
            sberRequest.request(
                requestBody,
                Constants.getSberRemoveBinding(getSberUrl()!!),
                null,
                BaseSberRequestResult::class.java,
                object : RequestCallBack<BaseSberRequestResult> {
                    override fun call(requestResult: BaseSberRequestResult?, error: Error?) {
                        // Only the dismissal is posted to the UI thread. The rest of the callback
                        // runs on whatever thread delivers it.
                        runOnUiThread {
                            progressDialog.dismiss()
                        }

                        // Any non-null result counts as success. The list is then fetched again
                        // from the server rather than edited locally.
                        if (requestResult != null) {
                            getBindings()
                        } else {
                            // A null result means the delete failed: the error is shown and the
                            // list stays as it is.
                            showErrorDialog(this@BindingCardListActivity, error?.error ?: "")
                        }
                    }
                }
            )
        }

        alertDialog.show()
    }

    private fun getAuthToken(): String? {
        return Prefs.getString("token")
    }

    private fun getSberUserName(): String? {
        return Prefs.getString("sberUserName")
    }

    private fun getSberPassword(): String? {
        return Prefs.getString("sberPassword")
    }

    private fun getSberUrl(): String? {
        return Prefs.getString("sberUrl")
    }

    /**
     * The client id sent with the bindings request is the value stored under userId.
     */
    private fun getClientId(): String? {
        return Prefs.getString("userId")
    }
}
