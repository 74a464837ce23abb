/*
 * Lists the fragment's followed categories as one stacked card, using the same row-shaping scheme
 * as the downloads list. bindView gets the item, its position and the live size of
 * parentFragment.arrayFollows. It picks a layer and outline by position, then fills in the image
 * and name. A tap calls goPodcast with the item, and there is no long-press action. The adapter
 * keeps no copy of the list, so the screen reflects changes to arrayFollows only after the
 * fragment notifies it.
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
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.ui.fragments.FollowsFragment

/**
 * Keeps only the fragment; rows and count come from its arrayFollows on each call.
 */
class FollowsAdapter(private val parentFragment: FollowsFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class SubCategoryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Unlike the downloads row, the whole list is not passed, only the position and size
         * needed to choose the shape.
         */
        fun bindView(parentFragment: FollowsFragment, data: PodcastCategoriesResponseModelElement, position: Int, size : Int) {


            // Reset because recycled views keep their old provider; a middle row otherwise
            // inherits the first row's top-rounded outline.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = null

            if (size == 1) {
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View?, outline: Outline?) {
                        // A single row is rounded on all four corners with radius 10.px.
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
                            // Adding the radius to the height pushes both bottom arcs entirely
                            // below the view, so only the top corners show curved.
                            outline?.setRoundRect(0, 0, view!!.width, view.height + 10.px, 10.px.toFloat())
                        }
                    }
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                } else if (position == size - 1) {
                    // The last of several rows shows the bottom-only layer instead of the white
                    // one and hides the divider.
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
                } else {
                    // Middle rows keep the divider and get no outline after the reset above.
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
            }

            // This has no visible effect without an outline, so only lone and first rows are
            // clipped.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true

            // A null image URL is passed to Glide as an empty string, not null.
            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context).load(data.img ?: "").into(itemView.findViewById<RoundedImageView>(R.id.ivItem))
            itemView.findViewById<TextView>(R.id.tvTitle).text = data.name

            itemView.setOnClickListener {
                // Opens the tapped category; the listener is replaced on each bind, so it always
                // refers to the current item.
                parentFragment.goPodcast(data)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The row layout is inflated with attachToRoot false, since RecyclerView adds the view.
        return SubCategoryItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_item_allitems, parent, false))
    }

    override fun getItemCount(): Int {
        // An empty list yields no rows, so the size == 1 and position checks never see zero.
        return parentFragment.arrayFollows.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only SubCategoryItemViewHolder is created above, so this single branch covers every
        // bind.
        when (holder) {
            is SubCategoryItemViewHolder -> {
                holder.bindView(parentFragment, parentFragment.arrayFollows[position], position, parentFragment.arrayFollows.size)
            }
        }
    }

}
