package com.elrinex.parcoin

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elrinex.parcoin.data.ParkingData
import com.elrinex.parcoin.standin.ApiStandIn
import com.elrinex.parcoin.standin.StandInData
import com.elrinex.parcoin.standin.StandIns
import com.elrinex.parcoin.standin.now
import com.elrinex.parcoin.utils.Constants
import com.elrinex.parcoin.utils.Prefs
import com.google.gson.Gson
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * What the tests share: the stand-ins on loopback with the app pointed at them, and waiting for a
 * reply to reach the main looper.
 */
object TestHost {
    val standIns: StandIns by lazy { StandIns().also { Constants.PARCOIN_URL = it.api.url } }

    /** Runs what is queued on the main looper now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(750) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** A signed-in user, as AuthActivity leaves the preferences after the right code. */
    fun signIn(phone: String = "+7 (916) 123-45-67"): String {
        val userId = (2000 + standIns.api.sessions.size).toString()
        val token = "token-$userId"
        val expires = now() + 3600
        standIns.api.sessions[token] = ApiStandIn.Session(phone, userId, expires)
        Prefs.putString("token", token)
        Prefs.putString("tokenExpires", expires.toString())
        Prefs.putString("userId", userId)
        Prefs.putString("phoneNumber", phone)
        return userId
    }

    /** A new ticket at the stand-in's car park, entered the given minutes ago. */
    fun ticket(parkIndex: Int, minutesAgo: Long, discount: Int = 0): String {
        val code = "T" + (100000 + standIns.data.tickets.size)
        val parkingId = standIns.data.parkings[parkIndex].id
        standIns.data.tickets.add(StandInData.Ticket(code, parkingId, minutesAgo, discount, now() - minutesAgo * 60))
        return code
    }

    /** The gateway keys that the API hands over with its replies, as ApiResult keeps them. */
    fun useGateway() {
        Prefs.putString("sberUserName", standIns.data.merchant.userName)
        Prefs.putString("sberPassword", standIns.data.merchant.password)
        Prefs.putString("sberUrl", standIns.gateway.url)
    }

    /** The message of the error dialog shown last. */
    fun errorText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.errorDescription).text.toString()

    /** The extra that ParkAdapter hands to ParkActivity. */
    fun parkIntent(index: Int): Intent {
        val p = standIns.data.parkings[index]
        return Intent().putExtra("parkData", Gson().toJson(ParkingData(p.id, p.title, p.address, p.phone, p.schedule, p.lat, p.lon, 0, p.carrier)))
    }

    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
