/*
 * Changes tab icons as the selection moves. The tab whose position equals tabCount gets the
 * new-card icon and every other tab gets a dot, each in a selected or unselected form.
 */
package com.elrinex.parcoin.listeners

import com.elrinex.parcoin.R
import com.google.android.material.tabs.TabLayout

/**
 * tabCount is a var, so it can change after construction. Positions start at zero, so a tabCount
 * of 3 marks the fourth tab.
 */
class CustomTabLayoutSelectedListener(var tabCount: Int) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        if (tab.position == tabCount) {
            tab.setIcon(R.drawable.tab_selected_new_card)
        } else {
            tab.setIcon(R.drawable.tab_selected_dot)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        if (tab.position == tabCount) {
            tab.setIcon(R.drawable.tab_unselected_new_card)
        } else {
            tab.setIcon(R.drawable.tab_unselected_dot)
        }
    }

    /**
     * A reselected tab keeps its selected icon, so nothing needs to happen here.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
