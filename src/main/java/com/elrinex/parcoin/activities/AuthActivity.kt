/*
 * Lets the user confirm the SMS code sent to the phone number stored in Prefs and exchange it for
 * a session. The check button sends the number, the code and the device info through apiRequest.
 * On success, the token, its expiry and the user id go into Prefs and ParkListActivity replaces
 * this screen; on failure, an error dialog appears and the button returns. A CountDownTimer keeps
 * the resend button locked until the code's expiry, which is read from the codeExpires intent
 * extra, and a resend restarts the countdown from the new expiry.
 */
package com.elrinex.parcoin.activities

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.elrinex.parcoin.R
import com.elrinex.parcoin.data.AuthTokenData
import com.elrinex.parcoin.data.LoginRequestData
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.apiRequest
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.SupportMethods
import com.elrinex.parcoin.utils.halfOfMinute
import com.elrinex.parcoin.utils.messageAuth
import com.elrinex.parcoin.utils.messageLogin
import com.elrinex.parcoin.utils.millisecondToMinutesNSecond
import com.elrinex.parcoin.utils.showErrorDialog

class AuthActivity : AppCompatActivity() {
    private lateinit var  resendSmsButton : Button
    private lateinit var checkSmsButton: Button
    private lateinit var authProgressBar: ProgressBar
    /**
     * Holds the most recent countdown so onDestroy can cancel it; each setTimer call replaces it.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        initialize()
    }

    private fun timerInitialize(){
        // Resets all paint flags, which removes the underline that onFinish added after the
        // previous countdown.
        resendSmsButton.paintFlags = 0
        // The default halfOfMinute also marks a missing extra; the check below compares against it.
        val codeExpires =
            intent.getLongExtra(
                "codeExpires",
                halfOfMinute)
        // codeExpires is an expiry timestamp in seconds; otherwise fall back to a 30 s countdown
        if(codeExpires != halfOfMinute) {
            // The seconds timestamp is turned into milliseconds before the current time is
            // subtracted; for example, an expiry 120 s ahead gives 120000 ms, a two-minute
            // countdown. An expiry already past gives a zero or negative duration.
            setTimer((codeExpires * 1000) - System.currentTimeMillis())
        }
        else{
            setTimer(halfOfMinute)
        }
    }
    private fun initialize(){
        resendSmsButton = findViewById(R.id.resendSms)
        timerInitialize()
        resendSmsButton.setOnClickListener {
            clickOnResendSmsBtn()
        }
        // setOnClickListener makes the view clickable again, undoing the lock that timerInitialize
        // applied above, so the lock is set once more here until the first countdown finishes.
        resendSmsButton.isClickable = false
        authProgressBar = findViewById(R.id.authProgressBar)
        checkSmsButton = findViewById(R.id.checkSms)
        checkSmsButton.setOnClickListener {
            // An empty code is refused locally with a dialog, and no request is sent.
            if(findViewById<EditText>(R.id.smsCode).text.isNullOrEmpty())
                showErrorDialog(this,getString(R.string.error_text_editor))
            else {
                SupportMethods.hideSoftInput(checkSmsButton)
                clickOnCheckSmsBtn()
            }
        }

    }

    private fun setTimer(timeToRequestNewCode: Long){
        // Clears only the strike-through bit and keeps the other paint flags.
        resendSmsButton.paintFlags = resendSmsButton.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        resendSmsButton.isClickable = false
        // Ticks once per second and rewrites the button label with the remaining time, as
        // formatted by millisecondToMinutesNSecond.
        timer = object: CountDownTimer(timeToRequestNewCode, 1000){
            override fun onTick(millisUntilFinished: Long) {
                resendSmsButton.text = getString(R.string.timer_sms,millisecondToMinutesNSecond(millisUntilFinished))
            }
            // Only when the countdown ends does the button become clickable, relabelled for
            // resending and underlined.
            override fun onFinish() {
                resendSmsButton.text = getString(R.string.resend_sms)
                resendSmsButton.isClickable = true
                resendSmsButton.paintFlags = resendSmsButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }

        }.start()
    }

    /**
     * The progress bar takes the check button's place while the request runs, so the same code is
     * not submitted twice from the button.
     */
    private fun clickOnCheckSmsBtn(){
        this.runOnUiThread{
            authProgressBar.visibility = View.VISIBLE
            checkSmsButton.visibility = View.INVISIBLE
            checkSmsButton.isClickable = true
        }
        // Without a stored phone number, no request is made.
        if(getPhoneNum() != null)
            apiRequest.request(
                messageAuth(
                    SupportMethods.convertPhoneNumber(getPhoneNum()!!),
                    findViewById<EditText>(R.id.smsCode).text.toString(),
                    SupportMethods.getClientDeviceInfo(this)),
                AuthTokenData::class.java, object : RequestCallBack<AuthTokenData>{
                    // A null result means failure; the progress bar and check button are switched
                    // back inside runOnUiThread, because they are views.
                    override fun call(requestResult: AuthTokenData?, error: Error?) {
                        if(requestResult == null) {
                            showErrorDialog(this@AuthActivity,error?.error ?: "")
                            this@AuthActivity.runOnUiThread {
                                authProgressBar.visibility = View.INVISIBLE
                                checkSmsButton.visibility = View.VISIBLE
                                checkSmsButton.isClickable = true
                            }
                        }
                        else {
                            // The session values are written to Prefs before the next screen
                            // starts.
                            Prefs.putString("token", requestResult.token)
                            Prefs.putString("tokenExpires", requestResult.tokenExpires)
                            Prefs.putString("userId", requestResult.userId)
                            val intent = Intent(this@AuthActivity, ParkListActivity::class.java)
                            startActivity(intent)
                            // finish removes this screen, so Back from the park list does not
                            // return to code entry.
                            finish()
                        }
                    }
                })
    }

    /**
     * Requests a fresh code for the number stored under "phoneNumber", sending the device info
     * with it.
     */
    private fun clickOnResendSmsBtn(){
        apiRequest.request(
                messageLogin(
                SupportMethods.convertPhoneNumber(Prefs.getString("phoneNumber").toString()),
                SupportMethods.getClientDeviceInfo(this)),
                LoginRequestData::class.java, object : RequestCallBack<LoginRequestData>{
                override fun call(requestResult: LoginRequestData?, error: Error?) {

                    if(requestResult == null)
                        showErrorDialog(this@AuthActivity,error?.error ?: "")
                    else {
                        // The timer touches views, so it is restarted on the UI thread after a
                        // successful resend, from the new code's expiry.
                        this@AuthActivity.runOnUiThread {
                            // Overwriting the activity's own intent extra lets timerInitialize
                            // read the new expiry as if the screen had been opened with it. The
                            // previous countdown has already ended, because the button is only
                            // clickable after onFinish.
                            intent.putExtra("codeExpires", requestResult.codeExpires)
                            timerInitialize()
                        }
                    }
                }
            })
    }

    override fun onDestroy() {
        // A countdown still running would keep this finished screen and its views.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Back opens LoginActivity anew and finishes this screen instead of simply popping it.
     */
    override fun onBackPressed() {
        startActivity(
            Intent(
                this,
                LoginActivity::class.java
            )
        )
        finish()
    }
    /**
     * The check request reads the number through this method, while the resend request reads the
     * same key directly.
     */
    private fun getPhoneNum(): String?{
        return Prefs.getString("phoneNumber")
    }
}
