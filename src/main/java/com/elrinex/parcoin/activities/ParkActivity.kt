/*
 * Shows one parking lot, read as JSON from the parkData extra, takes a ticket code typed in or
 * scanned, and pays for the ticket by card. checkTicket sends the code with the park id; on
 * success it stores ticketData, swaps the park panel for the ticket panel and, for an unpaid
 * ticket with payment settings, loads the saved cards. The pay button builds one page per saved
 * card plus a new-card page, and the chosen page's payment request leads either to a 3-D Secure
 * web view, whose result returns through sber3DSLauncher, or to a redirect. A paid web-view result
 * and the redirect path both end in checkTicketAfterPay, which shows the paid state or asks for
 * extra payment, while TicketInfoStatus switches the ticket panel between its states.
 */
package com.elrinex.parcoin.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.elrinex.parcoin.R
import com.elrinex.parcoin.TicketInfoStatus
import com.elrinex.parcoin.adapters.CardsStateAdapter
import com.elrinex.parcoin.data.BindingCardData
import com.elrinex.parcoin.data.ParkingData
import com.elrinex.parcoin.data.SberBindingsRequestResult
import com.elrinex.parcoin.data.SberCardPaymentRequestResult
import com.elrinex.parcoin.data.TicketData
import com.elrinex.parcoin.fragments.BindingCardFragment
import com.elrinex.parcoin.fragments.CustomFragment
import com.elrinex.parcoin.fragments.UnBindingCardFragment
import com.elrinex.parcoin.listeners.CustomTabLayoutSelectedListener
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.apiRequest
import com.elrinex.parcoin.requests.api.sberRequest
import com.elrinex.parcoin.utils.Constants
import com.elrinex.parcoin.utils.PaymentsUtil
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.SupportMethods
import com.elrinex.parcoin.utils.createAlert
import com.elrinex.parcoin.utils.createProgressDialog
import com.elrinex.parcoin.utils.messageCheckTicket
import com.elrinex.parcoin.utils.sberGetBindings
import com.elrinex.parcoin.utils.secondsToIso
import com.elrinex.parcoin.utils.showAlertDialog
import com.elrinex.parcoin.utils.showErrorDialog
import com.elrinex.parcoin.utils.timeToString
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ParkActivity : AppCompatActivity() {

    private var codeInputDialog : AlertDialog? = null
    /**
     * Parsed in initialize from the parkData extra; its id goes into every ticket check and
     * replaces the id of each checked ticket.
     */
    lateinit var parkData : ParkingData
    /**
     * Replaced by each successful check; checkTicketAfterPay needs its barcode to be non-null,
     * which checkTicket sets before showing the ticket panel.
     */
    lateinit var ticketData : TicketData
    /**
     * Rebuilt on each pay press with saved cards first and the new-card page always last, each
     * index matching a tab of tabLayoutCard.
     */
    private lateinit var fragmentsCards : ArrayList<CustomFragment>
    /**
     * Empty until a bindings response with cards arrives, so a pay press before that shows only
     * the new-card page.
     */
    private var bindingCards : ArrayList<BindingCardData> = ArrayList()
    lateinit var ticketInfo: ConstraintLayout
    lateinit var parkInfo: ConstraintLayout
    private lateinit var tabLayoutCard : TabLayout
    private lateinit var paymentsClient: PaymentsClient
    /**
     * The last checked code, reapplied in checkTicketAfterPay because the fresh result replaces
     * ticketData.
     */
    private lateinit var barcode : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_park)

        initialize()
    }

    /**
     * parkData must be parsed before fillParkInfo, which reads it; the payments client is created
     * here as well.
     */
    private fun initialize() {
        paymentsClient = PaymentsUtil.createPaymentsClient(this)
        findViewById<View>(R.id.topScrollTicket).visibility = View.GONE
        findViewById<View>(R.id.topScrollPark).visibility = View.GONE
        parkData = Gson().fromJson(intent.getStringExtra("parkData"), ParkingData::class.java)
        parkInfo = findViewById(R.id.parkInfo)
        ticketInfo = findViewById(R.id.ticketInfo)
        fillParkInfo()
    }

    private fun fillParkInfo() {
        parkInfo.findViewById<TextView>(R.id.parkInfoTitle).text = parkData.title
        parkInfo.findViewById<TextView>(R.id.parkInfoSchedule).text = parkData.schedule ?: ""
        parkInfo.findViewById<TextView>(R.id.parkInfoPhone).apply {
            text = parkData.phone ?: ""
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        // The phone is dialed on tap only when CALL_PHONE is already granted; otherwise no
        // listener is set, and clearing all paint flags removes the underline set just above.
        if(parkInfo.findViewById<TextView>(R.id.parkInfoPhone).text.isNotEmpty()) {
            if (checkCallPermissions()) parkInfo.findViewById<TextView>(R.id.parkInfoPhone).setOnClickListener {
                val intent = Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel:" + parkInfo.findViewById<TextView>(R.id.parkInfoPhone).text)
                )
                ContextCompat.startActivity(this, intent, null)
            } else {
                parkInfo.findViewById<TextView>(R.id.parkInfoPhone).apply {
                    paintFlags = 0
                    setTextColor(Color.BLACK)
                }
            }
        }
        parkInfo.findViewById<TextView>(R.id.parkInfoAddress).text = parkData.address
        parkInfo.findViewById<Button>(R.id.parkInfoPay).setOnClickListener {
            // The park's carrier sets the scan wording and is passed down to the exit barcode
            // screen.
            clickOnParkInfoPayButton(parkData.carrier)
        }
    }

    private fun clickOnParkInfoPayButton(carrier: String) {
        val view : View = layoutInflater.inflate(R.layout.dialog_choice_enter_ticket, null)
        view.findViewById<TextView>(R.id.choiceDialogParkTitle).text = parkData.title
        // Any carrier other than bar, in any letter case, gets the QR wording.
        if(carrier.lowercase() == "bar") view.findViewById<TextView>(R.id.scanInput).text = "Сфотографировать штрих-код"
        else view.findViewById<TextView>(R.id.scanInput).text = "Сфотографировать QR-код"
        val alertDialog = createAlert(view, this)
        alertDialog.show()
        view.findViewById<Button>(R.id.manualInput).setOnClickListener {
            clickOnManualInputButton(carrier)
            alertDialog.dismiss()
        }
        view.findViewById<Button>(R.id.scanInput).setOnClickListener {
            alertDialog.dismiss()
            // The choice dialog is dismissed first; 104 is the request code that onActivityResult
            // matches to read the scan.
            scanBarcode(104)
        }
        view.findViewById<Button>(R.id.closeDialogChoice).setOnClickListener {
            alertDialog.dismiss()
        }

    }

    private fun scanBarcode(requestCode: Int) {
        // Accepts Code 128 and QR codes; the result comes back to onActivityResult under the given
        // request code.
        val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.CODE128_SCAN_TYPE, HmsScan.QRCODE_SCAN_TYPE).create()
        if(ScanUtil.isScanAvailable(this)) ScanUtil.startScan(this, requestCode, options)
        else showErrorDialog(this, "Сканер билетов не доступен")
    }

    /**
     * The progress dialog is dismissed first in the callback, whatever the result. On success the
     * code is kept in barcode and ticketData.barcode, the park id is set as the ticket id, and the
     * ticket panel is filled on the UI thread.
     */
    private fun checkTicket(ticketCode : String, carrier: String){
        val progressBar = createProgressDialog(this)
        apiRequest.request(messageCheckTicket(ticketCode, parkData.id, SupportMethods.getClientDeviceInfo(this)), getAuthToken(),
            TicketData::class.java, object : RequestCallBack<TicketData>{
                override fun call(requestResult: TicketData?, error: Error?) {
                    runOnUiThread { progressBar.dismiss() }
                    if(requestResult != null){
                        barcode = ticketCode
                        ticketData = requestResult
                        ticketData.barcode = ticketCode
                        ticketData.id = parkData.id
                        runOnUiThread {
                            showTicketInfoDialog(ticketCode, carrier)
                        }
                        // Saved cards are fetched only for an unpaid ticket with payment settings,
                        // and are only read later, when the pay button builds the card pages.
                        if(ticketData.sber != null && ticketData.status == "unpaid") getBindings()
                        if(codeInputDialog != null) codeInputDialog?.dismiss()
                    }
                    else{
                        showErrorDialog(this@ParkActivity, error?.error ?: "")
                    }
                }
            })
    }

    private fun clickOnManualInputButton(carrier : String){
        val view : View = layoutInflater.inflate(R.layout.dialog_ticket, null)
        val alertDialog = createAlert(view, this)
        view.findViewById<TextView>(R.id.checkTicketTitle).text = parkData.title
        val okButton = view.findViewById<Button>(R.id.ok)
        view.findViewById<Button>(R.id.closeDialog).setOnClickListener{
            alertDialog.dismiss()
        }
        okButton.setOnClickListener {
            // An empty code shows an error and leaves the dialog open.
            if(!view.findViewById<EditText>(R.id.barcodeTextField).text.isNullOrEmpty()) {
                clickOnEnterTicketNumberButton(
                    view.findViewById<EditText>(R.id.barcodeTextField).text.toString(),
                    carrier
                )
                alertDialog.dismiss()
            }
            else showErrorDialog(this, getString(R.string.error_text_editor))
        }
        // With these two calls, only the close button or a non-empty code dismisses the dialog.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    private fun clickOnEnterTicketNumberButton(ticketCode: String, carrier: String) {
        checkTicket(ticketCode, carrier)
    }

    /**
     * Needs ticketData.sber, which checkTicket checks before calling, and the userId preference,
     * whose !! throws if it is missing. A null reply, or one without cards, leaves bindingCards as
     * it was.
     */
    private fun getBindings(){
        sberRequest.request(
            sberGetBindings(ticketData.sber!!.userName, ticketData.sber!!.password,
                getClientId()!!
            ),
            Constants.getSberGetBindings(ticketData.sber!!.url), null, SberBindingsRequestResult::class.java,
            object : RequestCallBack<SberBindingsRequestResult>{
                override fun call(requestResult: SberBindingsRequestResult?, error: Error?) {
                    if(requestResult?.bindingCards != null){
                        bindingCards = requestResult.bindingCards as ArrayList<BindingCardData>
                    }
                }
            })
    }

    /**
     * Swaps the park panel for the ticket panel; for an unpaid ticket the pay button does nothing
     * unless payment settings are present.
     */
    private fun showTicketInfoDialog(ticketCode: String, carrier: String) {
        parkInfo.visibility = View.GONE
        ticketInfo.visibility = View.VISIBLE
        fillTicketInfo()
        if(ticketData.status == "paid") {
            showTicketPaidField(carrier)
        }
        else {
            ticketInfo.findViewById<Button>(R.id.ticketBtnPay).setOnClickListener {
                if (ticketData.sber != null) clickOnTicketPayButton()
            }
        }
    }

    private fun fillTicketInfo(){
        ticketInfo.findViewById<TextView>(R.id.ticketParkTitle).text = parkData.title
        // Amounts are divided by 100 with integer division, e.g. a totalPrice of 12345 shows 123.
        ticketInfo.findViewById<TextView>(R.id.ticketPrice).text = getString(R.string.price, ticketData.totalPrice/100)
        ticketInfo.findViewById<TextView>(R.id.ticketDiscount).apply {
            if(ticketData.discount > 0) {
                visibility = View.VISIBLE
                // The struck-out price adds the discount back, each value divided separately:
                // totalPrice 12345 with discount 5000 shows 123 + 50 = 173.
                text = getString(R.string.price, ticketData.totalPrice/100 + ticketData.discount/100)
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            else{
                visibility = View.INVISIBLE
            }
        }
        ticketInfo.findViewById<TextView>(R.id.ticketBarcodeNumber).text = ticketData.barcode
        ticketInfo.findViewById<TextView>(R.id.ticketTimeOfArrival).text = getString(R.string.time_of_arrival, secondsToIso(ticketData.enteredAt))
        ticketInfo.findViewById<TextView>(R.id.ticketTimeOnPark).text = getString(R.string.time_on_park, timeToString(ticketData.parkingTime))
    }

    private fun showTicketPaidField(carrier: String) {
        TicketInfoStatus.PAID.setTicketStatus(this, ticketInfo)
        // Any total below 100 divides to 0 and is shown as free, e.g. 99 / 100 = 0, with the
        // discount hidden.
        if(ticketData.totalPrice / 100 == 0){
            ticketInfo.findViewById<TextView>(R.id.ticketPrice).text = getString(R.string.free)
            ticketInfo.findViewById<TextView>(R.id.ticketPaid).text = getString(R.string.pay_not_need)
            ticketInfo.findViewById<TextView>(R.id.ticketDiscount).visibility = View.INVISIBLE
        }
        ticketInfo.findViewById<TextView>(R.id.ticketTimeToExit).text = getString(R.string.time_to_exit, secondsToIso(ticketData.exitTo))
        // The barcode passed on is read from the panel text that fillTicketInfo set, together with
        // this ticket's carrier.
        ticketInfo.findViewById<Button>(R.id.ticketExitFromPark).setOnClickListener {
            val intent = Intent(this, FullScreenBarcodeActivity::class.java)
                .putExtra("barcode", ticketInfo.findViewById<TextView>(R.id.ticketBarcodeNumber).text.toString())
                .putExtra("carrier", carrier)
            startActivity(intent)
        }
    }

    private fun clickOnTicketPayButton() {
        // Card pages are rebuilt on every press, so they pick up saved cards that arrived after
        // the ticket was checked.
        createCardsFragment()
        TicketInfoStatus.PAY.setTicketStatus(this, ticketInfo)
        ticketInfo.findViewById<Button>(R.id.payByCardButton).text = getString(R.string.pay_with_currency, ticketData.totalPrice / 100)
        ticketInfo.findViewById<Button>(R.id.payByCardButton).setOnClickListener {
            val currentFragment = getCurrentFragment()
            // The selected page must pass its own checkField; otherwise an error is shown and
            // nothing is sent.
            if (!currentFragment.checkField()) {
                showErrorDialog(this, getString(R.string.error_text_editor))
            }
            else {
                clickOnPayByCardButton(currentFragment)
            }
        }
    }

    /**
     * Registered as a property initializer during construction, since the Activity Result API
     * requires registration before the activity starts. An OK result with data and ticketStatus
     * paid shows progress and re-checks the ticket. Any other OK result with data returns to the
     * info state. Other results change nothing here, because the panel was already set to info
     * when the web view was launched.
     */
    var sber3DSLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            if (result.data!!.getStringExtra("ticketStatus") == "paid") {
                TicketInfoStatus.IN_PROGRESS.setTicketStatus(this, ticketInfo)
                checkTicketAfterPay()
            }
            else  {
                showTicketInfoFields()
            }
        }
    }

    private fun clickOnPayByCardButton(cardFragment: CustomFragment){
        // Set before the request so the panel shows progress while waiting; the failure branch
        // reverts it.
        TicketInfoStatus.IN_PROGRESS.setTicketStatus(this, ticketInfo)
        val message = Constants.getSberMakePaymentMessage(cardFragment, ticketData.sber!!, null)
        val url : String
        // A saved-card page pays through the binding URL and any other page through the plain
        // payment URL; both are derived from sber.url.
        if(cardFragment is BindingCardFragment){
            url = Constants.getSberPaymentByBindingUrl(ticketData.sber!!.url)
        }
        else {
            url = Constants.getSberPaymentUrl(ticketData.sber!!.url)
        }
        sberRequest.request(message, url, SupportMethods.getClientDeviceInfo(this),
            SberCardPaymentRequestResult::class.java, object : RequestCallBack<SberCardPaymentRequestResult>{
                override fun call(requestResult: SberCardPaymentRequestResult?, error: Error?) {
                    if(requestResult != null){
                        // is3DSVer2 may be null, and null is treated the same as false.
                        if(requestResult.is3DSVer2 != null && requestResult.is3DSVer2 == true) {
                            // A second payment message carrying threeDSServerTransId goes to
                            // WebViewActivity, together with the same request URL and the 3-D
                            // Secure method fields.
                            val intent = Intent(this@ParkActivity, WebViewActivity::class.java)
                                .putExtra("dsSecond", true)
                                .putExtra("threeDSMethodURLServer", requestResult.threeDSMethodURLServer)
                                .putExtra("threeDSMethodURL", requestResult.threeDSMethodURL)
                                .putExtra("threeDSMethodDataPacked", requestResult.threeDSMethodDataPacked)
                                .putExtra("threeDSServerTransId", requestResult.threeDSServerTransId)
                                .putExtra("message",  Constants.getSberMakePaymentMessage(cardFragment, ticketData.sber!!, requestResult.threeDSServerTransId))
                                .putExtra("requestURL", url)
                            sber3DSLauncher.launch(intent)
                            // The panel returns to info right after launching; the launcher
                            // callback sets the next state.
                            showTicketInfoFields()
                        }
                        else{
                            // Either acsUrl or paReq alone selects the web-view page built from
                            // sber.url and orderId.
                            if(requestResult.acsUrl != null || requestResult.paReq != null){
                                val intent = Intent(this@ParkActivity, WebViewActivity::class.java)
                                    .putExtra("dsSecond", false)
                                    .putExtra("URL", Constants.getSber3DSUrl(ticketData.sber!!.url, ticketData.sber!!.orderId))
                                sber3DSLauncher.launch(intent)
                                showTicketInfoFields()
                            }
                            else{
                                // Follow the redirect first, then re-check the ticket status
                                GlobalScope.launch {
                                    // The join keeps the re-check from starting until the redirect
                                    // request job ends; with no redirect, the re-check follows at
                                    // once.
                                    launch {
                                        if(requestResult.redirect != null) apiRequest.request(requestResult.redirect!!)
                                    }.join()
                                    launch {
                                        checkTicketAfterPay()
                                    }
                                }
                            }
                        }
                    }
                    else{
                        // With no error object no dialog is shown, but the panel still returns to
                        // the pay state.
                        if(error != null){
                            runOnUiThread {
                                showErrorDialog(this@ParkActivity, error.error)
                            }
                        }
                        TicketInfoStatus.PAY.setTicketStatus(this@ParkActivity, ticketInfo)
                    }
                }
            })
    }

    private fun createCardsFragment(){
        val layCard = ticketInfo.findViewById<ConstraintLayout>(R.id.cardFields)
        val cardsPager = layCard.findViewById<ViewPager2>(R.id.cardsPager)
        fragmentsCards = ArrayList()
        for(bindingCard : BindingCardData in bindingCards){
            fragmentsCards.add(BindingCardFragment(bindingCard))
        }
        fragmentsCards.add(UnBindingCardFragment())
        cardsPager.adapter = CardsStateAdapter(supportFragmentManager, lifecycle, fragmentsCards)
        tabLayoutCard = layCard.findViewById(R.id.tabCardPager)
        // The last index, e.g. 2 with two saved cards, marks the new-card tab. The listeners of an
        // earlier pay press hold the tab count of that time.
        tabLayoutCard.clearOnTabSelectedListeners()
        tabLayoutCard.addOnTabSelectedListener(CustomTabLayoutSelectedListener(fragmentsCards.size-1))
        // The mediator gives each tab the dot icon, or the new-card icon for the last page, and
        // keeps tab i bound to page i.
        val tabLayoutMediator = TabLayoutMediator(tabLayoutCard, cardsPager){tab, position ->
            if(position == fragmentsCards.size-1){
                tab.setIcon(R.drawable.tab_unselected_new_card)
            }
            else{
                tab.setIcon(R.drawable.tab_unselected_dot)
            }
        }
        tabLayoutMediator.attach()
    }

    internal fun checkTicketAfterPay() {
        // Needs ticketData.barcode from an earlier checkTicket. An unpaid status replaces
        // ticketData, reapplies the barcode, park title and id, returns to info and asks for extra
        // payment; any other status shows the paid panel with the park's carrier.
        apiRequest.request(messageCheckTicket(ticketData.barcode!!, parkData.id, SupportMethods.getClientDeviceInfo(this)), getAuthToken(),
            TicketData::class.java, object : RequestCallBack<TicketData>{
                override fun call(requestResult: TicketData?, error: Error?) {
                    if(requestResult != null){
                        if(requestResult.status == "unpaid") {
                            ticketData = requestResult
                            ticketData.barcode = barcode
                            ticketData.parkTitle = parkData.title
                            ticketData.id = parkData.id
                            showTicketInfoFields()
                            showAlertDialog(this@ParkActivity, null, getString(R.string.error_need_extra_pay))
                        }
                        else{
                            showTicketPaidField(parkData.carrier)
                        }
                    }
                    else{
                        showErrorDialog(this@ParkActivity, error?.error ?: "")
                        showTicketInfoFields()
                    }
                }
            })
    }

    private fun getCurrentFragment() : CustomFragment {
        // Works because the mediator binds tab i to page i, so the selected tab index is the page
        // index in fragmentsCards.
        return fragmentsCards[tabLayoutCard.selectedTabPosition]
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result with data is first forwarded to the new-card fragment, found by its id,
        // whatever the request code. If no fragment is found by that id, nothing is forwarded.
        if(this::fragmentsCards.isInitialized && data != null) {
            val fragment =
                supportFragmentManager.findFragmentById(fragmentsCards[fragmentsCards.size - 1].id)
            fragment?.onActivityResult(requestCode, resultCode, data)
        }
        // Only request code 104 from scanBarcode is read as a scan. Code 128 becomes carrier bar
        // and anything else qr, and that carrier replaces the park's for this ticket. A result
        // other than OK shows an error.
        if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                val scan = data!!.getParcelableExtra("SCAN_RESULT") as HmsScan?
                if (scan != null) {
                    val text = scan.originalValue
                    var carrier = "qr"
                    if (scan.scanType == HmsScan.CODE128_SCAN_TYPE) carrier = "bar"
                    if (text != null) {
                        checkTicket(text, carrier)
                    }
                }
            } else {
                showErrorDialog(this, "Произошла ошибка. Повторите попытку.")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * True only if CALL_PHONE is already granted; no permission is requested here.
     */
    private fun checkCallPermissions():Boolean {
        return if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            false
        } else true
    }

    private fun showTicketInfoFields(){
        TicketInfoStatus.INFO.setTicketStatus(this, ticketInfo)
    }

}

/**
 * The stored token, sent with every ticket check.
 */
internal fun getAuthToken() : String? {
    return Prefs.getString("token")
}

/**
 * The stored user id, sent as the client id when saved cards are fetched.
 */
internal fun getClientId() : String? {
    return Prefs.getString("userId")
}

private fun getPhoneNum(): String? {
    return Prefs.getString("phoneNumber")
}
