/*
 * Builds a two-page pager for the mini player: page 0 is an empty layout and page 1 is the player
 * bar, which is inflated fresh each time the pager creates it. Page 1 reads the shared App state
 * (isRadioInitialized, selectedPodcast, isRadioPlaying) only at inflation time. The activity's
 * isCheckedProgrammatically flag lets the adapter set the play/pause toggle from code without
 * calling App.playPausePlayer. Taps on the toggle or on the bar are passed on to App and to
 * MainActivity.
 */
package com.obrorix.dinle.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.obrorix.dinle.R
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.activities.MainActivity

class MiniPlayerAdapter(private val parentActivity: MainActivity) : PagerAdapter() {

    override fun getCount(): Int {
        return 2
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as the key, so each view matches only the
        // key it was returned as.
        return view == `object`
    }

    override fun getPageWidth(position: Int): Float {
        return 1f
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(parentActivity)

        if(position == 0) {
            val emptyLayout =
                inflater.inflate(R.layout.layout_item_player_empty, container, false) as ViewGroup
            container.addView(emptyLayout)
            return emptyLayout
        }
        else {
            val layout = inflater.inflate(R.layout.layout_item_player, container, false) as ViewGroup

            // When the radio is not initialized, the player content is hidden, which leaves page 1
            // visually blank.
            if((parentActivity.application as App).isRadioInitialized) {
                layout.findViewById<ConstraintLayout>(R.id.layoutPlayer).visibility = View.VISIBLE
                Glide.with(parentActivity).load(
                    App.selectedPodcast.post_image ?: ""
                ).apply(
                    RequestOptions().transform(RoundedCorners(11))
                ).into(layout.findViewById<ImageView>(R.id.ivPlayerImage))
                layout.findViewById<TextView>(R.id.tvNowPlaying).text =
                    App.selectedPodcast.title
            } else {
                layout.findViewById<ConstraintLayout>(R.id.layoutPlayer).visibility = View.GONE
            }

            // The toggle is synced to App.isRadioPlaying only when the two differ, with the flag
            // raised around the assignment and lowered after it.
            if(layout.findViewById<ToggleButton>(R.id.btnPlayPause).isChecked != App.isRadioPlaying) {
                parentActivity.isCheckedProgrammatically = true
                layout.findViewById<ToggleButton>(R.id.btnPlayPause).isChecked =
                    App.isRadioPlaying
                parentActivity.isCheckedProgrammatically = false
            }

            // A user change sends the new checked state to App.playPausePlayer. A change made
            // while the flag is true is swallowed and also clears the flag, so only that one
            // change is skipped.
            layout.findViewById<ToggleButton>(R.id.btnPlayPause).setOnCheckedChangeListener { _, _ ->
                if (!parentActivity.isCheckedProgrammatically)
                    (parentActivity.application as App).playPausePlayer(layout.findViewById<ToggleButton>(R.id.btnPlayPause).isChecked)
                else
                    parentActivity.isCheckedProgrammatically = false
            }
            layout.findViewById<ConstraintLayout>(R.id.layoutPlayer).setOnClickListener {
                parentActivity.playerTapped()
            }
            container.addView(layout)
            return layout
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the page view that instantiateItem added, so it can be removed directly.
        container.removeView(`object` as View)
    }
}
