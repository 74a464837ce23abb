/*
 * Shows the videocast tab of a PodcastFragment as a vertical list. It pages through the parent's
 * videocast flags and getMoreVideocastData rather than the podcast ones. It reads the same
 * downloaded-podcasts key as the podcast tab and reloads it every two seconds, redrawing the list,
 * until onDestroy sets isDestroyed.
 */
package com.obrorix.dinle.ui.fragments

import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.VideocastEpisodesAdapter
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.utils.PaginationScrollListener

import kotlinx.android.synthetic.main.fragment_videocast_episodes.*

class VideocastEpisodesFragment : BaseFragment() {

    // The PodcastFragment whose pager holds this tab, also when the system makes the tab again.
    private val parentFragment get() = requireParentFragment() as PodcastFragment

    // Ends the polling chain; nothing resets it.
    var isDestroyed = false
    lateinit var downloadedList: ArrayList<PodcastsResponseModelElement>

    override fun getLayout(): Int {
        return R.layout.fragment_videocast_episodes
    }

    override fun onSetupView(rootView: View) {
        setUI()
    }

    fun setUI() {
        downloadedList = Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, arrayListOf())
        recyclerView.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        recyclerView.adapter = VideocastEpisodesAdapter(parentFragment, this)
        recyclerView.addOnScrollListener(object :
            PaginationScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
            // Paging state lives in the parent, separate from the podcast tab's isLastPage and
            // isLoading.
            override val isLastPage: Boolean
                get() = parentFragment.isLastPageVideocast
            override val isLoading: Boolean
                get() = parentFragment.isLoadingVideocast

            override fun loadMoreItems() {
                // Raised before the request so the listener already sees a load in progress while
                // it runs.
                parentFragment.isLoadingVideocast = true
                parentFragment.getMoreVideocastData()
            }
        })

        observeDownloadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        isDestroyed = true
    }

    // Reloads the downloaded podcasts every 2 seconds until the fragment is destroyed
    fun observeDownloadData() {
        // With the 2000 ms delay, a download stored just after a tick shows in the list about two
        // seconds later.
        Handler().postDelayed({
            if (!isDestroyed) {
                downloadedList = Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, arrayListOf())
                // While the view is gone but the fragment is not, the redraw is skipped and
                // polling goes on.
                if(recyclerView != null) {
                    if(recyclerView.adapter != null) {
                        recyclerView.adapter!!.notifyDataSetChanged()
                    }
                }
                observeDownloadData()
            }
        }, 2000)
    }

}
