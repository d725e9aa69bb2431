/*
 * Feeds a ViewPager2 from a fixed list of fragment instances, returning the stored instance for
 * each position instead of building a new one. When the pager asks again for a fragment that is
 * still attached, createFragment first removes it through the fragment manager, then hands the
 * same object back.
 */
package com.elrinex.parcoin.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.elrinex.parcoin.fragments.CustomFragment

import java.util.ArrayList

class CardsStateAdapter(
    private val fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val fragments: ArrayList<CustomFragment>
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): Fragment {
        val frag = fragments[position]
        // A fragment instance cannot be added twice, so an attached one is detached before the
        // pager adds it again.
        return when (frag.isAdded) {
            false -> fragments[position]
            true -> {
                fragmentManager
                    .beginTransaction()
                    .remove(frag)
                    .commit()
                // This runs after the removal is committed and pops the back stack at once, before
                // returning.
                fragmentManager.popBackStackImmediate()
                fragments[position]
            }
        }
    }
}
