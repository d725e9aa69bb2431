package com.elrinex.parcoin

import android.app.Activity
import android.content.Intent
import com.elrinex.parcoin.activities.AuthActivity
import com.elrinex.parcoin.activities.BindingCardListActivity
import com.elrinex.parcoin.activities.ExtraActivity
import com.elrinex.parcoin.activities.FullScreenBarcodeActivity
import com.elrinex.parcoin.activities.HistoryActivity
import com.elrinex.parcoin.activities.LoginActivity
import com.elrinex.parcoin.activities.MapActivity
import com.elrinex.parcoin.activities.ParkActivity
import com.elrinex.parcoin.activities.ParkListActivity
import com.elrinex.parcoin.activities.SplashActivity
import com.elrinex.parcoin.activities.WebViewActivity
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Each of the eleven screens opens from the intent that its callers build.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun everyScreenOpens() {
        val standIns = TestHost.standIns
        TestHost.signIn()
        // Payment screens read the gateway's user name, password and url from Prefs.
        TestHost.useGateway()
        // The JSON shape that ParkAdapter puts in the parkData extra, here with a null phone and
        // schedule.
        val park = """{"id":1,"title":"T","address":"A","phone":null,"schedule":null,"lat":55.7,"lon":37.6,"distance":10,"carrier":"bar"}"""
        listOf<Pair<Class<out Activity>, Intent>>(
            SplashActivity::class.java to Intent(Intent.ACTION_MAIN),
            LoginActivity::class.java to Intent(),
            AuthActivity::class.java to Intent().putExtra("codeExpires", System.currentTimeMillis() / 1000 + 60),
            ParkListActivity::class.java to Intent(),
            ParkActivity::class.java to Intent().putExtra("parkData", park),
            MapActivity::class.java to Intent(),
            HistoryActivity::class.java to Intent(),
            ExtraActivity::class.java to Intent(),
            BindingCardListActivity::class.java to Intent(),
            WebViewActivity::class.java to Intent().putExtra("URL", standIns.api.url + "return?orderId=1"),
            FullScreenBarcodeActivity::class.java to Intent().putExtra("barcode", "100200300").putExtra("carrier", "bar"),
        ).forEach { (screen, intent) ->
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            // SplashActivity is not held to this check; any other screen that finished itself
            // fails the test, and the message names it.
            if (screen != SplashActivity::class.java) assertFalse(screen.simpleName, activity.isFinishing)
        }
    }
}
