/*
 * Drives the ticket-info panel through four display states, each constant showing or hiding the
 * same seven child views of the passed view. Every constant sets all seven views, so the resulting
 * layout depends only on the chosen state and not on the one applied before, and states can be
 * switched in any order. The work is posted with runOnUiThread, so callers on a worker or request
 * thread can switch states directly. The context must be an Activity, since each constant casts it
 * and the cast throws ClassCastException otherwise.
 */
package com.elrinex.parcoin

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout

enum class TicketInfoStatus {
    /**
     * Shows the ticket details together with the payment buttons, and hides card entry, progress
     * and the paid block.
     */
    INFO {
        override fun setTicketStatus(context: Context, ticketInfoView: View) {
            (context as Activity).runOnUiThread {
                ticketInfoView.findViewById<ConstraintLayout>(R.id.paidField).visibility = View.GONE
                ticketInfoView.findViewById<Button>(R.id.ticketExitFromPark).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.additionalTicketInfo).visibility = View.VISIBLE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.cardFields).visibility = View.GONE
                ticketInfoView.findViewById<Button>(R.id.payByCardButton).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.ticketProgressBar).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.paymentBtns).visibility = View.VISIBLE
            }
        }
    },
    /**
     * Card entry state: only the card fields and the pay-by-card button are visible, so the
     * payment buttons and ticket details are hidden.
     */
    PAY {
        override fun setTicketStatus(context: Context, ticketInfoView: View) {
            (context as Activity).runOnUiThread{
                ticketInfoView.findViewById<ConstraintLayout>(R.id.paidField).visibility = View.GONE
                ticketInfoView.findViewById<Button>(R.id.ticketExitFromPark).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.additionalTicketInfo).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.cardFields).visibility = View.VISIBLE
                ticketInfoView.findViewById<Button>(R.id.payByCardButton).visibility = View.VISIBLE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.ticketProgressBar).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.paymentBtns).visibility = View.GONE
            }
        }
    },
    /**
     * Only the progress bar is visible, so none of the panel's payment or exit buttons can be
     * pressed while this state holds.
     */
    IN_PROGRESS{
        override fun setTicketStatus(context: Context, ticketInfoView: View) {
            (context as Activity).runOnUiThread{
                ticketInfoView.findViewById<ConstraintLayout>(R.id.paidField).visibility = View.GONE
                ticketInfoView.findViewById<Button>(R.id.ticketExitFromPark).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.additionalTicketInfo).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.cardFields).visibility = View.GONE
                ticketInfoView.findViewById<Button>(R.id.payByCardButton).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.ticketProgressBar).visibility = View.VISIBLE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.paymentBtns).visibility = View.GONE
            }
        }
    },
    /**
     * After payment, the paid block, the exit button and the ticket details are shown, and all
     * payment controls are hidden.
     */
    PAID{
        override fun setTicketStatus(context: Context, ticketInfoView: View) {
            (context as Activity).runOnUiThread{
                ticketInfoView.findViewById<ConstraintLayout>(R.id.paidField).visibility = View.VISIBLE
                ticketInfoView.findViewById<Button>(R.id.ticketExitFromPark).visibility = View.VISIBLE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.additionalTicketInfo).visibility = View.VISIBLE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.cardFields).visibility = View.GONE
                ticketInfoView.findViewById<Button>(R.id.payByCardButton).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.ticketProgressBar).visibility = View.GONE
                ticketInfoView.findViewById<ConstraintLayout>(R.id.paymentBtns).visibility = View.GONE
            }
        }
    };
    /**
     * Every lookup goes through findViewById on ticketInfoView, so the view passed in must contain
     * all seven ids; a missing one yields null, and the visibility assignment then throws.
     */
    abstract fun setTicketStatus(context: Context, ticketInfoView: View)
}
