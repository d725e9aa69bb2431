/*
 * Map screen that finds nearby parkings, shows them as markers, and leads from a chosen parking
 * through a ticket lookup to card payment. Each location fix from the callback sets `location` and
 * calls getData, whose parking list feeds checkMarker and removeMarkers to keep markerList in step
 * with the server. Tapping a marker opens the park info sheet, whose pay button offers manual
 * entry or scanning; both routes end in checkTicket, which fills a bottom sheet dialog for the
 * ticket and, for an unpaid ticket with sber data, loads saved cards through getBindings. The pay
 * tap builds one card fragment per saved card plus a new-card fragment, clickOnPayByCardButton
 * sends the payment (possibly through a 3-D Secure web view whose result returns via
 * sber3DSLauncher), and checkTicketAfterPay queries the ticket again to show the paid or extra-pay
 * state. The steps share chosenMarker, parkingList, ticketData and ticketInfoView, so the ticket
 * methods need the parking list loaded and a marker chosen first.
 */
package com.elrinex.parcoin.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.elrinex.parcoin.R
import com.elrinex.parcoin.TicketInfoStatus
import com.elrinex.parcoin.adapters.CardsStateAdapter
import com.elrinex.parcoin.data.BindingCardData
import com.elrinex.parcoin.data.ParkingData
import com.elrinex.parcoin.data.ParkingListData
import com.elrinex.parcoin.data.SberBindingsRequestResult
import com.elrinex.parcoin.data.SberCardPaymentRequestResult
import com.elrinex.parcoin.data.TicketData
import com.elrinex.parcoin.fragments.BindingCardFragment
import com.elrinex.parcoin.fragments.CustomFragment
import com.elrinex.parcoin.fragments.UnBindingCardFragment
import com.elrinex.parcoin.listeners.CustomNavigationItemSelectedListener
import com.elrinex.parcoin.listeners.CustomTabLayoutSelectedListener
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.apiRequest
import com.elrinex.parcoin.requests.api.sberRequest
import com.elrinex.parcoin.utils.Constants
import com.elrinex.parcoin.utils.PaymentsUtil
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.SupportMethods
import com.elrinex.parcoin.utils.createAlert
import com.elrinex.parcoin.utils.createDialogCloseApp
import com.elrinex.parcoin.utils.createErrorDialog
import com.elrinex.parcoin.utils.createMarkerIcon
import com.elrinex.parcoin.utils.createProgressDialog
import com.elrinex.parcoin.utils.messageCheckTicket
import com.elrinex.parcoin.utils.messageGetParkingList
import com.elrinex.parcoin.utils.sberGetBindings
import com.elrinex.parcoin.utils.secondsToIso
import com.elrinex.parcoin.utils.showAlertDialog
import com.elrinex.parcoin.utils.showErrorDialog
import com.elrinex.parcoin.utils.timeToString
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Takes mLocationCallback and mRequestingLocationUpdates from BaseGeolocationActivity, and
 * receives the GoogleMap through onMapReady.
 */
class MapActivity : BaseGeolocationActivity(), OnMapReadyCallback {

