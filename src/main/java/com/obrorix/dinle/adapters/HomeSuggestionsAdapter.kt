/*
 * Builds pages for a horizontal ViewPager of suggested podcasts. Each page has a rounded image and
 * an overlay, both clipped to the same rounded outline, and the overlay and play icon are hidden.
 * Tapping a page opens its ad URL in `presentWeb` when one is set, and otherwise calls `goPlayer`.
 * The inflated view itself serves as the page key, which `isViewFromObject` and `destroyItem`
 * depend on.
 */
package com.obrorix.dinle.adapters

import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.obrorix.dinle.R
import com.obrorix.dinle.extensions.px
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.fragments.HomeFragment

class HomeSuggestionsAdapter(
    private val list: ArrayList<PodcastsResponseModelElement>,
    private val parentFragment: HomeFragment
) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // `instantiateItem` returns the page view as its key, so a plain equality check is enough
        // to match a view to its page.
        return view == `object`
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflating with `attachToRoot` false and calling `addView` later keeps the container's
        // layout params without attaching the view twice.
        val itemView = LayoutInflater.from(parentFragment.context)
            .inflate(R.layout.layout_item_suggestion, container, false) as ViewGroup
        itemView.setOnClickListener { }
        // Both image views get the same 10.px corner radius, so the overlay lines up with the
        // picture beneath it.
        itemView.findViewById<ImageView>(R.id.ivItem).outlineProvider = object : ViewOutlineProvider() {
            //Curved edges
            override fun getOutline(view: View?, outline: Outline?) {
                outline?.setRoundRect(
                    0,
                    0,
                    view!!.width,
                    view.height,
                    10.px.toFloat()
                )
            }
        }
        itemView.findViewById<ImageView>(R.id.ivItem).clipToOutline = true
        itemView.findViewById<ImageView>(R.id.ivItemOverlay).outlineProvider = object : ViewOutlineProvider() {
            //Curved edges
            override fun getOutline(view: View?, outline: Outline?) {
                outline?.setRoundRect(
                    0,
                    0,
                    view!!.width,
                    view.height,
                    10.px.toFloat()
                )
            }
        }
        itemView.findViewById<ImageView>(R.id.ivItemOverlay).clipToOutline = true
        Glide.with(itemView.findViewById<ImageView>(R.id.ivItem).context)
            .load(list[position].post_image ?: "")
            .into(itemView.findViewById<ImageView>(R.id.ivItem))
        itemView.findViewById<TextView>(R.id.tvTitle).text = list[position].title
        itemView.findViewById<TextView>(R.id.tvDesc).text = list[position].excerpt
        itemView.findViewById<ImageView>(R.id.ivItemOverlay).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        itemView.setOnClickListener {
            // The elvis operator binds tighter than `!=`, so a null or empty `ReklamUrl` both
            // count as no link and fall through to the player.
            if (list[position].ReklamUrl ?: "" != "") {
                //Reklam linki var
                parentFragment.presentWeb(list[position].ReklamUrl ?: "")
            } else {
                // `position` is captured by the click lambda, so the page always acts on the item
                // it was built for.
                parentFragment.goPlayer(list[position], list, App.selectedPodcast != list[position])
            }
        }
        // The pager expects the view to be added to the container before it is returned.
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // This works because the key object is the page view returned from `instantiateItem`.
        container.removeView(`object` as View)
    }

    override fun getPageWidth(position: Int): Float {
        // Each page takes 80% of the pager's width, so part of the next page shows beside the
        // current one.
        return 0.8f;
    }

}
