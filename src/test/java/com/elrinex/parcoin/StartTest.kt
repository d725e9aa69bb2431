package com.elrinex.parcoin

import android.content.Intent
import com.elrinex.parcoin.activities.LoginActivity
import com.elrinex.parcoin.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: the stand-ins on loopback, then SplashActivity launched as the launcher
 * would, and the screen that it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startReachesLoginScreen() {
        val standIns = TestHost.standIns
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        // The intent the splash started is reused, so LoginActivity gets whatever extras the
        // splash put in it.
        val screen = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        println("Screen reached: ${screen.javaClass.simpleName}")
        println("Visible texts: ${TestHost.visibleTexts(screen.window.decorView)}")
        println("Parcoin API stand-in: ${standIns.api.url}; Sber gateway stand-in: ${standIns.gateway.url}")
        assertEquals(LoginActivity::class.java.name, next.component?.className)
    }
}
