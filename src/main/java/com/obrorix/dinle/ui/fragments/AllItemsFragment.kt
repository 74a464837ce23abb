/*
 * Shows one list screen of podcast categories, titled from the category with the given id or else
 * from the page type's value. setUI sets up the list and a pagination listener. When the listener
 * asks for more, getMoreItems fetches the next page through the host activity's networking
 * service, and setPodcastCategories merges the result into App's lists and refreshes the adapter.
 * The page counter and the collected results live in App, so other instances of this fragment
 * share them. The go methods open further screens: sub-lists and podcasts as fragments added over
 * this one, and the player as an activity.
 */
package com.obrorix.dinle.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.AllItemsAdapter
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.enums.PageTypes
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseActivity
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.PlayerActivity
import com.obrorix.dinle.utils.PaginationScrollListener

class AllItemsFragment() : BaseFragment() {

    /**
     * A null categoryId is stored as well and reads back as null, which makes setUI take its title
     * from pageType.
     */
    constructor(pageType: PageTypes, categoryId: Int?) : this() {
        arguments = Bundle().apply {
            putSerializable("pageType", pageType)
            putSerializable("categoryId", categoryId)
        }
    }

    // Read from the arguments, which a fragment that the system makes again gets back too.
    private val pageType get() = requireArguments().getSerializable("pageType") as PageTypes
    private val categoryId get() = requireArguments().getSerializable("categoryId") as Int?

    var isLoading = false
    var isLastPage = false
    /**
     * This is only initialized in setUI when categoryId is set, and setPodcastCategories touches
     * it only under the same check.
     */
    lateinit var arraySubCategories: ArrayList<PodcastCategoriesResponseModelElement>

    override fun getLayout(): Int {
        return R.layout.fragment_all_items
    }

    override fun onSetupView(rootView: View) {
        setUI()
    }

    fun setUI() {
        // The sub-category list holds the already loaded categories whose parent is this id, and
        // setPodcastCategories adds to it as more pages arrive.
        if (categoryId != null) {
            arraySubCategories = arrayListOf()
            for (category in App.podcastAllCategoriesResult) {
                if (category.parent == categoryId) {
                    arraySubCategories.add(category)
                }
            }
            view!!.findViewById<TextView>(R.id.tvTitle).text = App.podcastAllCategoriesResult.find {
                it.id == categoryId
            }?.name ?: ""
        } else {
            view!!.findViewById<TextView>(R.id.tvTitle).text = pageType.value
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = AllItemsAdapter(this, pageType)
        // The listener is given the same LinearLayoutManager set just above, so the cast holds.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager) {
            override fun loadMoreItems() {
                // The flag is set before the request, so the listener sees loading in progress
                // until a callback clears it.
                this@AllItemsFragment.isLoading = true
                getMoreItems()
            }

            override val isLastPage: Boolean
                get() = this@AllItemsFragment.isLastPage

            override val isLoading: Boolean
                get() = this@AllItemsFragment.isLoading
        })
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    fun getMoreItems() {
        // The page is advanced before the request and rolled back on failure. For example, if page
        // 3 fails, the counter returns to 2 and the next attempt asks for 3 again.
        App.podcastPage++
        // The application context outlives this screen, so an error after Back can still toast.
        val context = requireContext().applicationContext
        (activity as BaseActivity).networkingService.getPodcastCategories(App.podcastPage.toString())
            .compose((activity as BaseActivity).applySchedulers())
            .subscribe({ result: ArrayList<PodcastCategoriesResponseModelElement> ->
                if (result.size < 30) {
                    // A short page ends paging. For example, 12 results set isLastPage, and the
                    // listener's isLastPage then reads true.
                    isLastPage = true
                }
                setPodcastCategories(result)
                // This saves the whole merged category list, not just this page.
                Hawk.put(HawkKeys.KEY_DOWNLOADED_CATEGORIES.value, App.podcastAllCategoriesResult)
                isLoading = false
            }, { e: Throwable ->
                if (!App.isConnectedToInternet()) {
                    Toast.makeText(context, "İnternet bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                }
                // isLoading is cleared on both paths, so a failed request does not block later
                // loads.
                App.podcastPage--
                isLoading = false
            })
    }

    fun setPodcastCategories(result: ArrayList<PodcastCategoriesResponseModelElement>) {
        App.podcastAllCategoriesResult.addAll(result)
        if (categoryId != null) arraySubCategories.addAll(result.filter { it.parent == categoryId })
        for (category in result) {
            // A parent of null or 0 marks a top-level category.
            if ((category.parent ?: 0) == 0) {
                App.podcastCategoriesResult.add(category)
            } else {
                // A child category goes into the podcasters list only when both meta lists are
                // non-empty and the first _pagetitle entry equals the fixed word.
                if (category.meta?._pagetitle != null
                    && category.meta?._pageno != null
                    && category.meta?._pagetitle?.isNotEmpty() == true
                    && category.meta?._pageno?.isNotEmpty() == true
                    && category.meta?._pagetitle?.get(0).equals("konuşmacı")
                ) {
                    if (category.parent == null || category.parent != 0) {
                        App.podcastAllPodcastersResult.add(category)
                    }
                }
            }
        }
        // The whole podcasters list is sorted again after each page, ascending by its first
        // _pageno entry, with a missing one counted as 0; for example, "3", "1" and a missing
        // entry sort as missing, "1", "3".
        App.podcastAllPodcastersResult.sortBy {
            it.meta?._pageno?.get(0)?.toInt() ?: 0
        }
        // The view is gone when a page arrives after Back; the loaded page is still kept above.
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
    }

    fun goAllItems(pageType: PageTypes, categoryId: Int?) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left)
        // The new fragment is added over this one instead of replacing it, and the back stack
        // entry lets Back pop it with the reverse animations.
        transaction.add(R.id.main_layout, AllItemsFragment(pageType, categoryId)).addToBackStack("allItemsSubFragment").commit()
        (activity as MainActivity).hideAllFragments()
    }

    fun goPodcast(selectedPodcast: PodcastCategoriesResponseModelElement) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left)
        transaction.add(R.id.main_layout, PodcastFragment(selectedPodcast)).addToBackStack("podcastFragment").commit()
        (activity as MainActivity).hideAllFragments()
    }

    fun goPlayer(selectedPodcast: PodcastsResponseModelElement, selectedPodcastList: ArrayList<PodcastsResponseModelElement>, addressChanged: Boolean) {
        App.selectedPodcast = selectedPodcast
        App.selectedPodcastList = selectedPodcastList
        // Only addressChanged travels in the Intent; the podcast and its list are left in App
        // fields before the start.
        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("addressChanged", addressChanged)
        startActivity(intent)
    }
}
