/*
 * Keeps fused location updates running while the activity is in the foreground, for subclasses
 * that supply the callback. onCreate gets the location and settings clients, restores the
 * requesting flag from saved state and builds the request objects. onStart and onResume then start
 * updates once fine location is granted, and onPause stops them. Starting always checks location
 * settings first, and updates are requested only when that check succeeds. A failed check either
 * launches the system resolution screen or shows a dialog that leads to this app's details screen.
 * Every step reads or writes mRequestingLocationUpdates, which gates stops and restarts and is
 * saved across recreation.
 */
package com.elrinex.parcoin.activities

import android.Manifest
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.elrinex.parcoin.R
import com.elrinex.parcoin.utils.createErrorDialog
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import kotlin.properties.Delegates

open class BaseGeolocationActivity : AppCompatActivity() {

    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private lateinit var mSettingsClient: SettingsClient
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mLocationSettingsRequest: LocationSettingsRequest

    /**
     * Set to true on each creation and possibly overwritten from the saved bundle. It becomes
     * false after a stop completes or a settings check fails, and while it is false
     * stopLocationUpdates does nothing.
     */
    var mRequestingLocationUpdates: Boolean by Delegates.notNull()
    lateinit var mLocationCallback: LocationCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned before updateValuesFromBundle so that a saved value, when present, overrides
        // this default. Delegates.notNull would throw on any read before this.
        mRequestingLocationUpdates = true

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mSettingsClient = LocationServices.getSettingsClient(this)

        updateValuesFromBundle(savedInstanceState)

        createLocationCallback()
        // The request must exist before buildLocationSettingsRequest embeds it. The callback is
        // created here so that start and stop find mLocationCallback already set.
        createLocationRequest()
        buildLocationSettingsRequest()
    }

    override fun onPause() {
        super.onPause()
        // Removal is asynchronous, so the flag only drops to false once it completes. That false
        // value lets onResume restart updates later.
        stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        // This only restarts updates that a pause or a settings failure turned off. While the flag
        // is still true, onStart handles the start. The flag is set again so the next pause stops
        // them.
        if (checkPermissions() && !mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true
            startLocationUpdates()
        }
    }

    override fun onStart() {
        super.onStart()
        // If permission is missing, it is requested whatever the flag says. If permission is
        // granted but the flag is false, nothing happens here and onResume decides.
        if (mRequestingLocationUpdates && checkPermissions()) {
            startLocationUpdates()
        } else if (!checkPermissions()) {
            requestPermissions()
        }
    }

    /**
     * Only fine location is checked, although the request below also lists phone and camera.
     */
    private fun checkPermissions(): Boolean {
        return (ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * When the system reports that a rationale should be shown, no permission prompt is raised.
     * The explanation dialog instead opens this package's app details settings once dismissed.
     * Otherwise three permissions are requested under code 101, which onRequestPermissionsResult
     * matches.
     */
    private fun requestPermissions() {
        val shouldProvideRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION)

        if (shouldProvideRationale) {
            val errorDialog = createErrorDialog(this, getString(R.string.permission_location_denied_explanation))
            errorDialog.setOnDismissListener {
                //Go to settings to allow permissions
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri: Uri = Uri.fromParts("package", "com.elrinex.parcoin", null)
                intent.data = uri
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            errorDialog.show()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA),
                101
            )
        }
    }

    /**
     * Results for other request codes are ignored. An empty grantResults array, as from a
     * cancelled prompt, matches neither branch, so nothing happens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            101 -> {
                // Updates start when fine location was granted, and CALL_PHONE too where it was
                // asked for; the second request below asks for location alone.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    (grantResults.size == 1 || grantResults[1] == PackageManager.PERMISSION_GRANTED)
                ) {
                    if (mRequestingLocationUpdates) {
                        startLocationUpdates()
                    }
                } else if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )

                    // When a rationale still applies, location alone is asked for again under the
                    // same code. When it does not, as after a permanent denial, the settings
                    // dialog is shown unless the activity is finishing.
                    if (showRationale) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            101
                        )
                    } else if (!isFinishing) {
                        val errorDialog = createErrorDialog(this, getString(R.string.permission_location_denied_explanation))
                        errorDialog.setOnDismissListener {
                            //Go to settings to allow permissions
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri: Uri = Uri.fromParts("package", "com.elrinex.parcoin", null)
                            intent.data = uri
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                        errorDialog.show()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read in updateValuesFromBundle.
        outState.putBoolean("requesting-location-updates", mRequestingLocationUpdates)
        super.onSaveInstanceState(outState)
    }

    /**
     * Hook for subclasses. An override must assign the lateinit mLocationCallback, because both
     * start and stop read it.
     */
    open fun createLocationCallback() {}

    /**
     * Asks for a fix every 10000 ms (10 s) at high accuracy, and accepts one as often as every
     * 1000 ms (1 s) when fixes are already available.
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest.create()
        mLocationRequest.interval = 10000L
        mLocationRequest.fastestInterval = 1000L
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * The settings request wraps this one location request, so the check tells whether the device
     * settings can satisfy it.
     */
    private fun buildLocationSettingsRequest() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        mLocationSettingsRequest = builder.build()
    }

    fun stopLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            return
        }

        // The flag is cleared in a complete listener, so it turns false whether removal succeeds
        // or fails.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
            .addOnCompleteListener(this
            ) { mRequestingLocationUpdates = false }
    }

    /**
     * The success listener runs on the main thread, so Looper.myLooper() there gives the main
     * looper, and fixes arrive on it. Both listeners are bound to this activity and are dropped
     * when it stops.
     */
    fun startLocationUpdates() {
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
            .addOnSuccessListener(this,
                OnSuccessListener<LocationSettingsResponse?> {
                    mFusedLocationClient.requestLocationUpdates(
                        mLocationRequest,
                        mLocationCallback,
                        Looper.myLooper()!!
                    )
                })
            .addOnFailureListener(this,
                OnFailureListener { e: Exception ->
                    when ((e as ApiException).statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            // The flag is cleared before the resolution screen covers this
                            // activity. The pause that follows then skips removal, and onResume
                            // sees false and starts the settings check again.
                            mRequestingLocationUpdates = false

                            try {
                                val rae = e as ResolvableApiException
                                rae.startResolutionForResult(
                                    this,
                                    100
                                )
                            } catch (sie: IntentSender.SendIntentException) {
                                sie.printStackTrace()
                            }
                        }
                        // This status cannot be resolved by a dialog, so the user is sent to the
                        // app details screen. The flag is cleared so that onResume retries on
                        // return.
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            val errorMessage =
                                getString(R.string.permission_location_denied_explanation)
                            val errorDialog = createErrorDialog(this, errorMessage)
                            errorDialog.setOnDismissListener {
                                //Go to settings to allow permissions
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.data = Uri.fromParts("package", "com.elrinex.parcoin", null)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                            errorDialog.show()
                            mRequestingLocationUpdates = false
                        }
                    }
                })
    }

    private fun updateValuesFromBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains("requesting-location-updates")) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                    "requesting-location-updates"
                )
            }
        }
    }
}
