/*
 * Shows the fragment's downloaded episodes as one stacked card in a RecyclerView, shaping each row
 * by its place in the list. onBindViewHolder passes each row its item, the whole list and the list
 * size, all read live from parentFragment.downloadedList. bindView then picks which of three
 * layers to show and which outline to clip to. It also fills in the image, title, relative
 * modified time and duration, and sends taps and long presses back to the fragment. The fragment
 * owns the list and the adapter keeps no copy, so the fragment must notify the adapter after
 * changing it.
 */
package com.obrorix.dinle.adapters

import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.obrorix.dinle.R
import com.obrorix.dinle.extensions.px
import com.obrorix.dinle.extensions.getTimeAgo
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.fragments.DownloadsFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds only the fragment reference; the item count and row data are fetched through it on every
 * call.
 */
class DownloadsAdapter(private val parentFragment: DownloadsFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class DownloadedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * position and size decide the row's shape (lone row, first, last or middle); list is
         * handed on unchanged to goPlayer.
         */
        fun bindView(parentFragment : DownloadsFragment, data: PodcastsResponseModelElement, list: ArrayList<PodcastsResponseModelElement>, position: Int, size : Int) {

            // Cleared first because a recycled view keeps the provider of the row it showed
            // before. Only the lone and first cases set a new one, so middle rows end up with no
            // outline.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = null

            if (size == 1) {
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View?, outline: Outline?) {
                        // All four corners are rounded with radius 10.px; view!! relies on the
                        // framework passing the view it is outlining.
                        outline?.setRoundRect(0, 0, view!!.width, view.height, 10.px.toFloat())
                    }
                }
                itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
            } else {
                if (position == 0) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                    // Outline extends below the view so only the top corners appear rounded
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View?, outline: Outline?) {
                            // The extra depth equals the radius, so the bottom corner arcs run
                            // from height to height + 10.px, wholly below the visible area,
                            // leaving a straight bottom edge.
                            outline?.setRoundRect(0, 0, view!!.width, view.height + 10.px, 10.px.toFloat())
                        }
                    }
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                } else if (position == size - 1) {
                    // The last row of a multi-row list swaps the white layer for the bottom-only
                    // layer and drops the divider.
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
                } else {
                    // Middle rows show the white layer and divider with no outline, so they have
                    // square corners.
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
            }

            // Set on every bind, but clipping only has an effect while an outline provider is set,
            // which is the lone-row and first-row cases.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true

            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context).load(data.post_image ?: "").into(itemView.findViewById<RoundedImageView>(R.id.ivItem))
            itemView.findViewById<TextView>(R.id.tvTitle).text = data.title

            // A new formatter is built on each bind; the pattern has no zone, so the text is read
            // in the device's default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            // When modified is null, the current time is formatted and parsed back, which gives
            // now truncated to whole seconds, so the age shown is about zero. A modified value
            // that does not begin in this pattern makes parse throw.
            val date = sdf.parse(data.modified ?: sdf.format(Date()))
            itemView.findViewById<TextView>(R.id.tvDate).text = date.getTimeAgo()
            itemView.findViewById<TextView>(R.id.tvDuration).text = data.mediaTime ?: "00:00"

            itemView.setOnClickListener {
                // The third argument is true only when the tapped item is not equal to
                // App.selectedPodcast.
                parentFragment.goPlayer(data, list,  App.selectedPodcast != data)
            }
            itemView.setOnLongClickListener {
                parentFragment.showAlertDialog(data)
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return DownloadedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_item_lastadded, parent, false))
    }

    override fun getItemCount(): Int {
        // An empty list gives zero rows, so bindView never runs with size 0.
        return parentFragment.downloadedList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only one holder type is ever created; any other holder would be left unbound.
        when (holder) {
            is DownloadedItemViewHolder -> {
                holder.bindView(parentFragment, parentFragment.downloadedList[position], parentFragment.downloadedList, position, parentFragment.downloadedList.size)
            }
        }
    }

}