    /**
     * Assigned only in onMapReady; the button handlers, updateMarkers and calculateMapCenter throw
     * if they run before the map is ready.
     */
    private lateinit var mMap: GoogleMap
    /**
     * True until the first updateMarkers call, which uses it to zoom to the user and install the
     * marker and map click listeners once.
     */
    private var activityIsNew = true
    /**
     * Replaced as a whole by each successful getData reply; getParkTitle and getParkingData search
     * it, and reading it before the first reply throws.
     */
    lateinit var parkingList: ArrayList<ParkingData>
    /**
     * Index 0 holds the user-location marker and the rest hold parking markers; checkMarker relies
     * on this order when it moves markerList[0].
     */
    private var markerList: ArrayList<Marker> = ArrayList()
    private lateinit var parkInfo: NestedScrollView
    private lateinit var toUserLocation: ImageButton
    private lateinit var cameraStartRotation: ImageButton
    /**
     * Bottom sheet behaviour of parkInfo; the callback added in initialize turns its state changes
     * into camera moves and deselection.
     */
    private lateinit var parkInfoDialog: BottomSheetBehavior<NestedScrollView>
    /**
     * Holds the last ticket reply; barcode, id and parkTitle are filled in locally after each
     * reply because the code sets them itself.
     */
    private lateinit var ticketData: TicketData
    private lateinit var ticketInfoDialog: BottomSheetDialog
    /**
     * Null until the first location fix; getData, checkMarker, updateMarkers and the location
     * button all dereference it with !!.
     */
    private var location: LatLng? = null
    /**
     * Marker currently shown with the chosen icon, or null when nothing is selected;
     * notSelectableState is the one place that clears it.
     */
    private var chosenMarker: Marker? = null
    /**
     * Null until the first pay tap; createCardsFragment rebuilds it every time, with the
     * UnBindingCardFragment as its last element.
     */
    private var fragmentsCards: ArrayList<CustomFragment>? = null
    /**
     * Replaced only when a bindings reply carries a non-null list, so a failed or empty reply
     * keeps the cards from earlier.
     */
    private var bindingCards: ArrayList<BindingCardData> = ArrayList()
    /**
     * Manual code-entry dialog; checkTicket dismisses it after a successful lookup.
     */
    private var codeInputDialog: AlertDialog? = null
    /**
     * Code of the last successful checkTicket; checkTicketAfterPay writes it back into the new
     * reply, which replaces ticketData.
     */
    private lateinit var barcode: String
    /**
     * Every checkIsFirstEnter call sets this to false, and showParkInfo calls checkIsFirstEnter
     * only while it is false, so after onMapReady the check repeats on each marker selection.
     */
    private var isFirstEnter = true
    private lateinit var paymentsClient: PaymentsClient
    /**
     * Inflated anew by every showTicketInfoDialog call; the status methods all write into the most
     * recent one.
     */
    private lateinit var ticketInfoView: View
    /**
     * Set by createCardsFragment; getCurrentFragment uses its selected position as an index into
     * fragmentsCards.
     */
    private lateinit var tabLayoutCard: TabLayout
    /**
     * Registered as a property initializer because AndroidX requires result launchers to be
     * registered before the activity starts. An OK result with data and a "paid" ticketStatus
     * locks the dialog and checks the ticket again; any other ticketStatus returns to the info
     * state; a non-OK result or missing data leaves the dialog as it is.
     */
    var sber3DSLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                if (result.data!!.getStringExtra("ticketStatus") == "paid") {
                    // The progress state makes the dialog neither draggable nor cancelable while
                    // checkTicketAfterPay runs; that call later sets the paid or info state.
                    showTicketProgressField()
                    checkTicketAfterPay()
                } else showTicketInfoFields()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        findViewById<BottomNavigationView>(R.id.navBar).apply {
            // The map item is selected before the listener is attached, so the listener does not
            // react to this initial selection.
            selectedItemId = R.id.map_item
            setOnItemSelectedListener(CustomNavigationItemSelectedListener(this@MapActivity))
        }
        // Sets mLocationCallback, the handler that turns each location fix into a parking fetch.
        createLocationCallback()
        initialize()
    }

    private fun initialize() {
        paymentsClient = PaymentsUtil.createPaymentsClient(this@MapActivity)
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.mapView) as? SupportMapFragment
        // onMapReady arrives later, so mMap is still uninitialized when initialize returns; if the
        // fragment is missing, no map is ever delivered.
        mapFragment?.getMapAsync(this)
        toUserLocation = findViewById(R.id.userLocation)
        toUserLocation.setOnClickListener { clickOnUserLocationButton() }
        cameraStartRotation = findViewById(R.id.userCamera)
        cameraStartRotation.setOnClickListener { clickOnCameraToStartRotation() }
        parkInfo = findViewById(R.id.parkInfo)
        parkInfoDialog = BottomSheetBehavior.from(parkInfo)
        // Expanding with a marker chosen recentres the camera so that the marker sits above the
        // sheet, with a zoom of at least 17. For example, zoom 14 becomes 17 and zoom 19 stays 19.
        parkInfoDialog.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        chosenMarker?.let {
                            if (mMap.cameraPosition.zoom < 17f) mMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    calculateMapCenter(), 17f
                                )
                            ) else mMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    calculateMapCenter(), mMap.cameraPosition.zoom
                                )
                            )

                        }
                    }
                    // notSelectableState collapses the sheet itself, but it clears chosenMarker
                    // first, so the collapse event it triggers finds no marker and does not loop.
                    BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN -> {
                        notSelectableState()

                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

        })
    }

    /**
     * If the "isFirstEnter" preference is missing, this is treated as a first launch: the toolbar
     * is hidden, the tip is shown and "false" is stored. With any stored value, the toolbar is
     * shown and the tip hidden.
     */
    private fun checkIsFirstEnter() {
        val isFirstEnter = Prefs.getString("isFirstEnter")
        val toolbar = findViewById<Toolbar>(R.id.toolbarMap)
        val textTip = findViewById<TextView>(R.id.tipFirstEnter)
        if (isFirstEnter != null) {
            toolbar.visibility = View.VISIBLE
            textTip.visibility = View.INVISIBLE
        } else {
            toolbar.visibility = View.INVISIBLE
            textTip.visibility = View.VISIBLE
            Prefs.putString("isFirstEnter", "false")
        }
        // Sets the field, not the local of the same name read above.
        this.isFirstEnter = false
    }

    /**
     * Asks for saved cards with the ticket's sber credentials and the stored userId. The reply
     * arrives asynchronously, so a pay tap made before it comes back builds the card pager from
     * the earlier bindingCards.
     */
    private fun getBindings() {
        val getBindersMessage: String = sberGetBindings(
            ticketData.sber!!.userName, ticketData.sber!!.password, getClientId()!!
        )
        sberRequest.request(getBindersMessage,
            Constants.getSberGetBindings(ticketData.sber!!.url),
            null,
            SberBindingsRequestResult::class.java,
            object : RequestCallBack<SberBindingsRequestResult> {
                override fun call(
                    requestResult: SberBindingsRequestResult?,
                    error: com.elrinex.parcoin.requests.Error?,
                ) {
                    // Errors and a null card list leave bindingCards unchanged.
                    if (requestResult?.bindingCards != null) {
                        bindingCards = requestResult.bindingCards as ArrayList<BindingCardData>
                    }
                }
            })
    }

    private fun clickOnUserLocationButton() {
        // The button becomes visible only after getData has run, which happens only once a fix has
        // set location.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location!!, 17f))
    }

    private fun clickOnCameraToStartRotation() {
        // fromLatLngZoom builds a position with bearing and tilt 0, so this turns the map back
        // north-up while keeping the target and zoom.
        mMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.fromLatLngZoom(
                    mMap.cameraPosition.target,
                    mMap.cameraPosition.zoom
                )
            )
        )
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Runs before mMap is assigned and only touches views, not the map.
        checkIsFirstEnter()
        googleMap.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                this,
                R.raw.map_style
            )
        )
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.uiSettings.isCompassEnabled = false
        mMap = googleMap
        // The rotation reset button is shown only while the map is rotated away from north.
        mMap.setOnCameraMoveListener {
            if (mMap.cameraPosition.bearing == 0f) {
                cameraStartRotation.visibility = View.INVISIBLE
            } else cameraStartRotation.visibility = View.VISIBLE
        }
        // The map starts on a wide view at zoom 1 until the first updateMarkers call zooms to the
        // user.
        mMap.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                Constants.RUSSIAN_CENTRE,
                1f
            )
        )
    }

    private fun getData() {
        // The request carries the current location, device info and the stored token. Its callback
        // uses runOnUiThread for view work, so it is not assumed to run on the main thread.
        apiRequest.request(messageGetParkingList(location!!.latitude,
            location!!.longitude,
            SupportMethods.getClientDeviceInfo(this)),
            getAuthToken(),
            ParkingListData::class.java,
            object : RequestCallBack<ParkingListData?> {
                override fun call(
                    requestResult: ParkingListData?,
                    error: com.elrinex.parcoin.requests.Error?,
                ) {
                    if (requestResult != null) {
                        parkingList = requestResult.items as ArrayList<ParkingData>

                        // An empty list leaves the markers from the previous fetch on the map.
                        if (parkingList.isNotEmpty()) {
                            runOnUiThread { findViewById<ImageButton>(R.id.userLocation).visibility = View.VISIBLE }
                            updateMarkers()
                        }

                    } else {
                        // An "autherror" reply only shows the error. Any other failure hides both
                        // map buttons and shows a dialog whose dismissal calls getData again, so
                        // failures keep retrying until one succeeds or the activity is finishing.
                        if (error?.error == "autherror") showErrorDialog(
                            this@MapActivity,
                            error.error
                        ) else if (!isFinishing) {
                            runOnUiThread {
                                findViewById<ImageButton>(R.id.userLocation).visibility = View.INVISIBLE
                                findViewById<ImageButton>(R.id.userCamera).visibility = View.INVISIBLE
                                createErrorDialog(
                                    this@MapActivity,
                                    error?.error.toString()
                                ).apply {
                                    setOnDismissListener {
                                        getData()
                                    }
                                    show()
                                }
                            }
                        }
                    }
                }

            })
    }

    /**
     * Called only from the getData callback, so all marker and camera work is posted to the UI
     * thread.
     */
    private fun updateMarkers() {
        runOnUiThread {
            checkMarker()
            if (activityIsNew) {
                toUserLocation.visibility = View.VISIBLE
                activityIsNew = false
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location!!, 17f))

                // The user-location marker returns false and keeps the map's default behaviour.
                // For a parking marker: with none chosen, showParkInfo selects it; with another
                // one chosen (a different title), the tap only deselects, so a further tap is
                // needed to select the new one; a tap on the chosen marker does nothing. Returning
                // true consumes the tap.
                mMap.setOnMarkerClickListener { marker ->
                    if (marker.title != getString(R.string.user_location)) {
                        chosenMarker ?: showParkInfo(marker)
                        chosenMarker?.let {
                            if (it.title != marker.title) notSelectableState()
                        }
                        true
                    } else false
                }
                mMap.setOnMapClickListener {
                    notSelectableState()
                }
            }
        }
    }

    /**
     * Restores the normal icon and collapses the sheet; does nothing when no marker is chosen.
     */
    private fun notSelectableState() {
        chosenMarker?.let {
            it.setIcon(createMarkerIcon(this, R.drawable.ic_parking_marker))
            chosenMarker = null
            parkInfoDialog.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun checkMarker() {
        // The first call creates the user marker at index 0 and then one marker per parking, in
        // list order.
        if (markerList.isEmpty()) {
            markerList.add(
                mMap.addMarker(
                    MarkerOptions().position(location!!).title(getString(R.string.user_location))
                        .icon(
                            createMarkerIcon(this, R.drawable.ic_user_location_marker)
                        )
                )!!
            )
            for (parking in parkingList) {
                markerList.add(mMap.addMarker(
                    MarkerOptions().position(LatLng(parking.lat, parking.lon)).title(parking.title)
                        .icon(
                            createMarkerIcon(this, R.drawable.ic_parking_marker)
                        )
                )!!)
            }

        } else {

            // The user marker is moved before newList is built, so its new position is in newList
            // and removeMarkers keeps it.
            markerList[0].position = location!!
            val newList: ArrayList<Marker> = arrayListOf(markerList[0])

            // Markers are matched to parkings by title, so a kept marker keeps its old position
            // even if the parking's coordinates changed. Example: markers [user, A, B] and
            // parkings [B, C] give newList [user, B, C], and removeMarkers then drops A.
            for (parking in parkingList) {
                var found = false
                for (marker in markerList) {
                    if (parking.title == marker.title) {
                        newList.add(marker)
                        found = true
                    }
                }
                if (!found) newList.add(
                    mMap.addMarker(
                        MarkerOptions().position(LatLng(parking.lat, parking.lon))
                            .title(parking.title).icon(
                                createMarkerIcon(this, R.drawable.ic_parking_marker)
                            )
                    )!!
                )
            }
            removeMarkers(newList)
        }
    }

    /**
     * Old markers are matched to the new list by position, not by identity. Each marker that is
     * dropped from the map also clears any selection, even when the dropped marker was not the
     * chosen one.
     */
    private fun removeMarkers(newList: ArrayList<Marker>) {
        for (oldMarker in markerList) {
            var found = false
            for (newMarker in newList) {
                if (oldMarker.position == newMarker.position) found = true
            }
            if (!found) {
                notSelectableState()
                oldMarker.remove()
            }
        }
        // Replacing the list after the loop keeps the loop from iterating over the list it
        // changes.
        markerList = newList
    }

    @SuppressLint("Range")
    private fun showParkInfo(marker: Marker) {
        if (!isFirstEnter) checkIsFirstEnter()
        chosenMarker = marker
        chosenMarker!!.setIcon(
            createMarkerIcon(
                this@MapActivity,
                R.drawable.ic_choosen_parking_marker
            )
        )
        val park = getParkingData(marker.title!!)
        if (park != null) {
            findViewById<TextView>(R.id.parkInfoTitle).text = park.title

            findViewById<TextView>(R.id.parkInfoSchedule).text = park.schedule ?: ""
            findViewById<TextView>(R.id.parkInfoPhone).apply {
                text = park.phone ?: ""
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                // The number becomes tappable only with CALL_PHONE granted. Otherwise the
                // underline is removed and the text turned black; a click listener set by an
                // earlier call is not removed.
                if (text.isNotEmpty()) {
                    if (checkCallPermissions()) setOnClickListener {
                        ContextCompat.startActivity(
                            this@MapActivity, Intent(Intent.ACTION_CALL, Uri.parse("tel:$text")), null
                        )
                    }
                    else {
                        paintFlags = 0
                        setTextColor(Color.BLACK)
                    }
                }
            }
            findViewById<TextView>(R.id.parkInfoAddress).text = park.address
            findViewById<Button>(R.id.parkInfoPay).setOnClickListener { clickOnParkInfoPayButton(park) }
            // Expanding fires the sheet callback, which recentres the camera on the chosen marker.
            parkInfoDialog.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Opens the entry choice dialog. Manual entry passes the parking's id and carrier on; scanning
     * uses request code 104, whose result is handled in onActivityResult.
     */
    private fun clickOnParkInfoPayButton(park: ParkingData) {
        val view: View =
            layoutInflater.inflate(R.layout.dialog_choice_enter_ticket, null)
        view.findViewById<TextView>(R.id.choiceDialogParkTitle).text = park.title
        // "bar" in any case labels the button for a barcode and anything else for a QR code.
        if (park.carrier.lowercase() == "bar") view.findViewById<TextView>(R.id.scanInput).text =
            "Сфотографировать штрих-код"
        else view.findViewById<TextView>(R.id.scanInput).text = "Сфотографировать QR-код"
        val dialog = createAlert(view, this@MapActivity)
        dialog.show()
        view.findViewById<Button>(R.id.manualInput).setOnClickListener {
            clickOnManualInputButton(park.id, park.carrier)
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.scanInput)
            .setOnClickListener {
                dialog.dismiss()
                scanBarcode(104)
            }
        view.findViewById<Button>(R.id.closeDialogChoice).setOnClickListener { dialog.dismiss() }
    }

    private fun scanBarcode(requestCode: Int) {
        // Only Code 128 and QR codes are accepted, which matches the two carrier values
        // onActivityResult derives from the scan type.
        val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(
            HmsScan.CODE128_SCAN_TYPE, HmsScan.QRCODE_SCAN_TYPE).create()
        if (ScanUtil.isScanAvailable(this)) {
            ScanUtil.startScan(this, requestCode, options)
        } else showErrorDialog(this, "Сканер билетов не доступен")
    }

    /**
     * Requires a chosen marker whose title is in parkingList; otherwise the !! lookups throw
     * before the request is sent.
     */
    private fun checkTicket(ticketCode: String, carrier: String) {
        val progressBar = createProgressDialog(this@MapActivity)
        apiRequest.request(messageCheckTicket(ticketCode,
            getParkingData(chosenMarker!!.title!!)!!.id,
            SupportMethods.getClientDeviceInfo(this)),
            getAuthToken(),
            TicketData::class.java,
            object : RequestCallBack<TicketData?> {
                override fun call(
                    requestResult: TicketData?,
                    error: com.elrinex.parcoin.requests.Error?,
                ) {
                    // The progress dialog is closed first, on every reply.
                    runOnUiThread { progressBar.dismiss() }
                    if (requestResult != null) {
                        ticketData = requestResult
                        barcode = ticketCode
                        ticketData.barcode = ticketCode
                            // The id and parkTitle are set in this posted block, just before the
                            // dialog that displays them is shown.
                            this@MapActivity.runOnUiThread {
                                ticketData.id = getParkingData(chosenMarker!!.title!!)!!.id
                                ticketData.parkTitle =  chosenMarker!!.title
                                showTicketInfoDialog(ticketCode, carrier)
                            }
                        // Only unpaid tickets with sber data load saved cards. The merchant id is
                        // userName with every "-api" removed, for example "shop-api" becomes
                        // "shop".
                        if (ticketData.sber != null && ticketData.status == "unpaid") {
                            getBindings()
                            Constants.GOOGLE_PAY_GATEWAY_MERCHANT_ID =
                                ticketData.sber!!.userName.replace("-api", "")
                        }
                        // Closes the manual entry dialog if one was opened; after a scan it may
                        // still refer to an earlier, already dismissed dialog.
                        if (codeInputDialog != null) codeInputDialog!!.dismiss()
                    } else showErrorDialog(this@MapActivity, error?.error ?: "")
                }

            })
    }

    @SuppressLint("Range")
    private fun clickOnManualInputButton(id: Int, carrier: String) {
        val view: View =
            layoutInflater.inflate(R.layout.dialog_ticket, null)
        codeInputDialog = createAlert(view, this@MapActivity)
        view.findViewById<TextView>(R.id.checkTicketTitle).text = getParkTitle(id)
        val button: Button = view.findViewById(R.id.ok)
        view.findViewById<Button>(R.id.closeDialog).setOnClickListener { codeInputDialog!!.dismiss() }
        button.setOnClickListener {
            // An empty field shows an error and leaves the dialog open. Back presses and outside
            // touches are disabled, so the dialog closes only through the close button or a valid
            // entry.
            if (view.findViewById<EditText>(R.id.barcodeTextField).text == null ||
                view.findViewById<EditText>(R.id.barcodeTextField).text.isEmpty()
            ) showErrorDialog(
                this@MapActivity,
                getString(R.string.error_text_editor)
            ) else {
                clickOnEnterTicketNumberButton(view.findViewById<EditText>(R.id.barcodeTextField).text.toString(),
                    carrier
                )
                codeInputDialog!!.dismiss()
            }
        }
        codeInputDialog!!.setCancelable(false)
        codeInputDialog!!.setCanceledOnTouchOutside(false)
        codeInputDialog!!.show()
    }

    /**
     * Each call builds a new view and dialog. Tapping the view, once the dialog is shown, opens
     * the full-screen barcode with the ticket code and carrier.
     */
    private fun showTicketInfoDialog(ticketCode: String, carrier: String) {
        ticketInfoView = layoutInflater.inflate(R.layout.dialog_ticket_info, null)
        ticketInfoDialog = BottomSheetDialog(this, R.style.blurBottomSheetDialogHideable)
        ticketInfoDialog.setContentView(ticketInfoView)
        ticketInfoDialog.setOnShowListener {
            ticketInfoView.setOnClickListener {
                val intent = Intent(this@MapActivity, FullScreenBarcodeActivity::class.java)
                intent.putExtra("barcode", ticketCode)
                intent.putExtra("carrier", carrier)
                startActivity(intent)
            }
        }
        fillTicketInfo()
        // A paid ticket shows the paid state at once; any other status wires the pay button.
        if (ticketData.status == "paid") showTicketPaidField(carrier) else ticketInfoView.findViewById<Button>(
            R.id.ticketBtnPay
        )
            .setOnClickListener {
                clickOnTicketPayButton()
            }
        ticketInfoDialog.show()
    }

    /**
     * Card fragments are built on each pay tap, so they reflect the bindingCards held at that
     * moment.
     */
    private fun clickOnTicketPayButton() {
        setStateExpanded()
        createCardsFragment()
        TicketInfoStatus.PAY.setTicketStatus(this, ticketInfoView)
        // Prices come in hundredths and are shown in whole units by integer division, for example
        // 15050 becomes 150.
        ticketInfoView.findViewById<Button>(R.id.payByCardButton).text =
            getString(R.string.pay_with_currency, ticketData.totalPrice / 100)
        ticketInfoView.findViewById<Button>(R.id.payByCardButton).setOnClickListener {
            getCurrentFragment().apply {
                // The selected card fragment must pass its own field check before payment starts.
                if (checkField()) clickOnPayByCardButton(this) else showErrorDialog(
                    this@MapActivity, this@MapActivity.getString(R.string.error_text_editor)
                )
            }
        }
    }

    private fun setStateExpanded() {
        // design_bottom_sheet is the container the Material BottomSheetDialog puts its content in;
        // the !! throws if the dialog has no content yet.
        val bottomSheet = ticketInfoDialog.findViewById<View>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun fillTicketInfo() {
        ticketInfoView.findViewById<TextView>(R.id.ticketParkTitle).text = ticketData.parkTitle
        ticketInfoView.findViewById<TextView>(R.id.ticketPrice)
            .text = getString(R.string.price, ticketData.totalPrice / 100)
        ticketInfoView.findViewById<TextView>(R.id.ticketDiscount).run {
            // A positive discount shows the pre-discount price struck through, with each amount
            // divided separately: a total of 20000 and a discount of 5000 give 200 and a struck
            // 250.
            if (ticketData.discount > 0) {
                visibility = View.VISIBLE
                text = getString(R.string.price, ticketData.totalPrice / 100 + ticketData.discount / 100)
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }else visibility = View.INVISIBLE
        }
        ticketInfoView.findViewById<TextView>(R.id.ticketBarcodeNumber).text = ticketData.barcode
        ticketInfoView.findViewById<TextView>(R.id.ticketTimeOfArrival)
            .text = getString(R.string.time_of_arrival, secondsToIso(ticketData.enteredAt))
        ticketInfoView.findViewById<TextView>(R.id.ticketTimeOnPark)
            .text = getString(R.string.time_on_park, timeToString(ticketData.parkingTime))
    }

    /**
     * Unlocks the dialog, adds the exit time and wires the exit button to the full-screen barcode,
     * reading the number from the view's text.
     */
    private fun showTicketPaidField(carrier: String) {
        TicketInfoStatus.PAID.setTicketStatus(this, ticketInfoView)
        ticketInfoDialog.behavior.isDraggable = true
        ticketInfoDialog.setCancelable(true)

        // Any total under 100 divides to 0 and counts as free, for example 99; the discount line
        // is then hidden.
        if (ticketData.totalPrice / 100 == 0) {
            ticketInfoView.findViewById<TextView>(R.id.ticketPrice).text = getString(R.string.free)
            ticketInfoView.findViewById<TextView>(R.id.ticketPaid).text =
                getString(R.string.pay_not_need)
            ticketInfoView.findViewById<TextView>(R.id.ticketDiscount).visibility = View.INVISIBLE
        }
        ticketInfoView.findViewById<TextView>(R.id.ticketTimeToExit)
            .text = getString(R.string.time_to_exit, secondsToIso(ticketData.exitTo))
        ticketInfoView.findViewById<Button>(R.id.ticketExitFromPark).setOnClickListener {
            val intent = Intent(this@MapActivity, FullScreenBarcodeActivity::class.java)
            intent.putExtra(
                "barcode",
                ticketInfoView.findViewById<TextView>(R.id.ticketBarcodeNumber).text.toString()
            )
            intent.putExtra("carrier", carrier)
            startActivity(intent)
        }
        setStateExpanded()
    }

    /**
     * Used while a payment or a re-check is in flight, so the user cannot drag or cancel the
     * dialog.
     */
    private fun showTicketProgressField() {
        TicketInfoStatus.IN_PROGRESS.setTicketStatus(this, ticketInfoView)
        ticketInfoDialog.behavior.isDraggable = false
        ticketInfoDialog.setCancelable(false)
    }

    /**
     * Shows the progress state, then sends the card payment. A saved-card fragment goes to the
     * binding payment URL and anything else to the plain one. There are three outcomes. 3-D Secure
     * 2 opens the web view with the method data and a message rebuilt with threeDSServerTransId.
     * An acsUrl or paReq opens the older 3-D Secure page for the order. With neither,
     * payByCard finishes in a coroutine. On failure the error is shown and the pay state
     * restored.
     */
    private fun clickOnPayByCardButton(cardFragment: CustomFragment) {
        showTicketProgressField()
        // The first message has no transaction id; the 3-D Secure 2 branch builds it again with
        // threeDSServerTransId.
        val message = Constants.getSberMakePaymentMessage(cardFragment, ticketData.sber!!, null)
        val url =
            if (cardFragment is BindingCardFragment) Constants.getSberPaymentByBindingUrl(ticketData.sber!!.url)
            else Constants.getSberPaymentUrl(ticketData.sber!!.url)
        sberRequest.request(message,
            url,
            SupportMethods.getClientDeviceInfo(this),
            SberCardPaymentRequestResult::class.java,
            object : RequestCallBack<SberCardPaymentRequestResult> {
                override fun call(
                    requestResult: SberCardPaymentRequestResult?,
                    error: com.elrinex.parcoin.requests.Error?,
                ) {
                    if (requestResult != null) {
                        // A null is3DSVer2 counts as false.
                        if (requestResult.is3DSVer2 != null && requestResult.is3DSVer2!!) {
                            Intent(this@MapActivity, WebViewActivity::class.java).apply {
                                putExtra("dsSecond", true)
                                putExtra("threeDSMethodURLServer",requestResult.threeDSMethodURLServer)
                                putExtra("threeDSMethodURL", requestResult.threeDSMethodURL)
                                putExtra("threeDSMethodDataPacked",requestResult.threeDSMethodDataPacked)
                                putExtra("threeDSServerTransId", requestResult.threeDSServerTransId)
                                putExtra("message", Constants.getSberMakePaymentMessage(cardFragment,
                                        ticketData.sber!!,
                                        requestResult.threeDSServerTransId
                                    )
                                )
                                putExtra("requestURL",url)
                                sber3DSLauncher.launch(this)
                                // The dialog returns to the info state as soon as the web view is
                                // launched; the outcome arrives later through sber3DSLauncher.
                                showTicketInfoFields()
                            }
                        } else if (requestResult.acsUrl != null || requestResult.paReq != null) {
                            Intent(this@MapActivity, WebViewActivity::class.java).apply {
                                putExtra("dsSecond", false)
                                putExtra("URL", Constants.getSber3DSUrl(ticketData.sber!!.url, ticketData.sber!!.orderId))
                                sber3DSLauncher.launch(this)
                            }
                            showTicketInfoFields()
                        } else GlobalScope.launch { payByCard(requestResult, this@MapActivity) }
                    } else {
                        // Only the error dialog is posted to the UI thread.
                        runOnUiThread { showErrorDialog(this@MapActivity, error?.error ?: "") }
                        TicketInfoStatus.PAY.setTicketStatus(this@MapActivity, ticketInfoView)

                    }
                }

            })
    }

    /**
     * Valid only after createCardsFragment, because the tab position is used directly as the index
     * into fragmentsCards.
     */
    private fun getCurrentFragment() = fragmentsCards!![tabLayoutCard.selectedTabPosition]

    /**
     * Read from Prefs on every call, so a token stored later is picked up by the next request.
     */
    private fun getAuthToken() = Prefs.getString("token")

    private fun getClientId() = Prefs.getString("userId")

    private fun getPhoneNum() = Prefs.getString("phoneNumber")


    private fun clickOnEnterTicketNumberButton(ticketCode: String, carrier: String) {
        checkTicket(ticketCode, carrier)
    }

    /**
     * Linear search; returns the first title with that id, or null.
     */
    private fun getParkTitle(id: Int): String? {
        for (parking in parkingList) {
            if (parking.id == id) return parking.title
        }
        return null
    }

    /**
     * Markers are tied to parkings only by title, so with duplicate titles the first parking in
     * the list wins.
     */
    private fun getParkingData(title: String): ParkingData? {
        for (parking in parkingList) {
            if (parking.title == title) return parking
        }
        return null
    }

    override fun onBackPressed() {
        // Replaces the default back behaviour with the close-app dialog.
        createDialogCloseApp(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded first to the last card fragment, which is always the new-card fragment, before
        // this activity handles its own request codes. If no fragment is found by its id, nothing
        // is forwarded.
        if (fragmentsCards != null) {
            val fragment: Fragment? =
                supportFragmentManager.findFragmentById(fragmentsCards!![fragmentsCards!!.size - 1].id)
            fragment?.onActivityResult(requestCode, resultCode, data)
        }
        when (requestCode) {
            100 -> {
                when (resultCode) {
                    RESULT_CANCELED -> {
                        // A cancelled result for request code 100 stops location updates through
                        // the base class flag.
                        mRequestingLocationUpdates = false
                    }
                }
            }
            // ticket scanner result
            104 -> {
                if (resultCode == RESULT_OK) {
                    // The !! on data assumes that an OK result always carries an intent.
                    val scan: HmsScan? = data!!.getParcelableExtra("SCAN_RESULT")
                    val text = scan?.originalValue
                    if (text != null) {
                        val barcode: String = scan!!.originalValue
                        // Code 128 becomes "bar" and any other accepted type becomes "qr", the
                        // same values park.carrier uses for the button label.
                        val carrier: String = if (scan.scanType == HmsScan.CODE128_SCAN_TYPE) "bar" else "qr"
                        checkTicket(barcode, carrier)
                    }
                } else {
                    // Any non-OK result, including a cancelled scan, shows the error dialog.
                    showErrorDialog(
                        this@MapActivity,
                        "Произошла ошибка. Повторите попытку."
                    )
                }
            }
        }
        // Passing the result on to the base class keeps its own handling intact.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds one BindingCardFragment per saved card and puts the new-card fragment last. For
     * example, two saved cards give three tabs, with the new-card icon at position 2.
     */
    private fun createCardsFragment() {
        val cardFields = ticketInfoView.findViewById<ConstraintLayout>(R.id.cardFields)
        val viewPager2: ViewPager2 = cardFields.findViewById(R.id.cardsPager)
        fragmentsCards = ArrayList()
        for (bindingCard in bindingCards) {
            fragmentsCards!!.add(BindingCardFragment(bindingCard))
        }
        fragmentsCards!!.add(UnBindingCardFragment())
        viewPager2.apply {
            adapter = CardsStateAdapter(
                supportFragmentManager,
                lifecycle,
                fragmentsCards!!
            )
        }
        tabLayoutCard = cardFields.findViewById(R.id.tabCardPager)
        // The listeners of an earlier pay tap hold the tab count of that time.
        tabLayoutCard.clearOnTabSelectedListeners()
        // The listener receives the index of the last tab, the new-card one.
        tabLayoutCard.addOnTabSelectedListener(
            CustomTabLayoutSelectedListener(
                fragmentsCards!!.size - 1
            )
        )
        TabLayoutMediator(
            tabLayoutCard, viewPager2,
            TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
                if (position == fragmentsCards!!.size - 1) tab.setIcon(
                    R.drawable.tab_unselected_new_card
                ) else tab.setIcon(R.drawable.tab_unselected_dot)
            }
        ).attach()
    }


    /**
     * Checks the ticket again with the stored barcode and parking id. An "unpaid" status means
     * more is owed: ticketData is replaced, its local fields are restored and an alert is shown.
     * Any other status shows the paid state with the chosen parking's carrier.
     */
    fun checkTicketAfterPay() {
        apiRequest.request(messageCheckTicket(ticketData.barcode!!,
            ticketData.id,
            SupportMethods.getClientDeviceInfo(this)
        ),
            getAuthToken(),
            TicketData::class.java,
            object : RequestCallBack<TicketData?> {
                override fun call(
                    requestResult: TicketData?,
                    error: com.elrinex.parcoin.requests.Error?,
                ) {
                    if (requestResult != null) {
                        if (requestResult.status == "unpaid") {
                            ticketData = requestResult
                            ticketData.barcode = barcode
                            runOnUiThread {
                                ticketData.parkTitle = chosenMarker!!.title
                                ticketData.id = getParkingData(chosenMarker!!.title!!)!!.id
                            }
                            showTicketInfoFields()
                            showAlertDialog(
                                this@MapActivity,
                                null,
                                getString(R.string.error_need_extra_pay)
                            )
                        } else {
                            runOnUiThread {
                                showTicketPaidField(getParkingData(chosenMarker!!.title!!)!!.carrier)
                            }
                        }
                    } else {
                        // On failure the error is shown and the dialog is unlocked into the info
                        // state.
                        showErrorDialog(this@MapActivity, error?.error ?: "")
                        showTicketInfoFields()
                    }
                }

            })
    }

    /**
     * Projects the camera target to screen space and picks a screen y: the target's own y when the
     * sheet is shorter than it, otherwise the sheet height plus 10 px. The map distance between
     * that point and the target is added to the marker's position. Example: target at y 800 with a
     * 1000 px sheet gives y 1010, so the marker ends up 210 px above the screen centre; with a 500
     * px sheet the offset is zero and the marker is centred.
     */
    private fun calculateMapCenter(): LatLng {
        val point = mMap.projection.toScreenLocation(mMap.cameraPosition.target)
        val offsetY = if (parkInfo.height < point.y) point.y else parkInfo.height + 10
        val center = mMap.projection.fromScreenLocation(Point(point.x, offsetY))
        val offsetLatitude = center.latitude - mMap.cameraPosition.target.latitude
        val offsetLongitude = center.longitude - mMap.cameraPosition.target.longitude
        val newLatLng = LatLng(
            chosenMarker!!.position.latitude + offsetLatitude,
            chosenMarker!!.position.longitude + offsetLongitude
        )
        return newLatLng
    }

    override fun createLocationCallback() {
            // The first fix always fetches parkings. Later fixes fetch again only when
            // SupportMethods.locationIsNew reports a change from the stored location, which keeps
            // small moves from repeating the request.
            mLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)
                    val newLL = LatLng(
                        locationResult.lastLocation.latitude,
                        locationResult.lastLocation.longitude
                    )
                    if (location == null) {
                        location = newLL
                        getData()
                    } else if (SupportMethods.locationIsNew(
                            location!!,
                            newLL
                        )
                    ) {
                        location = newLL
                        getData()
                    }
                }
            }
    }

    /**
     * Checked each time the park info sheet opens, so a permission granted later takes effect on
     * the next selection.
     */
    private fun checkCallPermissions() =
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * The normal unlocked state, used after a payment hand-off, a failed re-check or a
     * still-unpaid result.
     */
    private fun showTicketInfoFields() {
        TicketInfoStatus.INFO.setTicketStatus(this, ticketInfoView)
        ticketInfoDialog.behavior.isDraggable = true
        ticketInfoDialog.setCancelable(true)
    }
}
