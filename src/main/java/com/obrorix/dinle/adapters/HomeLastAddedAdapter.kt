/*
 * Binds the "last added" podcast list into RecyclerView rows that together look like one card:
 * each row picks a rounded, top-rounded or plain clip and a divider from its position and the list
 * size, while the last row shows a separate bottom section. Each row also loads the image with
 * Glide, shows the title, a relative age parsed from `modified`, and the duration. Tapping a row
 * calls `HomeFragment.goPlayer` with the item, the whole list, and whether it differs from
 * `App.selectedPodcast`.
 */
package com.obrorix.dinle.adapters

import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obrorix.dinle.R
import com.obrorix.dinle.extensions.px
import com.obrorix.dinle.extensions.getTimeAgo
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.fragments.HomeFragment
import kotlinx.android.synthetic.main.layout_item_lastadded.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeLastAddedAdapter(
    private val parentFragment: HomeFragment,
    private val data: ArrayList<PodcastsResponseModelElement>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every row uses the same layout, so `viewType` is ignored.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(
            parent.context
        )
        val view: View =
            inflater.inflate(R.layout.layout_item_lastadded, parent, false)
        return LastAddedItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LastAddedItemViewHolder -> {
                // The list size is passed so the holder can tell the single, first, last and
                // middle rows apart.
                holder.bindView(parentFragment, data[position], data, position, data.size)
            }
        }
    }

    class LastAddedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(
            parentFragment: HomeFragment,
            data: PodcastsResponseModelElement,
            list: java.util.ArrayList<PodcastsResponseModelElement>,
            position: Int,
            size: Int
        ) {
            // Holders are recycled, so a rounded outline set for an earlier position must be
            // cleared first; middle rows rely on this null provider to stay unrounded.
            itemView.layoutWhiteContent.outlineProvider = null
            // The size check comes before the position checks, so a one-item list gets all four
            // corners rounded rather than the first-row shape.
            if (size == 1) {
                //Tek eleman var
                itemView.layoutWhiteContent.outlineProvider = object : ViewOutlineProvider() {
                    //Curved edges
                    override fun getOutline(view: View?, outline: Outline?) {
                        outline?.setRoundRect(
                            0,
                            0, view!!.width,
                            view.height,
                            10.px.toFloat()
                        )
                    }
                }
                itemView.layoutOnlyBottomContent.visibility = View.GONE
                itemView.layoutWhiteContent.visibility = View.VISIBLE
                itemView.layoutDivider.visibility = View.GONE
            } else if (position == 0) {
                //Ilk eleman
                itemView.layoutOnlyBottomContent.visibility = View.GONE
                itemView.layoutWhiteContent.visibility = View.VISIBLE
                itemView.layoutWhiteContent.outlineProvider = object : ViewOutlineProvider() {
                    //Curved edges
                    override fun getOutline(view: View?, outline: Outline?) {
                        // The rectangle reaches 10.px below the view's bottom, so with clipping
                        // on, only the top corners are visibly rounded: for a 200 px tall view the
                        // outline ends at 200 + 10.px, which is outside the view.
                        outline?.setRoundRect(
                            0,
                            0, view!!.width,
                            view.height + 10.px,
                            10.px.toFloat()
                        )
                    }
                }
                itemView.layoutDivider.visibility = View.VISIBLE
            } else if (position == size - 1) {
                //Son eleman
                itemView.layoutOnlyBottomContent.visibility = View.VISIBLE
                itemView.layoutWhiteContent.visibility = View.GONE
                itemView.layoutDivider.visibility = View.GONE
            } else {
                //Diger
                itemView.layoutOnlyBottomContent.visibility = View.GONE
                itemView.layoutWhiteContent.visibility = View.VISIBLE
                itemView.layoutDivider.visibility = View.VISIBLE
            }
            // Without clipping to the outline, the outline providers set above would not round the
            // visible content.
            itemView.layoutWhiteContent.clipToOutline = true
            Glide.with(itemView.ivItem.context).load(data.post_image ?: "")
                .into(itemView.ivItem)

            itemView.tvTitle.text = data.title
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            // If `modified` is null, the current time is formatted and parsed back, so the row
            // shows an age of about zero.
            val date: Date = format.parse(data.modified ?: format.format(Date()))
            val timeAgo = date.getTimeAgo().toString()
            itemView.tvDate.text = timeAgo
            itemView.tvDuration.text = data.mediaTime ?: "00:00"
            itemView.setOnClickListener {
                // The third argument is true only when the tapped item is not equal to
                // `App.selectedPodcast`.
                parentFragment.goPlayer(data, list, App.selectedPodcast != data)
            }
        }
    }

}
