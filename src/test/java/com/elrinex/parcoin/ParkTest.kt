/*
 * Robolectric tests of the car park screens: the list sorted by distance, the park screen, the map
 * with its markers and bottom sheet, the bottom navigation shared by the main screens, and the
 * handling of the location permission. Location fixes go straight to the activity's
 * mLocationCallback instead of a real provider, permissions are granted through the shadow
 * application, and the map is a MapHost. The tests change the shared Constants.PARCOIN_URL and
 * standIns.data.parkings and put both back before they end. carParkRules pins the distance and
 * movement rules that decide when the screens reload.
 */
package com.elrinex.parcoin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.elrinex.parcoin.activities.BaseGeolocationActivity
import com.elrinex.parcoin.activities.BindingCardListActivity
import com.elrinex.parcoin.activities.ExtraActivity
import com.elrinex.parcoin.activities.HistoryActivity
import com.elrinex.parcoin.activities.MapActivity
import com.elrinex.parcoin.activities.ParkActivity
import com.elrinex.parcoin.activities.ParkListActivity
import com.elrinex.parcoin.data.ParkingData
import com.elrinex.parcoin.utils.Constants
import com.elrinex.parcoin.utils.SupportMethods
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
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

@RunWith(RobolectricTestRunner::class)
class ParkTest {
    private val standIns = TestHost.standIns

    /**
     * Grants at the application level, so activities built afterwards find the permission held.
     */
    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /**
     * Builds a LocationResult with one "gps" fix and delivers it as a location update would.
     */
    private fun fix(activity: BaseGeolocationActivity, lat: Double, lon: Double) = activity.mLocationCallback.onLocationResult(
        LocationResult.create(listOf(Location("gps").apply { latitude = lat; longitude = lon }))
    )

    @Test
    fun parkListLoadsNearestFirstReloadsOnMovesAndOpensAPark() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        TestHost.signIn()
        val activity = Robolectric.buildActivity(ParkListActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.parkingList)
        // Set after setup and before the first fix, so the load triggered by that fix goes to a
        // refusing port and fails.
        Constants.PARCOIN_URL = "http://127.0.0.1:1/api/"
        fix(activity, 55.7420, 37.5655)
        TestHost.waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val error = ShadowDialog.getLatestDialog()
        // The failure message ends with the note that the data is being fetched again.
        assertTrue(error.findViewById<TextView>(R.id.errorDescription).text.endsWith("Повторяем попытку получить данные"))
        // Restored before the dialog is closed, since closing starts the retry that must now
        // succeed.
        Constants.PARCOIN_URL = standIns.api.url
        error.findViewById<Button>(R.id.closeError).performClick()
        TestHost.waitFor("the list") { list.adapter != null }

        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(standIns.data.parkings[0].title, rows[0].findViewById<TextView>(R.id.parkTitle).text)
        // Near parks show whole metres, far ones whole kilometres.
        assertTrue(rows[0].findViewById<TextView>(R.id.parkDistance).text.matches(Regex("\\d{3} м")))
        assertTrue(rows[2].findViewById<TextView>(R.id.parkDistance).text.matches(Regex("\\d км")))

        val first = list.adapter
        // A move of 0.0001° north, about 11 m, is under the distance that locationIsNew counts as
        // new, so no reload follows.
        fix(activity, 55.7421, 37.5655)
        // The pause gives a reload time to start if one were going to, before checking that the
        // adapter is unchanged.
        Thread.sleep(300)
        TestHost.idle()
        assertTrue(first === list.adapter)
        // A move of several kilometres counts as new; the list reloads and parkings[1] is now the
        // nearest.
        fix(activity, 55.7545, 37.6254)
        TestHost.waitFor("a reload") { first !== list.adapter }
        assertEquals(standIns.data.parkings[1].title, (list.adapter.getItem(0) as ParkingData).title)

