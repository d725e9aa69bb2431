/*
 * Robolectric tests of the ticket history, the extra screen with support, terms and logout, the
 * web page screen, and the list of saved cards. The tests fill the standIns gateway directly,
 * registering paid orders or adding bindings for the signed-in user, then check how the screens
 * show and change them. TestHost.useGateway is called before the screens that load saved cards.
 * Two of the tests point the shared Constants.PARCOIN_URL at a local port that refuses connections
 * to force a failure, and restore standIns.api.url in a finally block because the value outlives
 * the test.
 */
package com.elrinex.parcoin

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elrinex.parcoin.activities.BindingCardListActivity
import com.elrinex.parcoin.activities.ExtraActivity
import com.elrinex.parcoin.activities.FullScreenBarcodeActivity
import com.elrinex.parcoin.activities.HistoryActivity
import com.elrinex.parcoin.activities.LoginActivity
import com.elrinex.parcoin.activities.WebViewActivity
import com.elrinex.parcoin.standin.GatewayStandIn
import com.elrinex.parcoin.utils.Constants
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.millisecondsToDateFormatDash
import com.elrinex.parcoin.utils.secondsToDateFormatDots
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryAndCardsTest {
    private val standIns = TestHost.standIns


    /**
     * A view counts as shown only when VISIBLE; INVISIBLE and GONE both fail.
     */
    private fun shown(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun historyListsPaidTicketsNewestFirstWithTheirBarcodes() {
        TestHost.signIn()
        val empty = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // With no paid orders the history shows its empty card instead of a list.
        TestHost.waitFor("the empty card") { shown(empty.window.decorView, R.id.emptyTicketList) }

        // The second sign-in's userId owns the two orders registered below.
        val userId = TestHost.signIn()
        val now = System.currentTimeMillis() / 1000
        // The first argument picks the car park, as the row titles below show: the ticket for
        // index 1 lists parkings[1].
        val older = TestHost.ticket(0, 300, discount = 5000)
        val newer = TestHost.ticket(1, 100)
        // paidAt is in seconds; the older order was paid three days ago and the newer one a minute
        // ago, so the newer one must come first.
        standIns.gateway.register(older, 45000, userId, "").paidAt = now - 3 * 86400
        standIns.gateway.register(newer, 40000, userId, "").paidAt = now - 60
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = history.findViewById<ListView>(R.id.parkingList)
        TestHost.waitFor("the tickets") { list.adapter != null }
        // getView builds each row so its fields can be read without scrolling.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(newer, rows[0].findViewById<TextView>(R.id.ticketBarcodeNumber).text)
        assertEquals(standIns.data.parkings[1].title, rows[0].findViewById<TextView>(R.id.ticketParkTitle).text)
        // The amount is registered in hundredths: 40000 shows as a price of 400.
        assertEquals(history.getString(R.string.price, 400), rows[0].findViewById<TextView>(R.id.ticketPrice).text)
        // With no discount the field is INVISIBLE, keeping its place in the row.
        assertEquals(View.INVISIBLE, rows[0].findViewById<View>(R.id.ticketDiscount).visibility)
        val discount = rows[1].findViewById<TextView>(R.id.ticketDiscount)
        // The discount 5000 shows as 500 and is struck through.
        assertEquals(history.getString(R.string.price, 500), discount.text)
        assertTrue(discount.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(secondsToDateFormatDots(now - 3 * 86400), rows[1].findViewById<TextView>(R.id.ticketDate).text)
        // The barcode images are drawn after the rows appear, so the test waits for every row to
        // have one.
        TestHost.waitFor("the barcodes") { rows.all { it.findViewById<ImageView>(R.id.ticketBarcodeImg).drawable != null } }

        list.performItemClick(rows[1], 1, 1)
        val opened = shadowOf(history).nextStartedActivity
        assertEquals(FullScreenBarcodeActivity::class.java.name, opened.component!!.className)
        // The older ticket belongs to parkings[0], whose carrier is "bar"; ParkTest shows the same
        // park asking for a barcode photo rather than a QR code.
        assertEquals(older to "bar", opened.getStringExtra("barcode") to opened.getStringExtra("carrier"))

        // Port 1 on the local machine refuses the connection, so loading the history fails and an
        // error dialog follows.
        Constants.PARCOIN_URL = "http://127.0.0.1:1/api/"
        try {
            Robolectric.buildActivity(HistoryActivity::class.java).setup()
            TestHost.waitFor("the error") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.errorDescription) != null }
        } finally {
            // Restored even if the wait fails, since later tests need the working URL.
            Constants.PARCOIN_URL = standIns.api.url
        }
    }

    @Test
    fun extraScreenShowsTheUserAndLogsOut() {
        // The extra screen shows this number in its user line.
        TestHost.signIn("+7 (916) 000-11-22")
        TestHost.useGateway()
        val extra = Robolectric.buildActivity(ExtraActivity::class.java).setup().get()
        assertEquals(extra.getString(R.string.text_build_info, "1.0.26", 26), extra.findViewById<TextView>(R.id.buildInfo).text)
        assertEquals(extra.getString(R.string.menu_user_info, "+7 (916) 000-11-22"), extra.findViewById<TextView>(R.id.infoAuth).text)
        // Drops the intents started while the screen opened, so the reads below see only what the
        // clicks start.
        shadowOf(extra).clearNextStartedActivities()

        extra.findViewById<Button>(R.id.callSupport).performClick()
        val support = ShadowDialog.getLatestDialog()
        // Tapping the number in the support dialog copies it and confirms with a toast.
        support.findViewById<TextView>(R.id.description).performClick()
        val clipboard = extra.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("+7 (000) 123-45-67", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Номер был скопирован", ShadowToast.getTextOfLatestToast())

        // Granting the permission asked for on opening places no call by itself.
        assertEquals(101, shadowOf(extra).lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        extra.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(shadowOf(extra).nextStartedActivity)
        // Once the permission is held, the support button dials the number directly.
        extra.findViewById<Button>(R.id.callSupport).performClick()
        assertEquals("tel:+7 (000) 123-45-67", shadowOf(extra).nextStartedActivity.data.toString())
        extra.findViewById<Button>(R.id.conditions).performClick()
        val conditions = shadowOf(extra).nextStartedActivity
        // The terms page URL carries today's date after "?", so the expected value is built at the
        // same moment.
        assertEquals("https://parcoin.example/legal/android/?" + millisecondsToDateFormatDash(System.currentTimeMillis()), conditions.getStringExtra("URL"))
        extra.findViewById<Button>(R.id.bindingCards).performClick()
        assertEquals(BindingCardListActivity::class.java.name, shadowOf(extra).nextStartedActivity.component!!.className)

        extra.findViewById<Button>(R.id.exit).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok).performClick()
        // The Elvis chain is null only if all three keys were cleared; any value still stored
        // would fail the assertion.
        assertNull(Prefs.getString("phoneNumber") ?: Prefs.getString("token") ?: Prefs.getString("sberUrl"))
        assertEquals(LoginActivity::class.java.name, shadowOf(extra).nextStartedActivity.component!!.className)
    }

    @Test
    fun pagesLoadRefreshAndFollowLinksInside() {
        // Skips onboarding so that the terms link on the form can be clicked.
        Prefs.putBoolean("hasData", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.hyperlink).performClick()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals("https://app.example/legal/android/?" + millisecondsToDateFormatDash(System.currentTimeMillis()), intent.getStringExtra("URL"))

        val url = standIns.api.url + "return?orderId=1"
        val page = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("URL", url)).setup().get()
        val webView = page.findViewById<WebView>(R.id.browser)
        // The page loads the URL passed in the "URL" extra.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // Moves away from the page so that the refresh below visibly loads the first URL again.
        webView.loadUrl("about:blank")
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test fire a refresh without a swipe gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(page.findViewById(R.id.refreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refresh reloads the URL the screen was opened with, not the page currently shown.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        val link = standIns.api.url + "return?orderId=2"
        // Links are caught and loaded in the same WebView: the client returns true and loads the
        // link itself.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun savedCardsAreListedAndRemovedAtTheGateway() {
        val userId = TestHost.signIn()
        TestHost.useGateway()
        val none = Robolectric.buildActivity(BindingCardListActivity::class.java).setup().get()
        // With no bindings for the user the empty card shows.
        TestHost.waitFor("the empty card") { shown(none.window.decorView, R.id.emptyListCard) }

        // Two bindings for this user; the dates are in the gateway's "YYYYMM" form.
        standIns.gateway.bindings.add(GatewayStandIn.Binding("visa-$userId", userId, GatewayStandIn.Card("4111111111111111", "202811", "paid")))
        standIns.gateway.bindings.add(GatewayStandIn.Binding("mir-$userId", userId, GatewayStandIn.Card("2200000000000004", "202901", "paid")))
        val cards = Robolectric.buildActivity(BindingCardListActivity::class.java).setup().get()
        val list = cards.findViewById<ListView>(R.id.bindingCardList)
        TestHost.waitFor("the cards") { list.adapter?.count == 2 }
        val row = list.adapter.getView(0, null, list)
        // The number shows grouped by four with the hidden digits as stars, as cardNumToWithSpace
        // lays out a masked number.
        assertEquals("4111 11** **** 1111", row.findViewById<TextView>(R.id.bindingCardNum).text)
        // "202811" shows as "11 / 28" through cardDateToWithSpace.
        assertEquals("11 / 28", row.findViewById<TextView>(R.id.bindingCardDate).text)
        assertEquals(R.drawable.ic_visa, shadowOf(row.findViewById<ImageView>(R.id.bindingCardImg).drawable).createdFromResId)

        row.findViewById<View>(R.id.deleteCard).performClick()
        // Deleting asks for confirmation first; only the ok button sends the request to the
        // gateway.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok).performClick()
        TestHost.waitFor("the list without it") { list.adapter.count == 1 }
        assertTrue(standIns.gateway.bindings.none { it.bindingId == "visa-$userId" })

        // Removes the user's remaining binding at the gateway behind the app's back, so the next
        // delete fails there.
        standIns.gateway.bindings.removeIf { it.userId == userId }
        list.adapter.getView(0, null, list).findViewById<View>(R.id.deleteCard).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok).performClick()
        TestHost.waitFor("the error") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.errorDescription) != null }
        assertEquals("Связка не найдена", TestHost.errorText())
        // After the failed delete the row stays, and the empty card stays hidden.
        assertFalse(shown(cards.window.decorView, R.id.emptyListCard))
        assertEquals(1, list.adapter.count)
    }
}
