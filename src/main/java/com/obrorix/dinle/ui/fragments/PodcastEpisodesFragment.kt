/*
 * Shows one tab of a PodcastFragment's episodes as a vertical list and keeps a copy of the
 * downloaded podcasts up to date for it. setUI loads the stored downloads and attaches an adapter
 * built from the parent and this fragment. It also hooks a scroll listener whose paging flags and
 * loads all go through the parent. observeDownloadData then reloads the downloads every two
 * seconds and redraws the list until onDestroy sets isDestroyed.
 */
package com.obrorix.dinle.ui.fragments

import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.PodcastEpisodesAdapter
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.utils.PaginationScrollListener

import kotlinx.android.synthetic.main.fragment_podcast_episodes.*

class PodcastEpisodesFragment : BaseFragment() {

    // The PodcastFragment whose pager holds this tab, also when the system makes the tab again.
    private val parentFragment get() = requireParentFragment() as PodcastFragment

    // Stops the polling chain; it is set only in onDestroy and never reset.
    var isDestroyed = false
    lateinit var downloadedList: ArrayList<PodcastsResponseModelElement>

    override fun getLayout(): Int {
        return R.layout.fragment_podcast_episodes
    }

    override fun onSetupView(rootView: View) {
        setUI()
    }

    fun setUI() {
        // A missing key yields an empty list rather than null.
        downloadedList = Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, arrayListOf())
        recyclerView.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        recyclerView.adapter = PodcastEpisodesAdapter(parentFragment, this)
        recyclerView.addOnScrollListener(object :
            PaginationScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
            override val isLastPage: Boolean
                get() = parentFragment.isLastPage
            override val isLoading: Boolean
                get() = parentFragment.isLoading

            override fun loadMoreItems() {
                // Set before the request starts so that isLoading, which the listener reads, is
                // already true while getMoreData runs.
                parentFragment.isLoading = true
                parentFragment.getMoreData()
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
        Handler().postDelayed({
            if (!isDestroyed) {
                downloadedList = Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, arrayListOf())
                // The view can be gone while the fragment lives on, as between onDestroyView and
                // onDestroy; the redraw is then skipped but polling continues.
                if(recyclerView != null) {
                    if(recyclerView.adapter != null) {
                        recyclerView.adapter!!.notifyDataSetChanged()
                    }
                }
                // Each tick schedules the next, so one call keeps a single chain alive.
                observeDownloadData()
            }
        }, 2000)
    }

}
