package com.elrinex.parcoin

import android.app.Application
import com.elrinex.parcoin.utils.Prefs

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so every screen can read Prefs.
        Prefs.init(applicationContext)
    }
}
