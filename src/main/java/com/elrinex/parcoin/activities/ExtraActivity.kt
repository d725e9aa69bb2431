/*
 * Serves the extra tab of the bottom navigation by showing build info and the signed-in phone
 * number, and by wiring buttons for logout, card binding, calling support and opening the
 * conditions page in a web view. onCreate marks the tab as selected and then calls initialize to
 * attach every click handler. The CALL_PHONE permission links three paths: onStart asks for it
 * when it is missing, onRequestPermissionsResult may ask once more after a denial, and the support
 * button dials only when the permission is granted. Without it, the support button shows a dialog
 * whose number can be copied. Logout clears the stored credentials in Prefs before opening
 * LoginActivity and finishing this screen.
 */
package com.elrinex.parcoin.activities

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.elrinex.parcoin.R
import com.elrinex.parcoin.listeners.CustomNavigationItemSelectedListener
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.createAlert
import com.elrinex.parcoin.utils.createDialogCloseApp
import com.elrinex.parcoin.utils.millisecondsToDateFormatDash
import com.google.android.material.bottomnavigation.BottomNavigationView

class ExtraActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extra)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navBar)
        // The item is selected while no listener is attached yet, so this programmatic selection
        // does not reach CustomNavigationItemSelectedListener.
        bottomNavigationView.selectedItemId = R.id.extra_item
        bottomNavigationView.setOnItemSelectedListener(
            CustomNavigationItemSelectedListener(this))

        initialize()
    }

    private fun initialize() {
        // The version name and code are fixed here and filled into the build info string; they are
        // not read from the installed package.
        val version = "1.0.26"
        val code = 26
        val buildText: TextView = findViewById(R.id.buildInfo)
        buildText.text =  getString(R.string.text_build_info, version, code)

        val authInfo: TextView = findViewById(R.id.infoAuth)
        // phoneNum reads Prefs on each access and is nullable, so a missing number is formatted as
        // the text null.
        authInfo.text =  getString(R.string.menu_user_info, phoneNum)

        findViewById<Button>(R.id.exit).setOnClickListener{
            // The delete-card dialog layout is reused for the logout confirmation, with its title
            // and description replaced.
            val dialogView = layoutInflater.inflate(R.layout.dialog_delete_card, null)
            val dialog = createAlert(dialogView, this)
            dialogView.findViewById<TextView>(R.id.title).text = "Внимание"
            dialogView.findViewById<TextView>(R.id.description).text = "Вы уверены, что хотите выйти из приложения?"
            dialogView.findViewById<Button>(R.id.closeDialog).setOnClickListener {
                dialog.dismiss()
            }
            dialogView.findViewById<Button>(R.id.ok).setOnClickListener {
                dialog.dismiss()
                // Removing these keys ends the session: HistoryActivity then reads no token, and
                // the stored Sber name, password and URL are dropped as well.
                Prefs.removeString("phoneNumber")
                Prefs.removeString("token")
                Prefs.removeString("sberUserName")
                Prefs.removeString("sberPassword")
                Prefs.removeString("sberUrl")
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                // Finishing removes this screen from the back stack, so Back from LoginActivity
                // does not return to the signed-out menu.
                this.finish()
            }
            dialog.show()
        }

        findViewById<Button>(R.id.bindingCards).setOnClickListener {
            val intent = Intent(this, BindingCardListActivity::class.java)
            startActivity(intent)
        }

        findViewById<Button>(R.id.callSupport).setOnClickListener {
            // ACTION_CALL needs CALL_PHONE, so the direct call is attempted only when the
            // permission is held, and the dialog with the number is shown otherwise.
            if (checkCallPermissions()) {
                val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:+7 (000) 123-45-67"))
                ContextCompat.startActivity(this, callIntent, null)
            } else {
                createSupportDialog()
            }
        }

        findViewById<Button>(R.id.conditions).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // The formatted current time is appended as the query string, so the URL sent to
            // WebViewActivity varies with the time.
            intent.putExtra(
                "URL",
                "https://parcoin.example/legal/android/?${
                    millisecondsToDateFormatDash(System.currentTimeMillis())
                }")
            startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the check repeats each time the screen comes back while the
        // permission is missing.
        if (!checkCallPermissions()) {
            requestPermissions()
        }
    }

    private fun checkCallPermissions() : Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissions() {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.CALL_PHONE)
        // Requests the permission only when shouldShowRequestPermissionRationale is false; when it
        // is true, onStart asks for nothing.
        if (!shouldProvideRationale) {
            // Request code 101 must match the branch in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                101)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            101 -> {
                // An empty grantResults matches neither branch, so nothing happens.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // onStart requests this permission, so a grant places no call; the support
                    // button dials from now on.
                } else if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Ask again only while the system still allows showing the request
                    val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CALL_PHONE
                    )
                    // A denial after which a rationale is due triggers one immediate re-request,
                    // and its result comes back to this same method.
                    if (shouldProvideRationale) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.CALL_PHONE),
                            101)
                    }
                }
            }
        }
    }

    private fun createSupportDialog() {
        // When called from a click handler, runOnUiThread runs the block at once, because the
        // click already arrives on the main thread.
        runOnUiThread {
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.custom_allert_dialog, null)
            val description = view.findViewById<TextView>(R.id.description)
            view.findViewById<TextView>(R.id.title).text = "Номер технической поддержки"
            description.text = "+7 (000) 123-45-67"
            description.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip label is empty; only the displayed number is copied.
                val clip: ClipData = ClipData.newPlainText("", description.text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Номер был скопирован",
                    Toast.LENGTH_SHORT
                ).show()
            }
            val dialog = createAlert(view, this)
            view.findViewById<Button>(R.id.close).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    override fun onBackPressed() {
        // Back shows the close-app dialog instead of finishing this activity.
        createDialogCloseApp(this)
    }

    private val phoneNum: String?
        get() = Prefs.getString("phoneNumber")
}
