/*
 * Runs the parking payment screens end to end under Robolectric. Each test signs in through
 * TestHost, opens a car park's screen, enters a ticket code and goes through paying, then checks
 * the views and what the API and gateway in standIns recorded. The helpers must be called in a
 * fixed order: openPark, then enterCode, then openPayment, then fillCard or payForBankPage,
 * because each step needs the panel the one before it opened. Bank confirmation pages are fetched
 * over OkHttp from the URLs the app produced, and the message they post is fed back through
 * Sber3dsJSInterface. The last tests call the Google Pay request builders and the gateway reply
 * parsers directly.
 */
package com.elrinex.parcoin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cards.pay.paycardsrecognizer.sdk.Card
import com.elrinex.parcoin.activities.FullScreenBarcodeActivity
import com.elrinex.parcoin.activities.ParkActivity
import com.elrinex.parcoin.utils.secondsToIso
import com.elrinex.parcoin.utils.timeToString
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.huawei.hms.ml.scan.HmsScan
import com.elrinex.parcoin.activities.WebViewActivity
import com.elrinex.parcoin.interfaces.Sber3dsJSInterface
import com.elrinex.parcoin.standin.GatewayStandIn
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.OkHttpClient
import okhttp3.Request
import android.Manifest
import android.location.Location
import com.elrinex.parcoin.activities.MapActivity
import com.elrinex.parcoin.data.BaseSberRequestResult
import com.elrinex.parcoin.data.SberGooglePayReturnData
import com.elrinex.parcoin.data.TicketData
import com.elrinex.parcoin.requests.BaseRequest
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.SberGooglePayResult
import com.elrinex.parcoin.requests.api.SberResult
import com.elrinex.parcoin.requests.api.apiRequest
import com.elrinex.parcoin.requests.api.sberGooglePayRequest
import com.elrinex.parcoin.requests.api.sberRequest
import com.elrinex.parcoin.utils.Constants
import com.elrinex.parcoin.utils.PaymentsUtil
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.checkSumCreditCard
import com.elrinex.parcoin.utils.googlePaySber
import com.elrinex.parcoin.utils.messageCheckTicket
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PayTest {
    /**
     * All tests share this object from TestHost. They read its tickets, parkings, API logs and
     * gateway bindings, and some tests change them, such as adding a binding or moving a ticket's
     * entry time.
     */
    private val standIns = TestHost.standIns


    /**
     * Checks only View.VISIBLE, so both INVISIBLE and GONE count as not shown.
     */
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The index picks which car park TestHost.parkIntent opens; the default 0 matches the tests
     * that create tickets at car park 0. Pressing parkInfoPay leaves the ticket input dialog as
     * the latest dialog, which is the state enterCode expects.
     */
    private fun openPark(index: Int = 0): ParkActivity {
        TestHost.signIn()
        val park = Robolectric.buildActivity(ParkActivity::class.java, TestHost.parkIntent(index)).setup().get()
        park.findViewById<Button>(R.id.parkInfoPay).performClick()
        return park
    }

    /** Types the code into the ticket dialog and waits for the ticket panel or an error. */
    private fun enterCode(park: ParkActivity, code: String) {
        // The latest dialog here is the choice between scanning and typing; manualInput replaces
        // it with the text entry dialog.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.manualInput).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.barcodeTextField).setText(code)
        dialog.findViewById<Button>(R.id.ok).performClick()
        // Because && binds tighter than ||, this waits for either the ticket panel or a newer
        // dialog that holds errorDescription. The !== check keeps the input dialog itself from
        // ending the wait.
        TestHost.waitFor("the ticket") { shown(park, R.id.ticketInfo) || ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().findViewById<View>(R.id.errorDescription) != null }
        TestHost.idle()
    }

    /**
     * Only sets the text and does not press pay, so calling it twice simply overwrites the first
     * values.
     */
    private fun fillCard(park: ParkActivity, number: String, holder: String, date: String, cvc: String) {
        park.findViewById<EditText>(R.id.unbindingCardNum).setText(number)
        park.findViewById<EditText>(R.id.unbindingCardHolder).setText(holder)
        park.findViewById<EditText>(R.id.unbindingCardDate).setText(date)
        park.findViewById<EditText>(R.id.unbindingCardCVC).setText(cvc)
    }

    /** Presses pay until the card tabs show the user's saved cards, which come in after the check. */
    private fun openPayment(park: ParkActivity, savedCards: Int = 0) = TestHost.waitFor("the card tabs") {
        park.findViewById<Button>(R.id.ticketBtnPay).performClick()
        TestHost.idle()
        park.findViewById<TabLayout>(R.id.tabCardPager).tabCount == savedCards + 1
    }

    /** Plays the bank's 3-D Secure page: opens it, confirms, and returns what it posts to the app. */
    private fun confirmPage(request: Request): String {
        val client = OkHttpClient()
        val page = client.newCall(request).execute().body!!.string()
        // Takes the form's action URL and its hidden orderId, then posts that orderId back to the
        // action, as submitting the form would.
        val action = Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val orderId = Regex("name=\"orderId\" value=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val done = client.newCall(Request.Builder().url(action).post(FormBody.Builder().add("orderId", orderId).build()).build()).execute()
        // Returns the text inside postMessage('...') from the reply. That is the string the tests
        // pass to Sber3dsJSInterface.postMessage.
        return Regex("postMessage\\('([^']+)'\\)").find(done.body!!.string())!!.groupValues[1]
    }

    /** The API's reply to a check of the ticket at the first car park, as the app's request reads it. */
    private fun checked(code: String): TicketData {
        var ticket: TicketData? = null
        apiRequest.request(messageCheckTicket(code, standIns.data.parkings[0].id, "{}"), Prefs.getString("token"),
            TicketData::class.java, object : RequestCallBack<TicketData> {
                // The error is ignored. A reply that has only an error leaves ticket null, so the
                // wait below does not end on it.
                override fun call(requestResult: TicketData?, error: Error?) { ticket = requestResult }
            })
        TestHost.waitFor("the ticket") { ticket != null }
        return ticket!!
    }

    @Test
    fun checkingATicketByCodeShowsItsPanel() {
        val park = openPark()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.manualInput).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Pressing ok with an empty field must raise the error_text_editor message and keep the
        // dialog open.
        dialog.findViewById<Button>(R.id.ok).performClick()
        TestHost.idle()
        assertEquals(park.getString(R.string.error_text_editor), TestHost.errorText())
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.closeDialog).performClick()

        park.findViewById<Button>(R.id.parkInfoPay).performClick()
        enterCode(park, "NO-SUCH-TICKET")
        // An unknown code must produce the API's "not found" text with the code inside it.
        assertEquals("Билет NO-SUCH-TICKET не найден на этой парковке", TestHost.errorText())

        park.findViewById<Button>(R.id.parkInfoPay).performClick()
        // The ticket is 130 minutes old with a discount. The panel must show 400 as the price, 450
        // struck through, and a stay text with 2 hours 10 minutes, which is 130 minutes.
        val code = TestHost.ticket(0, 130, discount = 5000)
        enterCode(park, code)
        // The ticket just created is the last one in the shared list; its enteredAt feeds the
        // expected arrival text.
        val ticket = standIns.data.tickets.last()
        assertEquals(standIns.data.parkings[0].title, park.findViewById<TextView>(R.id.ticketParkTitle).text)
        assertEquals(park.getString(R.string.price, 400), park.findViewById<TextView>(R.id.ticketPrice).text)
        val old = park.findViewById<TextView>(R.id.ticketDiscount)
        assertEquals(park.getString(R.string.price, 450), old.text)
        assertTrue(old.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(code, park.findViewById<TextView>(R.id.ticketBarcodeNumber).text)
        assertEquals(park.getString(R.string.time_of_arrival, secondsToIso(ticket.enteredAt)), park.findViewById<TextView>(R.id.ticketTimeOfArrival).text)
        assertTrue(park.findViewById<TextView>(R.id.ticketTimeOnPark).text.contains("2 часа 10 мин"))
        assertTrue(shown(park, R.id.paymentBtns))
    }

    @Test
    fun aScannedFreeTicketIsPaidAndItsExitBarcodeIsDrawn() {
        val park = openPark()
        // Pressing scanInput starts the scanner for a result. The test expects request code 104
        // and then answers it with a cancel.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.scanInput).performClick()
        val scan = shadowOf(park).nextStartedActivityForResult
        assertEquals(104, scan.requestCode)
        shadowOf(park).receiveResult(scan.intent, Activity.RESULT_CANCELED, null)
        TestHost.idle()
        assertEquals("Произошла ошибка. Повторите попытку.", TestHost.errorText())

        // A 5 minute ticket is expected to cost nothing, so after the scan the paid panel appears
        // with the free price and no pay buttons.
        val code = TestHost.ticket(0, 5)
        park.findViewById<Button>(R.id.parkInfoPay).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.scanInput).performClick()
        val again = shadowOf(park).nextStartedActivityForResult
        // The scan result is delivered as an HmsScan under SCAN_RESULT, typed as CODE 128, the way
        // the scanner would return it.
        shadowOf(park).receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", HmsScan(code, HmsScan.CODE128_SCAN_TYPE)))
        TestHost.waitFor("the ticket") { shown(park, R.id.ticketInfo) }
        TestHost.idle()
        assertTrue(shown(park, R.id.paidField))
        assertEquals(park.getString(R.string.free), park.findViewById<TextView>(R.id.ticketPrice).text)
        assertEquals(park.getString(R.string.pay_not_need), park.findViewById<TextView>(R.id.ticketPaid).text)
        assertTrue(park.findViewById<TextView>(R.id.ticketTimeToExit).text.isNotEmpty())
        park.findViewById<Button>(R.id.ticketExitFromPark).performClick()
        val exit = shadowOf(park).nextStartedActivity
        assertEquals(FullScreenBarcodeActivity::class.java.name, exit.component!!.className)
        // The carrier extra chooses the kind of barcode to draw; "bar" gives a linear barcode.
        assertEquals("bar", exit.getStringExtra("carrier"))

        assertEquals(code to BarcodeFormat.CODE_128, decode(exit))
        // putExtra changes the same intent, so the bar decode has to run first. The second decode
        // then draws the same code as a QR code.
        assertEquals(code to BarcodeFormat.QR_CODE, decode(exit.putExtra("carrier", "qr")))
    }

    /** Reads back what FullScreenBarcodeActivity drew, turning it upright again. */
    private fun decode(intent: Intent): Pair<String, BarcodeFormat> {
        // setup runs the full create to resume sequence; the focus change is then sent directly
        // before the image is read.
        val screen = Robolectric.buildActivity(FullScreenBarcodeActivity::class.java, intent).setup().get()
        screen.onWindowFocusChanged(true)
        val view = screen.findViewById<ImageView>(R.id.fullscreenBarcode)
        val bitmap: Bitmap = (view.drawable as BitmapDrawable).bitmap
        // The bitmap must fill the ImageView exactly, with no scaling.
        assertEquals(view.width to view.height, bitmap.width to bitmap.height)
        // Builds a transposed copy: index i reads the pixel at x = i / height, y = i % height. For
        // a 4 wide, 3 tall bitmap, index 5 reads (1, 2) and becomes row 1, column 2 of a 3 wide, 4
        // tall source. A barcode drawn sideways therefore reads upright.
        val pixels = IntArray(bitmap.width * bitmap.height) { bitmap.getPixel(it / bitmap.height, it % bitmap.height) }
        // Width and height are swapped to match the transposed pixel array. MultiFormatReader
        // throws if it finds no code, which fails the test.
        val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.height, bitmap.width, pixels))))
        return result.text to result.barcodeFormat
    }

    @Test
    fun payingByANewCardMarksTheTicketPaid() {
        val park = openPark()
        val code = TestHost.ticket(0, 45)
        enterCode(park, code)
        openPayment(park)
        val tabs = park.findViewById<TabLayout>(R.id.tabCardPager)
        assertEquals(1, tabs.tabCount)
        // A 45 minute ticket costs 150, and the pay button shows that amount. With no saved cards
        // there is just the new card tab, with its fields shown.
        assertEquals(park.getString(R.string.pay_with_currency, 150), park.findViewById<Button>(R.id.payByCardButton).text)
        assertTrue(shown(park, R.id.cardFields))

        // The second call replaces the first values. It leaves a number that fails the checksum
        // (see paymentRules), a month of 13 and a holder of a single word, and the test expects
        // all three fields turned red.
        fillCard(park, "4111111111111112", "IVAN", "1/230", "123")
        fillCard(park, "4111111111111112", "IVAN", "13/30", "123")
        park.findViewById<Button>(R.id.payByCardButton).performClick()
        TestHost.idle()
        assertEquals(park.getString(R.string.error_text_editor), TestHost.errorText())
        assertEquals(android.graphics.Color.RED, park.findViewById<EditText>(R.id.unbindingCardNum).currentTextColor)
        assertEquals(android.graphics.Color.RED, park.findViewById<EditText>(R.id.unbindingCardDate).currentTextColor)
        assertEquals(android.graphics.Color.RED, park.findViewById<EditText>(R.id.unbindingCardHolder).currentTextColor)

        park.findViewById<View>(R.id.unbindingCardScan).performClick()
        val scan = shadowOf(park).nextStartedActivityForResult
        // The card scanner's result carries the expiry as "1230". It must come back formatted as
        // "12/30", with the number split into groups of four.
        shadowOf(park).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("RESULT_PAYCARDS_CARD", Card("4111111111111111", "IVAN PETROV", "1230")))
        TestHost.idle()
        assertEquals("4111 1111 1111 1111", park.findViewById<EditText>(R.id.unbindingCardNum).text.toString())
        assertEquals("12/30", park.findViewById<EditText>(R.id.unbindingCardDate).text.toString())
        park.findViewById<Button>(R.id.payByCardButton).performClick()
        TestHost.waitFor("the paid panel") { shown(park, R.id.paidField) }
        // The panel keeps the exit time of the check before paying, up to a minute before the API's.
        val exitTo = checked(code).exitTo
        val exitShown = park.findViewById<TextView>(R.id.ticketTimeToExit).text
        assertTrue(listOf(exitTo, exitTo - 60).any { park.getString(R.string.time_to_exit, secondsToIso(it)) == exitShown })
        // A lambda rather than a value, so each poll reads the logs again as they arrive.
        val subjects = { standIns.api.logs.map { it.getAsJsonObject("data")["subject"].asString } }
        TestHost.waitFor("the logs") { subjects().containsAll(listOf("sber_paymentorderdo_request", "sber_paymentorderdo_response")) }
        // Paying by a new card is expected to leave a gateway binding for that card number.
        assertTrue(standIns.gateway.bindings.any { it.card.number == "4111111111111111" })
        // Every reply and log has been read to its end, so no connection stays taken.
        val inUse = { request: BaseRequest -> (BaseRequest::class.java.getDeclaredField("client").apply { isAccessible = true }.get(request) as OkHttpClient).connectionPool.run { connectionCount() - idleConnectionCount() } }
        TestHost.waitFor("the connections back in the pool") { inUse(apiRequest) == 0 && inUse(sberRequest) == 0 }
    }

    @Test
    fun aDeclinedCardOrAShortPaymentLeavesTheTicketUnpaid() {
        val park = openPark()
        enterCode(park, TestHost.ticket(0, 45))
        openPayment(park)
        fillCard(park, "4000 0000 0000 0002", "IVAN PETROV", "12/30", "123")
        park.findViewById<Button>(R.id.payByCardButton).performClick()
        // A declined card must leave the card fields up and show the bank's decline in a dialog.
        TestHost.waitFor("the decline") { shown(park, R.id.cardFields) && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Операция отклонена банком, обратитесь в банк, выпустивший карту", TestHost.errorText())

        // Moving the entry two hours earlier changes the amount due after the check, so this
        // payment falls short of the new price.
        standIns.data.tickets.last().enteredAt -= 2 * 3600
        fillCard(park, "4111 1111 1111 1111", "IVAN PETROV", "12/30", "123")
        // The checkbox is ticked before paying. The final assertion shows that no binding is left
        // for this user after the short payment.
        park.findViewById<View>(R.id.unbindingCardCheckBox).performClick()
        park.findViewById<Button>(R.id.payByCardButton).performClick()
        TestHost.waitFor("the extra payment notice") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.description) != null }
        assertEquals(park.getString(R.string.error_need_extra_pay), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.description).text)
        assertTrue(shown(park, R.id.additionalTicketInfo) && shown(park, R.id.paymentBtns))
        openPayment(park)
        // The button then asks for 450 less the 150 already charged, which is 300.
        assertEquals(park.getString(R.string.pay_with_currency, 450 - 150), park.findViewById<Button>(R.id.payByCardButton).text)
        assertTrue(standIns.gateway.bindings.none { it.userId == Prefs.getString("userId") })
    }

    @Test
    fun payingByASavedCardNeedsItsCvc() {
        val userId = TestHost.signIn()
        val screen = Robolectric.buildActivity(ParkActivity::class.java, TestHost.parkIntent(0)).setup()
        var park = screen.get()
        park.findViewById<Button>(R.id.parkInfoPay).performClick()
        enterCode(park, TestHost.ticket(0, 45))
        openPayment(park)
        // The card saved since then gets a tab when pay is pressed for the next ticket.
        standIns.gateway.bindings.add(GatewayStandIn.Binding("b-$userId", userId, GatewayStandIn.Card("5555555555554444", "203012", "paid")))
        val code = TestHost.ticket(0, 45)
        park.findViewById<Button>(R.id.parkInfoPay).performClick()
        enterCode(park, code)
        // Waits for the barcode number to change, since the panel for the previous ticket is
        // already visible and would end a plain visibility wait.
        TestHost.waitFor("the next ticket") { park.findViewById<TextView>(R.id.ticketBarcodeNumber).text == code }
        openPayment(park, savedCards = 1)
        val tabs = park.findViewById<TabLayout>(R.id.tabCardPager)
        // The saved card tab comes first and is selected at start; selecting the other tab swaps
        // both icons.
        assertEquals(R.drawable.tab_selected_dot, shadowOf(tabs.getTabAt(0)!!.icon).createdFromResId)
        assertEquals(R.drawable.tab_unselected_new_card, shadowOf(tabs.getTabAt(1)!!.icon).createdFromResId)
        tabs.getTabAt(1)!!.select()
        assertEquals(R.drawable.tab_selected_new_card, shadowOf(tabs.getTabAt(1)!!.icon).createdFromResId)
        assertEquals(R.drawable.tab_unselected_dot, shadowOf(tabs.getTabAt(0)!!.icon).createdFromResId)
        tabs.getTabAt(0)!!.select()
        TestHost.idle()
        assertEquals("5555 55** **** 4444", park.findViewById<TextView>(R.id.bindingCardNum).text)
        // The binding's expiry "203012" is shown as month and year, "12 / 30", and the number is
        // masked except its first six and last four digits.
        assertEquals("12 / 30", park.findViewById<TextView>(R.id.bindingCardDate).text)
        assertEquals(R.drawable.ic_mastercard, shadowOf(park.findViewById<ImageView>(R.id.bindingCardImg).drawable).createdFromResId)

        // A two digit CVC must be refused with the error_text_editor message.
        park.findViewById<EditText>(R.id.bindingCardCVC).setText("12")
        park.findViewById<Button>(R.id.payByCardButton).performClick()
        TestHost.idle()
        assertEquals(park.getString(R.string.error_text_editor), TestHost.errorText())
        park.findViewById<EditText>(R.id.bindingCardCVC).setText("123")
        park.findViewById<Button>(R.id.payByCardButton).performClick()
        TestHost.waitFor("the paid panel") { shown(park, R.id.paidField) }

        // The screen is made anew, as on turning the device, and the next ticket is paid the same way.
        park = screen.recreate().get()
        park.findViewById<Button>(R.id.parkInfoPay).performClick()
        enterCode(park, TestHost.ticket(0, 45))
        openPayment(park, savedCards = 1)
        park.findViewById<EditText>(R.id.bindingCardCVC).setText("123")
        park.findViewById<Button>(R.id.payByCardButton).performClick()
        TestHost.waitFor("the paid panel") { shown(park, R.id.paidField) }
    }

    /** Pays with a new card that the bank asks to confirm; returns the intent of the page screen. */
    private fun payForBankPage(park: ParkActivity, number: String): Intent {
        // Goes through the new card flow. The card number decides whether the gateway asks for
        // confirmation and by which scheme.
        openPayment(park)
        fillCard(park, number, "IVAN PETROV", "12/30", "123")
        park.findViewById<Button>(R.id.payByCardButton).performClick()
        // The page screen is started for a result once the gateway replies; peek waits without
        // taking it, and the next line takes it.
        TestHost.waitFor("the bank page") { shadowOf(park).peekNextStartedActivityForResult() != null }
        return shadowOf(park).nextStartedActivityForResult.intent
    }

    @Test
    fun threeDSecure1ConfirmedOnTheBankPage() {
        val park = openPark()
        enterCode(park, TestHost.ticket(0, 45))
        val launched = payForBankPage(park, "5555 5555 5555 4444")
        val web = Robolectric.buildActivity(WebViewActivity::class.java, launched).setup().get()
        // First the page reports unpaid. The result goes back to the park screen, which must show
        // the payment buttons again.
        Sber3dsJSInterface(web).postMessage("{\"status\":\"unpaid\"}")
        shadowOf(park).receiveResult(launched, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        TestHost.idle()
        assertTrue(shown(park, R.id.paymentBtns))

        val again = payForBankPage(park, "5555 5555 5555 4444")
        val page = Robolectric.buildActivity(WebViewActivity::class.java, again).setup().get()
        // The URL the WebView was told to load is the bank page that confirmPage then plays.
        val url = shadowOf(page.findViewById<WebView>(R.id.browser)).lastLoadedUrl
        val message = confirmPage(Request.Builder().url(url).build())
        Sber3dsJSInterface(page).postMessage(message)
        // A posted message must close the page screen before its result is handed back to the park
        // screen.
        assertTrue(page.isFinishing)
        shadowOf(park).receiveResult(again, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        TestHost.waitFor("the paid panel") { shown(park, R.id.paidField) }
    }

    /** The page engine's part of WebView.postUrl: what it would post, and where. */
    @Implements(WebView::class)
    class ShadowPostingWebView : ShadowWebView() {
        /**
         * Holds the URL and body text of the last postUrl call. It stays null until the page code
         * posts.
         */
        var lastPost: Pair<String, String>? = null

        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            // Records instead of loading, so the test can replay the post with OkHttp.
            lastPost = url to String(postData)
        }
    }

    /** Opens the page screen with a page engine that finishes loading whatever it is given. */
    private fun loadedPage(intent: Intent): WebViewActivity {
        // Only create runs before the callbacks are fired, so the page-load handlers set up in
        // create run before start and resume.
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).create()
        // Makes the shadow WebView report a finished load to its client, which a Robolectric
        // WebView does not do by itself.
        shadowOf(screen.get().findViewById<WebView>(R.id.browser)).performSuccessfulPageLoadClientCallbacks()
        return screen.start().resume().visible().get().also { TestHost.idle() }
    }

    @Test
    @Config(shadows = [ShadowPostingWebView::class])
    fun threeDSecure2SendsThePaymentAgainThenPostsTheChallenge() {
        val park = openPark()
        enterCode(park, TestHost.ticket(0, 45))
        val launched = payForBankPage(park, "2200 0000 0000 0004")
        val web = loadedPage(launched)
        val engine = Shadow.extract<ShadowPostingWebView>(web.findViewById(R.id.browser))
        // The HTML loaded into the WebView must contain the threeDSMethodURLServer extra sent with
        // the intent.
        assertTrue(engine.lastLoadData.data.contains(launched.getStringExtra("threeDSMethodURLServer")!!))
        TestHost.waitFor("the challenge") { engine.lastPost != null }
        val (acsUrl, creq) = engine.lastPost!!
        // The recorded post body is sent again as a URL-encoded form to the same URL.
        val form = creq.toRequestBody("application/x-www-form-urlencoded".toMediaType())
        Sber3dsJSInterface(web).postMessage(confirmPage(Request.Builder().url(acsUrl).post(form).build()))
        shadowOf(park).receiveResult(launched, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        TestHost.waitFor("the paid panel") { shown(park, R.id.paidField) }

        // Opening the page again with the same intent, once the ticket is paid, must finish by
        // itself with ticketStatus "unpaid".
        val late = loadedPage(launched)
        TestHost.waitFor("the refusal") { late.isFinishing }
        assertEquals("unpaid", shadowOf(late).resultIntent.getStringExtra("ticketStatus"))
    }

    @Test
    fun payingFromTheMapSetsTheGooglePayMerchantAndMarksTheTicketPaid() {
        // Grants fine location so MapActivity can take the fix given below without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestHost.signIn()
        // Constants is global and tests may run in any order, so the merchant id is cleared here.
        // The later check then proves this flow set it to "parcoin".
        Constants.GOOGLE_PAY_GATEWAY_MERCHANT_ID = ""
        val host = MapHost()
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        map.onMapReady(host.map)
        // Sends one fix through the activity's location callback, which is what starts the markers
        // loading.
        map.mLocationCallback.onLocationResult(LocationResult.create(listOf(Location("gps").apply { latitude = 55.7420; longitude = 37.5655 })))
        // Waits for more than one marker, so a single marker, such as one for the user's own
        // position, does not end the wait.
        TestHost.waitFor("the markers") { host.shown().size > 1 }
        host.tapMarker(standIns.data.parkings[0].title)
        TestHost.idle()
        map.findViewById<Button>(R.id.parkInfoPay).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.manualInput).performClick()
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.barcodeTextField).setText(TestHost.ticket(0, 45))
        input.findViewById<Button>(R.id.ok).performClick()
        // From the map the ticket opens in a dialog rather than in the activity, so every later
        // view is looked up in that sheet.
        TestHost.waitFor("the ticket sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.ticketBtnPay) != null }
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(standIns.data.parkings[0].title, sheet.findViewById<TextView>(R.id.ticketParkTitle).text)
        assertEquals("parcoin", Constants.GOOGLE_PAY_GATEWAY_MERCHANT_ID)

        sheet.findViewById<Button>(R.id.ticketBtnPay).performClick()
        TestHost.idle()
        sheet.findViewById<EditText>(R.id.unbindingCardNum).setText("4111111111111111")
        sheet.findViewById<EditText>(R.id.unbindingCardHolder).setText("IVAN PETROV")
        // The expiry is typed without a slash here, as "1230".
        sheet.findViewById<EditText>(R.id.unbindingCardDate).setText("1230")
        sheet.findViewById<EditText>(R.id.unbindingCardCVC).setText("123")
        sheet.findViewById<Button>(R.id.payByCardButton).performClick()
        TestHost.waitFor("the paid panel") { sheet.findViewById<View>(R.id.paidField).visibility == View.VISIBLE }
    }

    @Test
    fun googlePayRequestsAndTheGatewaysAnswer() {
        Constants.GOOGLE_PAY_GATEWAY_MERCHANT_ID = "parcoin"
        // Only the first allowed payment method is checked, for its card networks and auth methods
        // in this order.
        val ready = PaymentsUtil.isReadyToPayRequest()!!.getJSONArray("allowedPaymentMethods").getJSONObject(0)
        assertEquals("""["MASTERCARD","VISA"]""", ready.getJSONObject("parameters").getJSONArray("allowedCardNetworks").toString())
        assertEquals("""["PAN_ONLY","CRYPTOGRAM_3DS"]""", ready.getJSONObject("parameters").getJSONArray("allowedAuthMethods").toString())
        val request = PaymentsUtil.getPaymentDataRequest("150.00", "Parcoin")!!
        val tokenization = request.getJSONArray("allowedPaymentMethods").getJSONObject(0).getJSONObject("tokenizationSpecification").getJSONObject("parameters")
        // Tokenization must name the "sberbank" gateway and the merchant id set above.
        assertEquals("sberbank" to "parcoin", tokenization.getString("gateway") to tokenization.getString("gatewayMerchantId"))
        assertEquals("150.00", request.getJSONObject("transactionInfo").getString("totalPrice"))
        assertEquals("Parcoin", request.getJSONObject("merchantInfo").getString("merchantName"))

        val userId = TestHost.signIn()
        val ticket = checked(TestHost.ticket(0, 45))
        val sber = ticket.sber!!
        val answers = mutableListOf<Pair<SberGooglePayReturnData?, Error?>>()
        // The second request is sent only after the first answer has arrived, because each pass
        // waits until there are it + 1 answers. The second attempt to pay the same order must
        // return the error "Заказ уже оплачен".
        repeat(2) {
            sberGooglePayRequest.request(googlePaySber("parcoin", sber.orderNumber, "google-token", ticket.totalPrice.toString(), sber.itemTitle, "79161234567", userId),
                standIns.gateway.url + "google/payment.do", SberGooglePayReturnData::class.java, object : RequestCallBack<SberGooglePayReturnData> {
                    override fun call(requestResult: SberGooglePayReturnData?, error: Error?) { answers.add(requestResult to error) }
                })
            TestHost.waitFor("the gateway") { answers.size == it + 1 }
        }
        assertEquals(sber.orderId, answers[0].first!!.data!!.orderId)
        assertEquals("Заказ уже оплачен", answers[1].second!!.error)
    }

    @Test
    fun paymentRules() {
        // The first number passes the checksum and the same number with its last digit changed
        // does not. An empty string fails too.
        assertTrue("4111111111111111".checkSumCreditCard())
        assertFalse("4111111111111112".checkSumCreditCard())
        assertFalse("".checkSumCreditCard())
        // 90 061 seconds is 86 400 + 3 600 + 60 + 1, so one day, one hour and one minute; the
        // leftover second is dropped. Zero days are still written out, as the third case shows.
        assertEquals("1 день 1 час 1 мин", timeToString(90_061))
        assertEquals("2 дня 3 часа 5 мин", timeToString(2 * 86_400 + 3 * 3600 + 300))
        assertEquals("0 дней 5 часов 0 мин", timeToString(5 * 3600))

        val server = RuntimeEnvironment.getApplication().getString(R.string.error_server)
        // A reply that is not JSON becomes the generic error_server text for both parsers.
        assertEquals(server, SberResult("<html>", BaseSberRequestResult::class.java).error!!.error)
        assertEquals(server, SberGooglePayResult("<html>", SberGooglePayReturnData::class.java).error!!.error)
        assertEquals("Отказ", SberResult("""{"errorCode":"5","errorMessage":"Отказ"}""", BaseSberRequestResult::class.java).error!!.error)
        // With errorCode "0", a reply that has errorTypeName is an error with errorMessage as its
        // text. Without errorTypeName it is parsed as a result.
        assertEquals("m", SberResult("""{"errorCode":"0","errorTypeName":"t","errorMessage":"m"}""", BaseSberRequestResult::class.java).error!!.error)
        assertEquals("0", SberResult("""{"errorCode":"0","errorMessage":"m"}""", BaseSberRequestResult::class.java).result!!.errorCode)
        val refused = SberResult("""{"errorCode":"2"}""", BaseSberRequestResult::class.java)
        // A nonzero code with no message is reported as error_sber_server filled with the code,
        // and no result.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_sber_server, "2") to null, refused.error!!.error to refused.result)
    }
}
