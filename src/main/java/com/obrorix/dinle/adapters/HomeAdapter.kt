/*
 * Builds the home screen as a vertical list of sections, one per entry in App.menuList, where each
 * entry's integer is used directly as the RecyclerView view type. onCreateViewHolder matches that
 * integer against HomeItems values to inflate a section layout, and onBindViewHolder dispatches on
 * the holder's class to its bindView. Each bindView reads its data from a shared result list on
 * App and sends clicks back to the HomeFragment. Sections that host an inner pager or list create
 * that inner adapter only while none is set on the view, so a rebound, recycled holder keeps the
 * inner list it already built.
 */
package com.obrorix.dinle.adapters

import android.content.Intent
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.obrorix.dinle.R
import com.obrorix.dinle.enums.HomeItems
import com.obrorix.dinle.enums.PageTypes
import com.obrorix.dinle.extensions.autoScroll
import com.obrorix.dinle.extensions.px
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.activities.VideoPlayerActivity
import com.obrorix.dinle.ui.customviews.SpacesItemDecoration
import com.obrorix.dinle.ui.fragments.HomeFragment

/**
 * parentFragment is handed to every section on each bind and is the single target for navigation
 * clicks, and for the inner adapters it creates.
 */
class HomeAdapter(val parentFragment: HomeFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is the raw App.menuList value returned by getItemViewType, so a branch matches only
     * when that value equals one of the HomeItems values below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when (viewType) {
            HomeItems.LIVESTREAMING.value -> {
                val inflater = LayoutInflater.from(parent.context)
                // Inflating with attachToRoot false leaves attaching the row to RecyclerView
                // itself, as its adapter contract expects.
                return LiveStreamingItemViewHolder(
                    inflater.inflate(
                        R.layout.layout_item_home_live_streaming,
                        parent,
                        false
                    )
                )
            }
            HomeItems.SUGGESTIONS.value -> {
                val inflater = LayoutInflater.from(parent.context)
                return SuggestionsItemViewHolder(
                    inflater.inflate(
                        R.layout.layout_item_home_suggestions,
                        parent,
                        false
                    )
                )
            }

            HomeItems.CATEGORIES.value -> {
                val inflater = LayoutInflater.from(parent.context)
                return CategoriesItemViewHolder(
                    inflater.inflate(
                        R.layout.layout_item_home_categories,
                        parent,
                        false
                    )
                )
            }
            HomeItems.MOSTLISTENED.value -> {
                val inflater = LayoutInflater.from(parent.context)
                return MostListenedItemViewHolder(
                    inflater.inflate(
                        R.layout.layout_item_home_mostlistened,
                        parent,
                        false
                    )
                )
            }

            HomeItems.LASTADDED.value -> {
                val inflater = LayoutInflater.from(parent.context)
                return LastAddedItemViewHolder(
                    inflater.inflate(
                        R.layout.layout_item_home_lastadded,
                        parent,
                        false
                    )
                )
            }


            HomeItems.ALLPODCASTERS.value -> {
                val inflater = LayoutInflater.from(parent.context)
                return AllPodcastersItemViewHolder(
                    inflater.inflate(
                        R.layout.layout_item_home_allpodcasters,
                        parent,
                        false
                    )
                )
            }
        }
        // A view type that no branch matches reaches this line and gets a holder around a bare
        // View with no children.
        return SuggestionsItemViewHolder(
            View(parent.context)
        )
    }

    /**
     * One section per menuList entry, so a duplicated entry shows the same section type twice, and
     * an empty menuList shows nothing.
     */
    override fun getItemCount() = App.menuList.size

    /**
     * Position maps straight to menuList, e.g. a menuList of [LIVESTREAMING.value,
     * SUGGESTIONS.value] makes position 0 the live streaming section and position 1 the
     * suggestions pager.
     */
    override fun getItemViewType(position: Int): Int {
        return App.menuList[position]
    }

    /**
     * Dispatch is by holder class, not by position: each section reads its own App list, so
     * position is not passed on.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LiveStreamingItemViewHolder -> {
                holder.bindView(parentFragment)
            }
            is SuggestionsItemViewHolder -> {
                holder.bindView(parentFragment)
            }
            is CategoriesItemViewHolder -> {
                holder.bindView(parentFragment)
            }
            is MostListenedItemViewHolder -> {
                holder.bindView(parentFragment)
            }
            is LastAddedItemViewHolder -> {
                holder.bindView(parentFragment)
            }
            is AllPodcastersItemViewHolder -> {
                holder.bindView(parentFragment)
            }
        }
    }


    /**
     * Shows the first live streaming entry as a rounded image with an overlay, a title and a click
     * that opens the video player.
     */
    class LiveStreamingItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(parentFragment: HomeFragment) {

            // The outline is a rounded rectangle covering the view's full current size with a
            // 10.px corner radius; it is computed when the outline is requested, so it follows
            // later size changes.
            itemView.findViewById<ImageView>(R.id.ivItem).outlineProvider =
                object : ViewOutlineProvider() {
                    override fun getOutline(view: View?, outline: Outline?) {
                        outline?.setRoundRect(0, 0, view!!.width, view.height, 10.px.toFloat())
                    }
                }

            // Setting an outline alone does not clip drawing; clipToOutline makes the loaded image
            // actually take the rounded shape.
            itemView.findViewById<ImageView>(R.id.ivItem).clipToOutline = true


            // The overlay gets the same shape and clipping so its corners line up with the image
            // beneath it.
            itemView.findViewById<ImageView>(R.id.ivItemOverlay).outlineProvider =
                object : ViewOutlineProvider() {
                    override fun getOutline(view: View?, outline: Outline?) {
                        outline?.setRoundRect(0, 0, view!!.width, view.height, 10.px.toFloat())
                    }
                }

            itemView.findViewById<ImageView>(R.id.ivItemOverlay).clipToOutline = true


            // Only index 0 of liveStreamingsResult is read, so that list must hold at least one
            // entry when this section is bound, or the lookup throws; a null logo is passed to
            // Glide as an empty string.
            Glide.with(itemView.context).load(App.liveStreamingsResult[0].logo ?: "")
                .into(itemView.findViewById<ImageView>(R.id.ivItem))

            itemView.findViewById<TextView>(R.id.tvTitleStreaming).text =
                App.liveStreamingsResult[0].Name

            // The description is cleared on every bind, so a recycled view never keeps text from
            // an earlier bind.
            itemView.findViewById<TextView>(R.id.tvDescStreaming).text = ""

            // The player is started with no extras; if the fragment has no activity at click time,
            // the let block is skipped and nothing happens.
            itemView.setOnClickListener {
                parentFragment.activity?.let {
                    val intent = Intent(it, VideoPlayerActivity::class.java)
                    it.startActivity(intent)
                }
            }

        }
    }

    /**
     * Shows an auto-scrolling pager of podcast suggestions with a title whose visibility depends
     * on the menu order.
     */
    class SuggestionsItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(parentFragment: HomeFragment) {

            // The suggestions title is only shown when live streaming is the first home item
            if (App.menuList[0] != HomeItems.LIVESTREAMING.value){
                itemView.findViewById<TextView>(R.id.tvTitleSuggestions).visibility=View.GONE
            }else{
                itemView.findViewById<TextView>(R.id.tvTitleSuggestions).visibility=View.VISIBLE
            }

            // Guarding on a null adapter means the pager adapter is created and autoScroll(5000)
            // is called once per inflated view; later binds leave the running pager as it is.
            if (itemView.findViewById<ViewPager>(R.id.viewPager).adapter == null) {

                itemView.findViewById<ViewPager>(R.id.viewPager).adapter =
                    HomeSuggestionsAdapter(App.podcastSuggestionsResult, parentFragment)

                itemView.findViewById<ViewPager>(R.id.viewPager).autoScroll(5000)

            }

        }
    }

    /**
     * Shows the podcast categories as a horizontal list with a show-all link to the full
     * categories page.
     */
    class CategoriesItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(parentFragment: HomeFragment) {

            // The decoration, layout manager and adapter are all set inside this guard, so a
            // rebind does not add a second SpacesItemDecoration on top of the first.
            if (itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {

                val adapter = HomeCategoriesAdapter(
                    parentFragment,
                    App.podcastCategoriesResult
                )

                // The decoration is given the category count as it is when the section is first
                // bound; later changes to the list's size do not reach it.
                itemView.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
                    SpacesItemDecoration(
                        App.podcastCategoriesResult.size
                    )
                )

                itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

                itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

            }

            // The show-all listener is set outside the guard on every bind, replacing the previous
            // one; null goes as the second argument, where the subcategory click passes a category
            // id.
            itemView.findViewById<TextView>(R.id.tvShowAll).setOnClickListener {
                parentFragment.goAllItems(PageTypes.Categories, null)
            }


        }
    }

    /**
     * Shows the most-listened podcasts in a three-column vertical grid with a show-all link.
     */
    class MostListenedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(parentFragment: HomeFragment) {

            if (itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {

                val adapter = HomeMostListenedAdapter(
                    parentFragment,
                    App.podcastMostListenedResult
                )

                // The grid takes the fragment's context rather than the item view's, unlike the
                // other sections.
                itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    GridLayoutManager(
                        parentFragment.context,
                        3,
                        GridLayoutManager.VERTICAL,
                        false
                    )

                itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter


            }

            itemView.findViewById<TextView>(R.id.tvShowAll).setOnClickListener {
                parentFragment.goAllItems(PageTypes.MostListened, null)
            }

        }
    }

    /**
     * Shows the most recently added podcasts as a vertical list; unlike the other list sections it
     * sets no show-all link.
     */
    class LastAddedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(parentFragment: HomeFragment) {

            if (itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {

                val adapter = HomeLastAddedAdapter(
                    parentFragment,
                    App.podcastLastAddedResult
                )

                itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    LinearLayoutManager(
                        itemView.context,
                        LinearLayoutManager.VERTICAL,
                        false
                    )

                itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter


            }
        }
    }


    /**
     * Shows all podcasters as a horizontal list with spacing and a show-all link, set up the same
     * way as the categories section.
     */
    class AllPodcastersItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(parentFragment: HomeFragment) {

            if (itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {

                val adapter = HomeAllPodcastersAdapter(
                    parentFragment,
                    App.podcastAllPodcastersResult
                )

                // As with categories, the spacing decoration gets the podcaster count as it is at
                // first bind and is added only once per view.
                itemView.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
                    SpacesItemDecoration(
                        App.podcastAllPodcastersResult.size
                    )
                )

                itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

                itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter


            }

            // Like the other show-all links, this is reassigned on every bind and opens the
            // AllPodcasters page with no id.
            itemView.findViewById<TextView>(R.id.tvShowAll).setOnClickListener {
                parentFragment.goAllItems(PageTypes.AllPodcasters, null)
            }
        }
    }


}
