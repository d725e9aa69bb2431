/*
 * Shows the app's dialogs from custom layouts, with transparent window backgrounds so each
 * layout's own shape shows. Every function except createAlert casts its Context to Activity, so
 * callers must pass an Activity or get a ClassCastException. Dialog display is routed through
 * runOnUiThread. The show functions build and display in one step, skipping display while the
 * activity is finishing. Of the create functions, createProgressDialog returns a dialog that is
 * already showing, and createErrorDialog returns one the caller must show.
 */
package com.elrinex.parcoin.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.elrinex.parcoin.R
import com.elrinex.parcoin.activities.LoginActivity

fun createAlert(view: View, context: Context): AlertDialog {
    val dialog = AlertDialog.Builder(context)
        .setView(view)
        .create()

    // The transparent window lets the inflated layout's own corners and shape show instead of the
    // default dialog frame.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    return dialog
}

fun showAlertDialog(context: Context, title: String?, message: String) {

    val activity = context as Activity

    // When the caller is already on the UI thread, runOnUiThread runs the block at once, so this
    // catch covers show(). From any other thread the block is posted and runs outside this try.
    try {
        activity.runOnUiThread {
            val view = activity.layoutInflater.inflate(R.layout.custom_allert_dialog, null)
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .create()
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val alertTitle = view.findViewById<TextView>(R.id.title)
            // A null title hides the title view instead of leaving an empty line.
            if (title == null) alertTitle.visibility = View.GONE
            alertTitle.text = title
            view.findViewById<TextView>(R.id.description).text = message
            view.findViewById<Button>(R.id.close).setOnClickListener {
                dialog.dismiss()
            }
            // Skips showing while the activity is finishing, since its window is being torn down.
            if (!activity.isFinishing) {
                dialog.show()
            }
        }
    } catch (e: WindowManager.InvalidDisplayException) {
        e.printStackTrace()
    }
}

fun showErrorDialog(context: Context, message: String) {
    val activity = context as Activity
    try {
        activity.runOnUiThread {
            val view = activity.layoutInflater.inflate(R.layout.dialog_error, null)
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .create()
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The message "autherror" is a sentinel: it swaps in the localized auth error text and
            // turns dismissal into a logout.
            if (message == "autherror") {
                view.findViewById<TextView>(R.id.errorDescription).text = context.getString(R.string.error_auth)
                // This runs on any dismissal, including the close button, back or outside touch.
                // It clears the token and stored gateway credentials before starting LoginActivity
                // and finishing this activity.
                dialog.setOnDismissListener {
                    val intent = Intent(context, LoginActivity::class.java)
                    Prefs.removeString("token")
                    Prefs.removeString("sberUserName")
                    Prefs.removeString("sberPassword")
                    Prefs.removeString("sberUrl")
                    context.startActivity(intent)
                    activity.finish()
                }
            }
            else view.findViewById<TextView>(R.id.errorDescription).text = message
            view.findViewById<Button>(R.id.closeError).setOnClickListener {
                dialog.dismiss()
            }
            if (!activity.isFinishing && !activity.isDestroyed) {
                dialog.show()
            }
        }
    } catch (e: WindowManager.InvalidDisplayException) {
        e.printStackTrace()
    }
}

/**
 * Shown at once and not cancellable by back or outside touch, so the caller must keep the returned
 * dialog and dismiss it.
 */
fun createProgressDialog(context: Context): AlertDialog {
    val activity = context as Activity
    val view = activity.layoutInflater.inflate(R.layout.progress_bar, null)
    val dialog = AlertDialog.Builder(context)
        .setView(view)
        .create()
    activity.runOnUiThread {
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
    return dialog
}

/**
 * Configured but not shown; the caller must call show(). From a background thread the setup is
 * posted and may not have run yet when the dialog is returned.
 */
fun createErrorDialog(context: Context, message: String): AlertDialog {
    val activity = context as Activity
    val view = activity.layoutInflater.inflate(R.layout.dialog_error, null)
    val dialog = AlertDialog.Builder(context)
        .setView(view)
        .create()
    activity.runOnUiThread {
        view.findViewById<TextView>(R.id.errorDescription).text = message
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        view.findViewById<Button>(R.id.closeError).setOnClickListener {
            dialog.dismiss()
        }
    }
    return dialog
}

fun createDialogCloseApp(context: Context) {
    val activity = context as Activity
    val view = activity.layoutInflater.inflate(R.layout.dialog_close_app, null)
    val dialog = createAlert(view, context)
    view.findViewById<Button>(R.id.no).setOnClickListener {
        dialog.dismiss()
    }
    view.findViewById<Button>(R.id.yes).setOnClickListener {
        // "Yes" finishes the current activity; "No" only dismisses the dialog.
        activity.finish()
    }
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)

    activity.runOnUiThread {
        dialog.show()
    }
}
