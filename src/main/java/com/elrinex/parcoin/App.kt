package com.elrinex.parcoin

import android.app.Application
import com.elrinex.parcoin.utils.Prefs

class App : Application() {
    companion object {
        /** The app's own resources, for code that has no Context, such as the reply handlers. */
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Runs before any activity is created, so every screen can read Prefs.
        Prefs.init(applicationContext)
    }
}
