/*
 * Runs the phone-number login screen, preceded on first launch by a three-page onboarding pager.
 * initialize reads the stored hasData flag: when false it builds the pager, and the end button on
 * the last page stores the flag and switches to the login view; when true it shows the login view
 * at once. A login press sends the masked number; a result opens AuthActivity with the code expiry
 * and finishes, while a failure shows the error and restores the button. itemSize and isLast carry
 * the last-page state from the tab listener to the end button.
 */
package com.elrinex.parcoin.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.elrinex.parcoin.R
import com.elrinex.parcoin.adapters.OnBoardingAdapter
import com.elrinex.parcoin.adapters.OnBoardingItem
import com.elrinex.parcoin.data.LoginRequestData
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.apiRequest
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.SupportMethods
import com.elrinex.parcoin.utils.messageLogin
import com.elrinex.parcoin.utils.millisecondsToDateFormatDash
import com.elrinex.parcoin.utils.showErrorDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.redmadrobot.inputmask.MaskedTextChangedListener

class LoginActivity : AppCompatActivity() {
    private lateinit var onBoardingAdapter: OnBoardingAdapter

    private lateinit var loginButton: Button
    private lateinit var phoneNumberField: EditText
    private lateinit var progressBar: ProgressBar

    /**
     * Page count set by setUpOnboardingItems, 3 for the list built there; the selected tab index
     * is compared with itemSize - 1, so index 2 is the last page.
     */
    private var itemSize = 0
    /**
     * True while the last onboarding tab is selected; the end button then leaves onboarding
     * instead of turning the page.
     */
    private var isLast = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initialize()
    }

    /**
     * Shows and wires the login view; reached from initialize when hasData is set, or from the end
     * button of the last onboarding page.
     */
    private fun createMainView() {
        runOnUiThread {
            findViewById<ConstraintLayout>(R.id.onboardingLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.mainView).visibility = View.VISIBLE
        }

        phoneNumberField = findViewById(R.id.phoneNumber)
        // The mask listener is both a text watcher and a focus listener, so it is attached by both
        // calls below, after the leading-8 watcher.
        val listener: MaskedTextChangedListener = MaskedTextChangedListener(
                "+7 ([000]) [000]-[00]-[00]",
                phoneNumberField
        )

        // A number typed with a leading "8" is restarted with the "7" country code
        phoneNumberField.addTextChangedListener(object : TextWatcher {
            // Set in onTextChanged only when the whole text is exactly 8, and read in
            // afterTextChanged of the same edit. The setText that follows runs the watchers again
            // with text other than 8, which clears the flag, so the replacement does not repeat.
            var replaceInitialNumber = false

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                replaceInitialNumber = s?.toString() == "8"
            }

            override fun afterTextChanged(s: Editable?) {
                if (replaceInitialNumber)
                    phoneNumberField.setText("7")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        phoneNumberField.addTextChangedListener(listener)
        phoneNumberField.onFocusChangeListener = listener

        // Prefilled with the text stored after the last successful login request, so it goes
        // through the same watchers as typed input.
        phoneNumberField.setText(getPhoneNum())

        loginButton = findViewById(R.id.login)
        loginButton.setOnClickListener {
            if (phoneNumberField.text.toString().isEmpty()) {
                Toast.makeText(
                        this,
                        getString(R.string.not_empty_field),
                        Toast.LENGTH_SHORT
                ).show()
            } else {
                clickOnLoginButton()
                SupportMethods.hideSoftInput(loginButton)
            }
        }

        progressBar = findViewById(R.id.loginProgressBar)

        findViewById<TextView>(R.id.hyperlink).setOnClickListener {
            clickOnHyperlink()
        }
    }

    override fun onBackPressed() {
        finish()
    }

    private fun initialize() {
        if (!getHasData()) {
            createOnboarding()
        } else {
            createMainView()
        }
    }

    /**
     * Hides the button and makes it unclickable while the request runs, so it cannot be sent
     * twice; the callback either leaves the screen or restores the button. View changes go through
     * runOnUiThread, so they work whichever thread runs the callback.
     */
    private fun clickOnLoginButton() {
        runOnUiThread {
            progressBar.visibility = View.VISIBLE
            loginButton.visibility = View.INVISIBLE
            loginButton.isClickable = false
        }

        apiRequest.request(
                messageLogin(
                        SupportMethods.convertPhoneNumber(phoneNumberField.text.toString()),
                        SupportMethods.getClientDeviceInfo(this)),
                LoginRequestData::class.java,
                object : RequestCallBack<LoginRequestData> {
                    override fun call(requestResult: LoginRequestData?, error: Error?) {
                        if (requestResult != null) {
                            // The masked text as shown is stored, not the converted number, so the
                            // next createMainView prefills it in the same form.
                            Prefs.putString("phoneNumber", phoneNumberField.text.toString())
                            val intent = Intent(this@LoginActivity, AuthActivity::class.java).apply {
                                putExtra("codeExpires", requestResult.codeExpires)
                            }

                            startActivity(intent)
                            finish()
                        } else {
                            showErrorDialog(this@LoginActivity,
                                    error?.error ?: "")

                            runOnUiThread {
                                progressBar.visibility = View.INVISIBLE
                                loginButton.visibility = View.VISIBLE
                                loginButton.isClickable = true
                            }
                        }
                    }
                }
        )
    }

    /**
     * Opens the legal page in WebViewActivity; the current time, formatted by
     * millisecondsToDateFormatDash, is appended as the query string, so the URL changes with it.
     */
    private fun clickOnHyperlink() {
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("URL", "https://app.example/legal/android/?" + millisecondsToDateFormatDash(System.currentTimeMillis()))
        }

        startActivity(intent)
    }

    /**
     * setUpOnboardingItems must run before the adapter is assigned, because it creates
     * onBoardingAdapter; the tab layout is set up after that, because TabLayoutMediator.attach
     * requires the pager to have an adapter.
     */
    private fun createOnboarding() {
        runOnUiThread {
            findViewById<ConstraintLayout>(R.id.onboardingLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.mainView).visibility = View.GONE
        }

        setUpOnboardingItems()
        val pager = findViewById<ViewPager2>(R.id.onBoardingViewPager)
        pager.adapter = onBoardingAdapter

        setUpOnboardingTabLayout(pager)

        runOnUiThread {
            findViewById<Button>(R.id.onboardingEnd).setOnClickListener {
                // With 3 pages, presses from page 0 move to pages 1 and 2; reaching page 2 makes
                // the tab listener set isLast.
                if (!isLast) {
                    pager.setCurrentItem(pager.currentItem + 1, true)
                } else {
                    runOnUiThread {
                        findViewById<ConstraintLayout>(R.id.mainView).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.onboardingLayout).visibility = View.GONE
                    }

                    Prefs.putBoolean("hasData", true)
                    createMainView()
                }
            }
        }
    }

    /**
     * The selection listener swaps the dot icons and sets the end button label and isLast; the
     * mediator makes one tab per adapter page, each starting with the unselected dot.
     */
    private fun setUpOnboardingTabLayout(viewPager: ViewPager2) {
        val endBtn: Button = findViewById(R.id.onboardingEnd)
        val layout: TabLayout = findViewById(R.id.onBoardingTabLayout)

        layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.setIcon(R.drawable.tab_selected_blue_dot)

                if (tab?.position == itemSize - 1) {
                    endBtn.text = getString(R.string.onboarding_got_it)
                    isLast = true
                } else {
                    endBtn.text = getString(R.string.onboarding_next)
                    isLast = false
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.setIcon(R.drawable.tab_unselected_dot)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        runOnUiThread {
            TabLayoutMediator(
                    layout,
                    viewPager,
            ) { tab, _ ->
                tab.setIcon(R.drawable.tab_unselected_dot)
            }.attach()
        }
    }

    private fun setUpOnboardingItems() {
        val onBoardingTitles = ArrayList<OnBoardingItem>().apply {
            add(OnBoardingItem(R.drawable.ic_onboarding_park,
                    getString(R.string.onboarding_title_park),
                    getString(R.string.onboarding_description_park)))
            add(OnBoardingItem(R.drawable.ic_onboarding_scan,
                    getString(R.string.onboarding_title_scan),
                    getString(R.string.onboarding_description_scan)))
            add(OnBoardingItem(R.drawable.ic_onboarding_pay,
                    getString(R.string.onboarding_title_pay),
                    getString(R.string.onboarding_description_pay)))
        }

        itemSize = onBoardingTitles.size

        onBoardingAdapter = OnBoardingAdapter()
        onBoardingAdapter.setItems(onBoardingTitles)
    }

    private fun getHasData(): Boolean {
        return Prefs.getBoolean("hasData")
    }

    private fun getPhoneNum(): String? {
        return Prefs.getString("phoneNumber")
    }
}
