/*
 * Feeds a RecyclerView with one of four paged lists, chosen by pageType: podcast categories,
 * sub-categories, most-listened podcasts or all podcasters. The data is read at call time from
 * shared lists on App, or from parentFragment.arraySubCategories for sub-categories. While
 * parentFragment.isLastPage is false, getItemCount and getItemViewType add one loading row after
 * the data, and onCreateViewHolder gives that row its own layout. onBindViewHolder picks the bind
 * call from the holder class, passing the position and the data size so each card can shape its
 * corners and divider. Because nothing is cached, the fragment must notify the adapter after it
 * changes these lists or isLastPage.
 */
package com.obrorix.dinle.adapters

import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.obrorix.dinle.R
import com.obrorix.dinle.enums.PageTypes
import com.obrorix.dinle.enums.PageViewTypes
import com.obrorix.dinle.extensions.px
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.fragments.AllItemsFragment

/**
 * parentFragment supplies isLastPage, the sub-category list and the navigation callbacks that taps
 * trigger; pageType is fixed for the adapter's life and picks the list that every count, view type
 * and bind reads.
 */
class AllItemsAdapter(private val parentFragment: AllItemsFragment, private val pageType: PageTypes) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every data view type shares layout_item_allitems, so the holders differ only in how they
     * fill it. An unmatched view type also yields a CategoryItemViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // create a new view
        val listItem = if (viewType == PageViewTypes.Loading.value) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_paging_loading, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.layout_item_allitems, parent, false)
        }

        // returns the view holder
        return when (viewType) {
            PageViewTypes.Categories.value -> CategoryItemViewHolder(listItem)
            PageViewTypes.SubCategories.value -> SubCategoryItemViewHolder(listItem)
            PageViewTypes.MostListened.value -> MostListenedItemViewHolder(listItem)
            PageViewTypes.AllPodcasters.value -> AllPodcastersItemViewHolder(listItem)
            PageViewTypes.Loading.value -> LoadingItemViewHolder(listItem)

            else -> CategoryItemViewHolder(listItem)
        }
    }

    /**
     * The extra slot is the loading row, shown only while more pages may come. Example: 20
     * categories with isLastPage false gives 21, with positions 0 to 19 as data and 20 as loading;
     * once isLastPage turns true it gives 20. A pageType outside the four handled here gives 0, an
     * empty list.
     */
    override fun getItemCount(): Int {
        return if (pageType == PageTypes.Categories) {
            if (parentFragment.isLastPage) App.podcastCategoriesResult.size
            else App.podcastCategoriesResult.size + 1
        } else if (pageType == PageTypes.SubCategories) {
            // Sub-categories are held on the fragment instead of App, so this branch depends on
            // the fragment's current array.
            if (parentFragment.isLastPage) parentFragment.arraySubCategories.size
            else parentFragment.arraySubCategories.size + 1
        } else if (pageType == PageTypes.MostListened) {
            if (parentFragment.isLastPage) App.podcastMostListenedResult.size
            else App.podcastMostListenedResult.size + 1
        } else if (pageType == PageTypes.AllPodcasters) {
            if (parentFragment.isLastPage) App.podcastAllPodcastersResult.size
            else App.podcastAllPodcastersResult.size + 1
        } else {
            0
        }
    }

    /**
     * This must agree with getItemCount: only the single position equal to the list size becomes
     * Loading, and only when that slot was counted. If the two disagreed, onBindViewHolder would
     * index past the end of the list. Example: 20 items, not last page, so position 20 is Loading
     * and positions 0 to 19 take the page's own type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (pageType == PageTypes.Categories) {
            if (!parentFragment.isLastPage && position == App.podcastCategoriesResult.size)
                PageViewTypes.Loading.value
            else
                PageViewTypes.Categories.value
        } else if (pageType == PageTypes.SubCategories) {
            if (!parentFragment.isLastPage && position == parentFragment.arraySubCategories.size)
                PageViewTypes.Loading.value
            else
                PageViewTypes.SubCategories.value
        } else if (pageType == PageTypes.MostListened) {
            if (!parentFragment.isLastPage && position == App.podcastMostListenedResult.size)
                PageViewTypes.Loading.value
            else
                PageViewTypes.MostListened.value
        } else if (pageType == PageTypes.AllPodcasters) {
            if (!parentFragment.isLastPage && position == App.podcastAllPodcastersResult.size)
                PageViewTypes.Loading.value
            else
                PageViewTypes.AllPodcasters.value
        } else {
            0
        }
    }

    /**
     * The holder class was fixed by getItemViewType, so each branch indexes only the list that
     * matches pageType. The size passed excludes the loading row, so the last data item gets
     * last-row styling even while a loading row follows it. Example: 20 items, so position 19
     * equals size - 1.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            // set the data in items
            is CategoryItemViewHolder -> {
                holder.bindView(
                    parentFragment,
                    App.podcastCategoriesResult[position],
                    position,
                    App.podcastCategoriesResult.size
                )
            }

            is SubCategoryItemViewHolder -> {
                holder.bindView(
                    parentFragment,
                    parentFragment.arraySubCategories[position],
                    position,
                    parentFragment.arraySubCategories.size
                )
            }

            is MostListenedItemViewHolder -> {
                // Only this holder also receives the whole list, which its tap handler forwards to
                // the player.
                holder.bindView(
                    parentFragment,
                    App.podcastMostListenedResult[position],
                    App.podcastMostListenedResult,
                    position,
                    App.podcastMostListenedResult.size
                )
            }

            is AllPodcastersItemViewHolder -> {
                holder.bindView(
                    parentFragment,
                    App.podcastAllPodcastersResult[position],
                    position,
                    App.podcastAllPodcastersResult.size
                )
            }

            is LoadingItemViewHolder -> {
                // The loading row carries no data and so needs no position.
                holder.bindView()
            }
        }
    }

    /**
     * Shapes its card from position and size: a single item is fully rounded, the first item is
     * rounded on top with a divider, the last shows only layoutOnlyBottomContent, and middle items
     * are plain with a divider.
     */
    class CategoryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(
            parentFragment: AllItemsFragment,
            data: PodcastCategoriesResponseModelElement,
            position: Int,
            size: Int
        ) {

            // Views are recycled, so clearing the provider first keeps a rounded outline set for
            // an earlier position from sticking to a middle or last row.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = null

            // A one-item list has no neighbours, so the card is rounded on all four corners and
            // drops both the divider and the bottom-only part.
            if (size == 1) {
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                    object: ViewOutlineProvider() {
                        override fun getOutline(view: View?, outline: Outline?) {
                            // The outline is taken from the view's current width and height each
                            // time it is requested, so it follows size changes; view is assumed
                            // non-null here.
                            outline?.setRoundRect(0,0, view!!.width, view.height, 10.px.toFloat())
                        }
                    }

                itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
            } else {
                // The first of several rows rounds only its top, as the inner comment explains,
                // and keeps a divider below it to separate it from the next row.
                if (position == 0) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                        object: ViewOutlineProvider() {
                            override fun getOutline(view: View?, outline: Outline?) {
                                // The rectangle extends 10.px below the view, the same amount
                                // as the radius, so the bottom rounded corners fall outside the
                                // view. Only the top corners show. Example: a view 60 high gets a
                                // rect 60 + 10.px high.
                                outline?.setRoundRect(0,0, view!!.width, view.height+10.px, 10.px.toFloat())
                            }
                        }

                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                } else if (position == size-1) {
                    // The last row swaps the white body for the bottom-only layout and has no
                    // divider beneath it; its outline provider stays null from the reset above.
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.GONE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
                } else {
                    // Middle rows keep the null provider from the reset, so no rounded outline is
                    // set, and they show a divider to the row below.
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
            }

            // Set after every branch so that whichever rounded outline was chosen actually clips
            // the white content.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true

            // A null img is passed to Glide as an empty string rather than as null.
            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context)
                .load(data.img ?: "")
                .into(itemView.findViewById<RoundedImageView>(R.id.ivItem))

            itemView.findViewById<TextView>(R.id.tvTitle).text = data.name

            itemView.setOnClickListener {
                // A category tap opens the sub-category page for this category's id.
                parentFragment.goAllItems(PageTypes.SubCategories, data.id)
            }
        }
    }

    /**
     * Applies the same corner, divider and bottom-only rules as the category holder; only the tap
     * action differs.
     */
    class SubCategoryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(
            parentFragment: AllItemsFragment,
            data: PodcastCategoriesResponseModelElement,
            position: Int,
            size: Int
        ) {

            // Clears any outline left from this view's earlier position before the new shape is
            // chosen.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = null

            if (size == 1) {
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                    object: ViewOutlineProvider() {
                        override fun getOutline(view: View?, outline: Outline?) {
                            outline?.setRoundRect(0,0, view!!.width, view.height, 10.px.toFloat())
                        }
                    }

                itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
            } else {
                if (position == 0) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                        object: ViewOutlineProvider() {
                            override fun getOutline(view: View?, outline: Outline?) {
                                // Uses the same top-only trick as the category holder's first row:
                                // the rect reaches 10.px below the view.
                                outline?.setRoundRect(0,0, view!!.width, view.height+10.px, 10.px.toFloat())
                            }
                        }
                    
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                } else if (position == size-1) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.GONE
                    
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
                } else {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
            }

            // Applied after the branches so the chosen outline clips the card.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true

            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context)
                .load(data.img ?: "")
                .into(itemView.findViewById<RoundedImageView>(R.id.ivItem))

            itemView.findViewById<TextView>(R.id.tvTitle).text = data.name

            itemView.setOnClickListener {
                // A sub-category tap goes straight to the podcast screen with this element.
                parentFragment.goPodcast(data)
            }
        }
    }

    /**
     * Binds podcast episodes rather than categories, so it reads post_image and title instead of
     * img and name, and it receives the whole most-listened list for playback.
     */
    class MostListenedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(
            parentFragment: AllItemsFragment,
            data: PodcastsResponseModelElement,
            list: ArrayList<PodcastsResponseModelElement>,
            position: Int,
            size: Int
        ) {

            // Clears an outline that may remain from a recycled row.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = null

            if (size == 1) {
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                    object: ViewOutlineProvider() {
                        override fun getOutline(view: View?, outline: Outline?) {
                            outline?.setRoundRect(0,0, view!!.width, view.height, 10.px.toFloat())
                        }
                    }

                itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
            } else {
                if (position == 0) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                        object: ViewOutlineProvider() {
                            override fun getOutline(view: View?, outline: Outline?) {
                                // Same top-only rounding as the first category row: the 10.px
                                // overhang hides the bottom corners.
                                outline?.setRoundRect(0,0, view!!.width, view.height+10.px, 10.px.toFloat())
                            }
                        }

                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                } else if (position == size-1) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.GONE
                    
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
                } else {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
            }

            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true

            // A null post_image is passed as an empty string.
            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context)
                .load(data.post_image ?: "")
                .into(itemView.findViewById<RoundedImageView>(R.id.ivItem))

            itemView.findViewById<TextView>(R.id.tvTitle).text = data.title

            itemView.setOnClickListener {
                // The third argument is true when the tapped item differs from
                // App.selectedPodcast, compared with == (equals). Example: tapping the podcast
                // already selected passes false, and any other row passes true.
                parentFragment.goPlayer(data, list, !(App.selectedPodcast == data))
            }
        }
    }

    /**
     * Uses the same element type and the same shaping as the category holder, but a tap opens the
     * podcast, as in the sub-category holder.
     */
    class AllPodcastersItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(
            parentFragment: AllItemsFragment,
            data: PodcastCategoriesResponseModelElement,
            position: Int,
            size: Int
        ) {

            // Resets the outline so a recycled view does not keep a previous row's shape.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = null

            if (size == 1) {
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                    object: ViewOutlineProvider() {
                        override fun getOutline(view: View?, outline: Outline?) {
                            outline?.setRoundRect(0,0, view!!.width, view.height, 10.px.toFloat())
                        }
                    }

                itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
            } else {
                if (position == 0) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                        object: ViewOutlineProvider() {
                            override fun getOutline(view: View?, outline: Outline?) {
                                // Same top-only rounding as the first category row.
                                outline?.setRoundRect(0,0, view!!.width, view.height+10.px, 10.px.toFloat())
                            }
                        }
                    
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                } else if (position == size-1) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.GONE
                    
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
                } else {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE

                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
            }

            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true

            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context)
                .load(data.img ?: "")
                .into(itemView.findViewById<RoundedImageView>(R.id.ivItem))

            itemView.findViewById<TextView>(R.id.tvTitle).text = data.name

            itemView.setOnClickListener {
                // The tapped element is passed on as it stands to the fragment's podcast screen.
                parentFragment.goPodcast(data)
            }
        }
    }

    /**
     * Holds the paging spinner row that appears after the data while isLastPage is false.
     */
    class LoadingItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView() {
            // Set on every bind, so a recycled loading row always shows an indeterminate spinner.
            itemView.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
        }
    }
}
