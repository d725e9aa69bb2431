/*
 * Shows onboarding pages in a RecyclerView, each with a description text and an image; the item's
 * title is not displayed. setItems must run before the RecyclerView asks for the count or binds a
 * row.
 */
package com.elrinex.parcoin.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elrinex.parcoin.R

class OnBoardingAdapter : RecyclerView.Adapter<OnBoardingAdapter.OnBoardingViewHolder>() {

    /**
     * This is lateinit, so getItemCount throws UninitializedPropertyAccessException if setItems
     * has not been called yet.
     */
    private lateinit var items: List<OnBoardingItem>

    fun setItems(items: List<OnBoardingItem>) {
        this.items = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnBoardingViewHolder {
        return OnBoardingViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_container_onboarding, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: OnBoardingViewHolder, position: Int) {
        holder.setData(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class OnBoardingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var description: TextView?
        var image: ImageView?

        init {
            // These lookups are done once per holder, so binding does not search the view tree
            // again.
            description = itemView.findViewById(R.id.onboarding_description)
            image = itemView.findViewById(R.id.onboarding_image)
        }

        fun setData(onBoardingItem: OnBoardingItem) {
            // The !! throws if item_container_onboarding lacks either id.
            description!!.text = onBoardingItem.description
            image!!.setImageResource(onBoardingItem.image)
        }
    }
}
