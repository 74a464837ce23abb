/*
 * Shows search results as podcast rows that look like one stacked card, reading from the list
 * SearchFragment passes in. onCreateViewHolder always inflates the same row layout.
 * onBindViewHolder gives each row its element, the whole list, its position and the list size. The
 * row picks its card shape from position and size, then fills in the image, title, relative date
 * and duration. Tapping a row calls the fragment's goPlayer with the full list.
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
import com.obrorix.dinle.ui.fragments.SearchFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * data is read by index on each bind, so it must not shrink without notifying the adapter, or
 * data[position] goes past the end.
 */
class SearchAdapter(private val parentFragment : SearchFragment, private val data: ArrayList<PodcastsResponseModelElement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is ignored because there is only one kind of row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_lastadded, parent, false)
        return LastAddedItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is LastAddedItemViewHolder){
            // size lets the row tell first, middle and last apart, and the whole list is passed on
            // so the player gets the full result set.
            holder.bindView(parentFragment,data[position],data,position,data.size)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class LastAddedItemViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(parentFragment : SearchFragment, data: PodcastsResponseModelElement,list:ArrayList<PodcastsResponseModelElement>,position:Int,size:Int) {
            // Cleared first because a recycled row keeps the provider from its last position, and
            // middle rows rely on having no outline.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = null

            // A single result is a full card with all four corners rounded at radius 10.px and no
            // divider.
            if(size == 1){
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = object: ViewOutlineProvider() {
                    override fun getOutline(view: View?, outline: Outline?) {
                        outline?.setRoundRect(0,0,view!!.width, view.height, 10.px.toFloat())
                    }
                }
                itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
            }
            else{
                // For size 3, position 0 gets the top-rounded card with a divider, 1 the plain
                // card with a divider, and 2 the bottom-only layout with the white content hidden.
                if(position == 0){
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                    // Outline extends below the view so only the top corners are rounded
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = object: ViewOutlineProvider() {
                        override fun getOutline(view: View?, outline: Outline?) {
                            outline?.setRoundRect(0,0,view!!.width, view.height + 10.px, 10.px.toFloat())
                        }
                    }
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
                else if(position == size-1){
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
                }
                else{
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
            }
            // Clipping follows whichever provider was chosen; with a null provider there is no
            // outline to clip to, so the corners stay square.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true

            // A null image URL is passed to Glide as an empty string, not null.
            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context).load(data.post_image?:"").into(itemView.findViewById<RoundedImageView>(R.id.ivItem))
            itemView.findViewById<TextView>(R.id.tvTitle).text = data.title
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            // A null modified falls back to the current time, so the row shows the age of now;
            // text that does not match the pattern makes parse throw a ParseException.
            val date = data.modified?.let { dateFormatter.parse(it) } ?: Date()
            itemView.findViewById<TextView>(R.id.tvDate).text = date.getTimeAgo()
            itemView.findViewById<TextView>(R.id.tvDuration).text = data.mediaTime?:"00:00"
            itemView.setOnClickListener {
                // The third argument is true only when this element is not equal to
                // App.selectedPodcast.
                parentFragment.goPlayer(data,list,App.selectedPodcast != data)
            }
        }
    }
}
