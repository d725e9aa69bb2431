/*
 * Handles taps on the bottom navigation bar by switching between four activities: map, park list,
 * history and extra. For each known item that is not already checked, it starts the matching
 * activity and finishes the current one. This needs ctx to be an Activity, since it is cast to
 * call finish. Known ids return true, which lets the bar mark the tapped item as selected. Unknown
 * ids return false and leave the selection as it was.
 */
package com.elrinex.parcoin.listeners

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.elrinex.parcoin.R
import com.elrinex.parcoin.activities.ExtraActivity
import com.elrinex.parcoin.activities.HistoryActivity
import com.elrinex.parcoin.activities.MapActivity
import com.elrinex.parcoin.activities.ParkListActivity
import com.google.android.material.navigation.NavigationBarView

class CustomNavigationItemSelectedListener(private val ctx: Context): NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.map_item -> {
                // Tapping the item that is already checked does nothing, so the current screen is
                // not restarted.
                if (!item.isChecked) {
                    val intent = Intent(ctx, MapActivity::class.java)
                    ContextCompat.startActivity(ctx, intent, null)
                    (ctx as Activity).finish()
                }
            }
            R.id.list_item -> {
                if (!item.isChecked) {
                    val intent = Intent(ctx, ParkListActivity::class.java)
                    ContextCompat.startActivity(ctx, intent, null)
                    (ctx as Activity).finish()
                }
            }
            R.id.history_item -> {
                if (!item.isChecked) {
                    val intent = Intent(ctx, HistoryActivity::class.java)
                    ContextCompat.startActivity(ctx, intent, null)
                    (ctx as Activity).finish()
                }
            }
            R.id.extra_item -> {
                if (!item.isChecked) {
                    val intent = Intent(ctx, ExtraActivity::class.java)
                    ContextCompat.startActivity(ctx, intent, null)
                    (ctx as Activity).finish()
                }
            }
            else -> return false
        }
        // Reached for all four known ids, whether or not a new screen was opened.
        return true
    }

}
