/*
 * Shows parking places near the user, sorted by distance, and reloads them whenever the location
 * callback reports a new enough position. The callback from createLocationCallback stores the fix
 * in location and calls getParkingData. getParkingData sends the coordinates, device info and
 * stored token through apiRequest and fills the ListView with a ParkAdapter. Location updates are
 * started from onStart and onResume and stopped in onDestroy. A failed request other than an auth
 * error shows a dialog, and dismissing that dialog repeats the request.
 */
package com.elrinex.parcoin.activities

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.elrinex.parcoin.R
import com.elrinex.parcoin.adapters.ParkAdapter
import com.elrinex.parcoin.data.ParkingData
import com.elrinex.parcoin.data.ParkingListData
import com.elrinex.parcoin.listeners.CustomNavigationItemSelectedListener
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.apiRequest
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.SupportMethods
import com.elrinex.parcoin.utils.createDialogCloseApp
import com.elrinex.parcoin.utils.createErrorDialog
import com.elrinex.parcoin.utils.messageGetParkingList
import com.elrinex.parcoin.utils.showErrorDialog
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView

class ParkListActivity : BaseGeolocationActivity() {

    private lateinit var location: LatLng
    /**
     * Replaced as a whole by each successful response; it starts empty.
     */
    private var parkingList : List<ParkingData> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_park_list)
        createLocationCallback()
        findViewById<BottomNavigationView>(R.id.navBar).apply {
            selectedItemId = R.id.list_item
            setOnItemSelectedListener(CustomNavigationItemSelectedListener(this@ParkListActivity))
        }
    }

    override fun onStart() {
        super.onStart()
        startLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        startLocationUpdates()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopLocationUpdates()
    }


    /**
     * Back press does not call super, so instead of leaving the screen it shows the close-app
     * dialog.
     */
    override fun onBackPressed() {
        createDialogCloseApp(this)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // location is a lateinit set only by the location callback, so the list is reloaded here
        // only when a position is already known; otherwise the next location result triggers the
        // first load.
        if(::location.isInitialized)
            getParkingData()
    }

    override fun createLocationCallback() {
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)

                val newLocation = LatLng(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude)
                // The first fix always loads data; later fixes reload only when
                // SupportMethods.locationIsNew accepts the change from the stored position.
                if(!::location.isInitialized){
                    location = newLocation
                    getParkingData()
                } else {
                    // если координаты пользователя изменились, делаем запрос на сервер
                    if(SupportMethods.locationIsNew(location, newLocation)) {
                        location = newLocation
                        getParkingData()
                    }
                }
            }
        }
    }

    private fun getParkingData(){
        apiRequest.request(
            messageGetParkingList(location.latitude, location.longitude, SupportMethods.getClientDeviceInfo(this)),
            this.getAuthToken(),
            ParkingListData::class.java,
            object : RequestCallBack<ParkingListData?> {
                override fun call(requestResult: ParkingListData?, error: Error?) {
                    // A null result means failure; the error, which may itself be null, decides
                    // between the auth dialog and the retry dialog.
                    if (requestResult != null) {
                        parkingList = requestResult.items
                        // With an empty list the loading text stays visible and the ListView stays
                        // hidden, so the screen keeps its loading state.
                        if (parkingList.isNotEmpty()) {
                            val listView: ListView = findViewById<ListView>(R.id.parkingList)
                            // View changes are wrapped in runOnUiThread so they run on the main
                            // thread whichever thread delivers the callback.
                            runOnUiThread {
                                findViewById<TextView>(R.id.load_data).visibility = View.GONE
                                listView.visibility = View.VISIBLE
                            }
                            // Sorting is ascending by distance, so items at 450 and 120 are shown
                            // as 120 then 450; the adapter gets the sorted copy while parkingList
                            // keeps the server order.
                            val adapter = ParkAdapter(this@ParkListActivity, parkingList.sortedBy {it.distance})
                            runOnUiThread { listView.adapter = adapter }
                        }
                    } else {
                        // An "autherror" error gets its own dialog and no retry.
                        if(error?.error == "autherror") showErrorDialog(this@ParkListActivity, error.error)
                        else if(!isFinishing) {
                            runOnUiThread {
                                createErrorDialog(
                                    this@ParkListActivity,
                                    (error?.error ?: "") + "\nПовторяем попытку получить данные"
                                ).apply {
                                    // Dismissing the dialog starts a new request, so failures
                                    // repeat for as long as the user keeps closing the dialog; a
                                    // null error shows only the retry notice.
                                    setOnDismissListener { getParkingData() }
                                    show()
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    private fun getAuthToken() : String? {
        // The token may be null and is passed to the request as is.
        return Prefs.getString("token")
    }
}
