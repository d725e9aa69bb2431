/*
 * Robolectric tests of the account flow: which screen the start opens for the stored session,
 * onboarding, phone login, the SMS code screen with its countdown and resend, and what an expired
 * session does, plus the helper rules behind them. Each test builds real activities against the
 * API that Constants.PARCOIN_URL points at, then checks both the screen and what the standIns
 * recorded, such as the SMS sent or the session held. TestHost supplies the sign-in, waitFor
 * polling until a condition holds, idle for running queued work, and the text of the latest error
 * dialog.
 */
package com.elrinex.parcoin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.elrinex.parcoin.activities.AuthActivity
import com.elrinex.parcoin.activities.HistoryActivity
import com.elrinex.parcoin.activities.LoginActivity
import com.elrinex.parcoin.activities.ParkListActivity
import com.elrinex.parcoin.activities.SplashActivity
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.SupportMethods
import com.elrinex.parcoin.utils.millisecondToMinutesNSecond
import com.elrinex.parcoin.utils.timeIsValid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Its api keeps the SMS codes sent, keyed by the digits-only phone number, and the sessions
     * keyed by token; the assertions compare the app's Prefs against these.
     */
    private val standIns = TestHost.standIns

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so a second call returns the
     * next one or null; waitFor conditions use peekNextStartedActivity so that the intent is still
     * there to read afterwards.
     */
    private fun started(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Appends one character at a time so that the field's watchers see every keystroke as typing
     * would; this is how "8" turns into "+7" below, which one setText call would not show the same
     * way.
     */
    private fun type(field: EditText, text: String) = text.forEach { field.text.append(it) }

    @Test
    fun startOpensTheScreenThatTheStoredSessionAllows() {
        // Each call builds a fresh SplashActivity, so it reads whatever Prefs hold at that moment.
        fun launch() = started(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        assertEquals(LoginActivity::class.java.name, launch())
        TestHost.signIn()
        assertEquals(ParkListActivity::class.java.name, launch())
        // The expiry is in seconds since the epoch; one second in the past shows that the start
        // checks the time and not just that a token exists.
        Prefs.putString("tokenExpires", (System.currentTimeMillis() / 1000 - 1).toString())
        assertEquals(LoginActivity::class.java.name, launch())
    }

    @Test
    fun onboardingAdvancesPageByPageThenShowsTheLoginForm() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val pager = login.findViewById<ViewPager2>(R.id.onBoardingViewPager)
        val button = login.findViewById<Button>(R.id.onboardingEnd)
        // Three pages: the first two clicks page forward and relabel the button, and the third, on
        // the last page, swaps the onboarding layout for the login form.
        assertEquals(3, pager.adapter!!.itemCount)
        button.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(login.getString(R.string.onboarding_next), button.text)
        button.performClick()
        assertEquals(login.getString(R.string.onboarding_got_it), button.text)
        button.performClick()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.mainView).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.onboardingLayout).visibility)
        // A second LoginActivity opens straight on the form, so finishing onboarding is remembered
        // across instances.
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, next.findViewById<View>(R.id.mainView).visibility)
    }

    @Test
    fun phoneLoginSendsTheDigitsAndOpensTheCodeScreen() {
        // With "hasData" set, LoginActivity opens on the form instead of onboarding.
        Prefs.putBoolean("hasData", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val field = login.findViewById<EditText>(R.id.phoneNumber)
        val button = login.findViewById<Button>(R.id.login)
        // An empty field gives a toast and sends nothing.
        button.performClick()
        assertEquals(login.getString(R.string.not_empty_field), ShadowToast.getTextOfLatestToast())

        // A leading "8" is rewritten as the "+7" country prefix.
        type(field, "8")
        assertEquals("+7", field.text.toString())
        type(field, "916")
        // The shortened "+7 (916" number is still sent; the progress bar shows the request, and
        // the API's reply comes back as an error dialog.
        button.performClick()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginProgressBar).visibility)
        TestHost.waitFor("the error reply") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Неверный номер телефона", TestHost.errorText())
        // After the error the login button shows again, so another attempt is possible.
        assertEquals(View.VISIBLE, button.visibility)

        type(field, "1234567")
        // Ten digits after the prefix fill the mask in full.
        assertEquals("+7 (916) 123-45-67", field.text.toString())
        button.performClick()
        TestHost.waitFor("the code screen") { shadowOf(login).peekNextStartedActivity() != null }
        val auth = shadowOf(login).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        // The code screen gets the expiry that the API stored for the SMS sent to 79161234567, the
        // digits-only form checked in accountRules.
        assertEquals(standIns.api.sentSms["79161234567"]!!.expires, auth.getLongExtra("codeExpires", 0))
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The number entered last is refilled on the next login screen.
        assertEquals("+7 (916) 123-45-67", again.findViewById<EditText>(R.id.phoneNumber).text.toString())
    }

    @Test
    fun smsCodeCountsDownResendsAndSignsIn() {
        val phone = "+7 (903) 555-01-02"
        // AuthActivity reads the number from Prefs for resending; its digits, 79035550102, are the
        // key the SMS is looked up by below.
        Prefs.putString("phoneNumber", phone)
        // The countdown has run out: the code that the screen was opened with has expired.
        val expired = System.currentTimeMillis() / 1000 - 1
        // The countdown's end comes from the codeExpires extra.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, Intent().putExtra("codeExpires", expired)).setup().get()
        val resend = auth.findViewById<Button>(R.id.resendSms)
        // Running the main looper lets the countdown see that the code has already run out and
        // show the resend label at once.
        TestHost.idle()
        assertEquals(auth.getString(R.string.resend_sms), resend.text)

        resend.performClick()
        // timer_sms formatted with an empty argument gives the text before the time, so this
        // matches any running countdown.
        TestHost.waitFor("a new countdown") { resend.text.startsWith(auth.getString(R.string.timer_sms, "")) }
        assertFalse(resend.isClickable)
        // Advancing the main looper's clock by 60 seconds runs the new countdown out, after which
        // resend is clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(auth.getString(R.string.resend_sms), resend.text)
        assertTrue(resend.isClickable)
        val code = standIns.api.sentSms["79035550102"]!!.code

        val check = auth.findViewById<Button>(R.id.checkSms)
        // An empty code fails on the device without a request, so idling is enough here.
        check.performClick()
        TestHost.idle()
        assertEquals(auth.getString(R.string.error_text_editor), TestHost.errorText())
        // Picks a code certain to differ from the one the API sent.
        auth.findViewById<EditText>(R.id.smsCode).setText(if (code == "0000") "1111" else "0000")
        check.performClick()
        // The check button is hidden while the request runs and shown again when the reply
        // arrives.
        TestHost.waitFor("the wrong-code reply") { check.visibility == View.VISIBLE }
        assertEquals("Неверный код из СМС", TestHost.errorText())

        auth.findViewById<EditText>(R.id.smsCode).setText(code)
        check.performClick()
        TestHost.waitFor("the park list") { shadowOf(auth).peekNextStartedActivity() != null }
        assertEquals(ParkListActivity::class.java.name, started(auth))
        val userId = Prefs.getString("userId")!!
        // The userId stored on the device must belong to the session the API holds under the
        // stored token.
        assertEquals(userId, standIns.api.sessions[Prefs.getString("token")]!!.userId)
        assertTrue(timeIsValid(Prefs.getString("tokenExpires")!!.toLong()))

        // Back from the code screen returns to the phone entry.
        auth.onBackPressed()
        assertEquals(LoginActivity::class.java.name, started(auth))
    }

    @Test
    fun anExpiredSessionLeadsBackToLogin() {
        TestHost.signIn()
        // A token the API does not know makes the next request fail with the auth error.
        Prefs.putString("token", "no-longer-valid")
        // Set only so that its removal on leaving can be checked.
        Prefs.putString("sberUserName", "parcoin-api")
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        TestHost.waitFor("the auth error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(history.getString(R.string.error_auth), TestHost.errorText())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.closeError).performClick()
        TestHost.idle()
        // Closing the auth error dialog clears the token and the gateway user name and opens
        // login.
        assertNull(Prefs.getString("token"))
        assertNull(Prefs.getString("sberUserName"))
        assertEquals(LoginActivity::class.java.name, started(history))
    }

    @Test
    fun accountRules() {
        // Only the digits are kept, with the leading 7.
        assertEquals("79161234567", SupportMethods.convertPhoneNumber("+7 (916) 123-45-67"))
        assertEquals("1:05", millisecondToMinutesNSecond(65_000))
        // 9 999 ms gives "0:09": seconds are cut down, not rounded.
        assertEquals("0:09", millisecondToMinutesNSecond(9_999))
        val now = System.currentTimeMillis() / 1000
        assertTrue(timeIsValid(now + 60))
        // A time exactly at the current second counts as expired; only later times are valid.
        assertFalse(timeIsValid(now))
    }
}