        list.adapter.getView(0, null, list).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ParkActivity::class.java.name, opened.component!!.className)
        // The park travels to ParkActivity as JSON in the "parkData" extra.
        assertEquals(standIns.data.parkings[1].id, Gson().fromJson(opened.getStringExtra("parkData"), ParkingData::class.java).id)
    }

    @Test
    fun parkScreenShowsTheCarParkDialsWithPermissionAndOffersTicketEntry() {
        val plain = Robolectric.buildActivity(ParkActivity::class.java, TestHost.parkIntent(0)).setup().get()
        val plainPhone = plain.findViewById<TextView>(R.id.parkInfoPhone)
        // Without CALL_PHONE the number is plain black text with no click handler.
        assertFalse(plainPhone.hasOnClickListeners())
        assertEquals(Color.BLACK, plainPhone.currentTextColor)

        grant(Manifest.permission.CALL_PHONE)
        val park = Robolectric.buildActivity(ParkActivity::class.java, TestHost.parkIntent(0)).setup().get()
        assertEquals(standIns.data.parkings[0].title, park.findViewById<TextView>(R.id.parkInfoTitle).text)
        assertEquals("Круглосуточно", park.findViewById<TextView>(R.id.parkInfoSchedule).text)
        assertEquals(standIns.data.parkings[0].address, park.findViewById<TextView>(R.id.parkInfoAddress).text)
        park.findViewById<TextView>(R.id.parkInfoPhone).performClick()
        val call = shadowOf(park).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // With the permission a tap calls the park's number directly.
        assertEquals("tel:+7 (495) 000-00-01", call.data.toString())

        park.findViewById<Button>(R.id.parkInfoPay).performClick()
        val choice = ShadowDialog.getLatestDialog()
        assertEquals(standIns.data.parkings[0].title, choice.findViewById<TextView>(R.id.choiceDialogParkTitle).text)
        // parkings[0] asks for a barcode photo; parkings[1] below asks for a QR code.
        assertEquals("Сфотографировать штрих-код", choice.findViewById<TextView>(R.id.scanInput).text)
        val qr = Robolectric.buildActivity(ParkActivity::class.java, TestHost.parkIntent(1)).setup().get()
        qr.findViewById<Button>(R.id.parkInfoPay).performClick()
        assertEquals("Сфотографировать QR-код", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.scanInput).text)
    }

    @Test
    fun mapShowsCarParksAndTheChosenOnesSheet() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        TestHost.signIn()
        val host = MapHost()
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // The test passes the MapHost map in by hand, as the map fragment would once ready.
        map.onMapReady(host.map)
        assertTrue(host.styled)
        // Before any fix the camera sits on RUSSIAN_CENTRE.
        assertEquals(Constants.RUSSIAN_CENTRE, host.camera.target)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.tipFirstEnter).visibility)

        fix(map, 55.7420, 37.5655)
        // One marker for the user plus one for each of the three parks.
        TestHost.waitFor("the markers") { host.shown().size == 4 }
        assertEquals(map.getString(R.string.user_location), host.markers[0].title)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.userLocation).visibility)
        assertEquals(LatLng(55.7420, 37.5655), host.camera.target)
        // The first fix centres the camera on the user at zoom 17.
        assertEquals(17f, host.camera.zoom)

        val title = standIns.data.parkings[0].title
        // The centre pixel of the unselected park icon, kept to show the change on selection and
        // the return afterwards.
        val blue = host.markers[1].icon!!.getPixel(24, 24)
        // Tapping a marker swaps its icon, fills the bottom sheet with that park and expands it,
        // shows the toolbar and hides the first-visit tip.
        host.tapMarker(title)
        TestHost.idle()
        assertTrue(blue != host.markers[1].icon!!.getPixel(24, 24))
        assertEquals(title, map.findViewById<TextView>(R.id.parkInfoTitle).text)
        val sheet = BottomSheetBehavior.from(map.findViewById<NestedScrollView>(R.id.parkInfo))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.toolbarMap).visibility)
        assertEquals(View.INVISIBLE, map.findViewById<View>(R.id.tipFirstEnter).visibility)
        map.findViewById<Button>(R.id.parkInfoPay).performClick()
        assertEquals(title, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.choiceDialogParkTitle).text)
        ShadowDialog.getLatestDialog().dismiss()
        // A tap on the map clears the selection: the old icon returns and the sheet collapses.
        host.tapMap()
        TestHost.idle()
        assertEquals(blue, host.markers[1].icon!!.getPixel(24, 24))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)

        val removed = standIns.data.parkings.removeAt(2)
        // Swaps the third park for one with a new id 9 and a position 0.01° further north.
        standIns.data.parkings.add(removed.run { com.elrinex.parcoin.standin.StandInData.Parking(9, "Новая парковка", address, phone, schedule, lat + 0.01, lon, carrier, tariff, freeMinutes) })
        try {
            // A move of 0.002° north counts as new and reloads, so the markers must follow the
            // changed list.
            fix(map, 55.7440, 37.5655)
            TestHost.waitFor("the markers to follow the list") { host.shown().any { it.title == "Новая парковка" } }
            // The replaced park's marker is gone and the new one shows, in list order after the
            // user marker.
            assertEquals(listOf(map.getString(R.string.user_location), standIns.data.parkings[0].title, standIns.data.parkings[1].title, "Новая парковка"), host.shown().map { it.title })
            // The user marker is moved, not added again, so markers[0] still holds it.
            assertEquals(LatLng(55.7440, 37.5655), host.markers[0].position)
        } finally {
            // Puts the original park back in place for the other tests.
            standIns.data.parkings[2] = removed
        }
    }

    @Test
    fun bottomNavigationSwitchesScreensAndBackAsksToClose() {
        // Both permissions are granted so that no permission dialog comes between the clicks
        // below.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        TestHost.signIn()
        TestHost.useGateway()
        listOf(ParkListActivity::class.java, MapActivity::class.java, HistoryActivity::class.java, ExtraActivity::class.java, BindingCardListActivity::class.java).forEach { screen ->
            val activity: AppCompatActivity = Robolectric.buildActivity(screen).setup().get()
            val nav = activity.findViewById<BottomNavigationView>(R.id.navBar)
            val checked = nav.selectedItemId
            // Reselecting the current item starts nothing.
            nav.selectedItemId = checked
            assertNull(shadowOf(activity).nextStartedActivity)
            // Goes to history unless already there, in which case extra.
            val other = if (checked == R.id.history_item) R.id.extra_item else R.id.history_item
            nav.selectedItemId = other
            assertEquals(if (other == R.id.history_item) HistoryActivity::class.java.name else ExtraActivity::class.java.name,
                shadowOf(activity).nextStartedActivity.component!!.className)
            // Switching screens finishes the one left behind.
            assertTrue(activity.isFinishing)
            // The saved-card list is left out of the back-button check.
            if (screen == BindingCardListActivity::class.java) return@forEach

            val next: Activity = Robolectric.buildActivity(screen).setup().get()
            next.onBackPressed()
            // Back asks before closing; "no" keeps the screen open, "yes" finishes it.
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.no).performClick()
            assertFalse(next.isFinishing)
            next.onBackPressed()
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.yes).performClick()
            assertTrue(next.isFinishing)
        }
    }

    @Test
    fun refusedLocationExplainsAndOpensTheAppSettingsAndAGrantedOneIsFollowed() {
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // Request code 101 with every permission refused.
        map.onRequestPermissionsResult(101, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(map.getString(R.string.permission_location_denied_explanation), dialog.findViewById<TextView>(R.id.errorDescription).text)
        // Closing the explanation opens this app's settings page, where the permission can be
        // turned on.
        dialog.findViewById<Button>(R.id.closeError).performClick()
        TestHost.idle()
        val settings = shadowOf(map).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.elrinex.parcoin", settings.data.toString())

        // The second request, after the explanation, asks for location alone.
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // The granted result is accepted without a dialog.
        map.onRequestPermissionsResult(101, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Updates restarted on coming back are stopped again on the next pause.
        val screen = Robolectric.buildActivity(ParkListActivity::class.java).setup().pause()
        TestHost.waitFor("the updates stopped") { !screen.get().mRequestingLocationUpdates }
        screen.resume()
        // Resuming turns the updates back on.
        assertTrue(screen.get().mRequestingLocationUpdates)
    }

    @Test
    fun carParkRules() {
        val here = LatLng(55.7420, 37.5655)
        // 0.00013° north, about 14 m, is not a new location, while 0.00016°, about 18 m, is.
        assertFalse(SupportMethods.locationIsNew(here, LatLng(55.74213, 37.5655)))
        assertTrue(SupportMethods.locationIsNew(here, LatLng(55.74216, 37.5655)))
        assertEquals("850 м", SupportMethods.convertDistance(850))
        // 1999 m shows as "1 км": whole kilometres are cut down, not rounded.
        assertEquals("1 км", SupportMethods.convertDistance(1999))
    }
}
