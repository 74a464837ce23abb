/*
 * Shows one podcast category's screen, with a follow toggle, its title and image, and three tabs
 * for audio episodes, videocasts and a description. Loading runs as a chain: getData fetches the
 * first page of audio episodes, then getVideocastData fetches videocasts, and only after that does
 * setViewPager build the tabs, with the progress spinner open from the start of the chain to its
 * end. Both lists are cached in Hawk under keys built from the category id, and the cache replaces
 * the network only when the device is offline. getMoreData and getMoreVideocastData append further
 * pages using the public page counters and the loading and last-page flags. The follow state is
 * kept both as a Hawk list of categories and as a Firebase topic named by the category id.
 */
package com.obrorix.dinle.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.PodcastPagerAdapter
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.infrastructure.mapper.GsonFactory
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.PlayerActivity
import io.reactivex.disposables.Disposable

class PodcastFragment() : BaseFragment() {

    /**
     * Stores the category as JSON in the arguments, so the no-argument constructor the system uses
     * to re-create the fragment still finds it.
     */
    constructor(selectedPodcast: PodcastCategoriesResponseModelElement) : this() {
        arguments = Bundle().apply { putString("selectedPodcast", GsonFactory.getInstance()!!.toJson(selectedPodcast)) }
    }

    // Read from the arguments, which a fragment that the system makes again gets back too.
    private val selectedPodcast by lazy {
        GsonFactory.getInstance()!!.fromJson(requireArguments().getString("selectedPodcast"), PodcastCategoriesResponseModelElement::class.java)
    }

    /**
     * Titles and fragments are matched by position: 0 is audio episodes, 1 is videocasts and 2 is
     * the description.
     */
    var arrayTitles = ArrayList<String>()
    var arrayFragments = ArrayList<BaseFragment>()
    /**
     * Set by getData or getVideocastData before setViewPager runs; reading either list before then
     * throws.
     */
    lateinit var podcastsResult: ArrayList<PodcastsResponseModelElement>
    lateinit var videocastsResult: ArrayList<PodcastsResponseModelElement>

    /**
     * Last requested page of audio episodes, starting at 1. getMoreData increments it before a
     * request and decrements it on failure, so a retry asks for the same page.
     */
    var page = 1
    var isLastPage = false
    var isLoading = false

    var pageVideocast = 1
    var isLastPageVideocast = false
    var isLoadingVideocast = false

    // The first page's request in flight, dropped with the view so that its answer never reaches a
    // gone view.
    private var loadDisposable: Disposable? = null

    override fun getLayout() = R.layout.fragment_podcast

    override fun onSetupView(rootView: View) {
        setUI()
    }

    fun setUI() {
        // Subscribes to this fixed topic on every setup, whatever the follow state.
        FirebaseMessaging.getInstance().subscribeToTopic("test")
        // Matching relies on the model's equals. The toggle is checked here, before its listener
        // is attached, so this initial state causes no write.
        if (Hawk.get(HawkKeys.KEY_SUBSCRIBED_CATEGORIES.value, ArrayList<PodcastCategoriesResponseModelElement>())
                .contains(selectedPodcast)
        )
            view!!.findViewById<ToggleButton>(R.id.btnToggleFollow).isChecked = true
        // Each change re-reads the stored list, adds or removes this category and writes the whole
        // list back. A null id uses topic "0".
        view!!.findViewById<ToggleButton>(R.id.btnToggleFollow).setOnCheckedChangeListener { _, _ ->
            val list = Hawk.get(
                HawkKeys.KEY_SUBSCRIBED_CATEGORIES.value,
                ArrayList<PodcastCategoriesResponseModelElement>()
            )
            if (view!!.findViewById<ToggleButton>(R.id.btnToggleFollow).isChecked) {
                list.add(selectedPodcast)
                FirebaseMessaging.getInstance().subscribeToTopic((selectedPodcast.id ?: 0).toString())
            } else {
                list.remove(selectedPodcast)
                FirebaseMessaging.getInstance().unsubscribeFromTopic((selectedPodcast.id ?: 0).toString())
            }
            Hawk.put(HawkKeys.KEY_SUBSCRIBED_CATEGORIES.value, list)
        }
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }
        view!!.findViewById<TextView>(R.id.tvTitle).text = selectedPodcast.name
        // When the fragment has no context, the image view's own context is used; a null image URL
        // loads an empty string.
        Glide.with(context ?: view!!.findViewById<ImageView>(R.id.ivItem).context)
            .load(selectedPodcast.img ?: "")
            .into(view!!.findViewById<ImageView>(R.id.ivItem))
        // This order must match the fragment order in setViewPager.
        arrayTitles.add("Podcastler")
        arrayTitles.add("Videocastler")
        arrayTitles.add("Bilgi")
        getData()
    }

    fun getData() {
        progressView.show()
        val list =
            Hawk.get<ArrayList<PodcastsResponseModelElement>?>(HawkKeys.KEY_DOWNLOADED_CATEGORY_PODCASTS.value + (selectedPodcast.id
                ?: 0), null)
        // The cached page is used only when offline. With a connection, page 1 is always fetched
        // again.
        if (list != null && !App.isConnectedToInternet()) {
            podcastsResult = list
            getVideocastData()
            return
        }
        loadDisposable = (activity as MainActivity).networkingService.getPodcasts(
            (selectedPodcast.id ?: 0).toString(),
            page.toString()
        )
            .compose((activity as MainActivity).applySchedulers())
            .subscribe({
                // videocasts are loaded separately, keep only audio episodes here
                it.removeAll { item -> item.video ?: false }
                // Replaces the cache with just this first, filtered page, which drops any later
                // pages that were saved before.
                Hawk.put(HawkKeys.KEY_DOWNLOADED_CATEGORY_PODCASTS.value + (selectedPodcast.id ?: 0), it)
                podcastsResult = it
                getVideocastData()
            }, {
                if (!App.isConnectedToInternet())
                    Toast.makeText(
                        context,
                        "İnternet bağlantınızı kontrol edin.",
                        Toast.LENGTH_LONG
                    ).show()
                else
                    Toast.makeText(context, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                // The chain continues even after a failure, so the videocast step runs whether or
                // not podcastsResult was set.
                getVideocastData()
            })
    }

    fun getMoreData() {
        page++
        // The application context outlives this screen, so an error after Back can still toast.
        val context = requireContext().applicationContext
        (activity as MainActivity).networkingService.getPodcasts(
            (selectedPodcast.id ?: 0).toString(),
            page.toString()
        )
            .compose((activity as MainActivity).applySchedulers())
            .subscribe({
                // Fewer than 30 items marks the last page. The count is taken before videos are
                // removed, so 30 items with 5 videos adds 25 and paging goes on.
                if (it.size < 30)
                    isLastPage = true
                it.removeAll { item -> item.video ?: false }
                // Appends to the list object already held, and then saves the whole accumulated
                // list.
                podcastsResult.addAll(it)
                Hawk.put(
                    HawkKeys.KEY_DOWNLOADED_CATEGORY_PODCASTS.value + (selectedPodcast.id ?: 0),
                    podcastsResult
                )
                // Index 0 is the PodcastEpisodesFragment, as added in setViewPager.
                // The tab's view is gone while another tab is far enough away; it reads the list
                // again when it comes back.
                arrayFragments[0].view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
                isLoading = false
            }, {
                if (!App.isConnectedToInternet())
                    Toast.makeText(
                        context,
                        "İnternet bağlantınızı kontrol edin.",
                        Toast.LENGTH_LONG
                    ).show()
                else {
                    // With a connection, any error stops paging. When offline, the page stays open
                    // for a later retry.
                    isLastPage = true
                    arrayFragments[0].view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
                }
                // Undoes the increment: if page 2 fails, the counter goes back to 1, so the next
                // call asks for page 2 again.
                page--
                isLoading = false
            })
    }

    fun getVideocastData() {
        val list =
            Hawk.get<ArrayList<PodcastsResponseModelElement>?>(HawkKeys.KEY_DOWNLOADED_CATEGORY_PODCASTS.value + (selectedPodcast.id
                ?: 0) + "video", null)
        // Follows the same offline-only cache rule as getData, using the same key with "video"
        // appended.
        if (list != null && !App.isConnectedToInternet()) {
            videocastsResult = list
            setViewPager()
            progressView.dismiss()
            return
        }
        loadDisposable = (activity as MainActivity).networkingService.getVideocasts(
            (selectedPodcast.id ?: 0).toString(),
            pageVideocast.toString()
        )
            .compose((activity as MainActivity).applySchedulers())
            .subscribe({
                // Videocast results are stored without any filtering, unlike the audio list.
                Hawk.put(HawkKeys.KEY_DOWNLOADED_CATEGORY_PODCASTS.value + (selectedPodcast.id ?: 0) + "video", it)
                videocastsResult = it
                setViewPager()
                progressView.dismiss()
            }, {
                if (!App.isConnectedToInternet())
                    Toast.makeText(
                        context,
                        "İnternet bağlantınızı kontrol edin.",
                        Toast.LENGTH_LONG
                    ).show()
                else
                    Toast.makeText(context, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                // Loaded podcasts still get their tabs, with an empty, finished videocast list.
                if (::podcastsResult.isInitialized) {
                    // An empty list with isLastPageVideocast set means the videocast tab asks for
                    // no more pages.
                    videocastsResult = arrayListOf()
                    isLastPageVideocast = true
                    setViewPager()
                }
                // The spinner closes whether or not the tabs were built.
                progressView.dismiss()
            })
    }

    fun getMoreVideocastData() {
        pageVideocast++
        val context = requireContext().applicationContext
        (activity as MainActivity).networkingService.getVideocasts(
            (selectedPodcast.id ?: 0).toString(),
            pageVideocast.toString()
        )
            .compose((activity as MainActivity).applySchedulers())
            .subscribe({
                // Uses the same 30-item rule as audio, and here it counts every item kept.
                if (it.size < 30)
                    isLastPageVideocast = true
                // Appends in place and saves the whole list, then refreshes tab 1 if its view
                // exists.
                videocastsResult.addAll(it)
                Hawk.put(
                    HawkKeys.KEY_DOWNLOADED_CATEGORY_PODCASTS.value + (selectedPodcast.id ?: 0) + "video",
                    videocastsResult
                )
                arrayFragments[1].view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
                isLoadingVideocast = false
            }, {
                if (!App.isConnectedToInternet())
                    Toast.makeText(
                        context,
                        "İnternet bağlantınızı kontrol edin.",
                        Toast.LENGTH_LONG
                    ).show()
                else {
                    // With a connection, an error ends videocast paging and refreshes the list.
                    isLastPageVideocast = true
                    arrayFragments[1].view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
                }
                // Steps back so a later call requests the failed page again.
                pageVideocast--
                isLoadingVideocast = false
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the first-page chain is held in loadDisposable; the getMore requests are not kept
        // here.
        loadDisposable?.dispose()
        // The dropped answer would have dismissed the spinner.
        progressView.dismiss()
    }

    /**
     * Adds three fragments on every call, so the lists grow again if it runs a second time.
     */
    fun setViewPager() {
        arrayFragments.add(PodcastEpisodesFragment())
        arrayFragments.add(VideocastEpisodesFragment())
        arrayFragments.add(PodcastInfoFragment(selectedPodcast.description ?: ""))
        // The adapter uses the child fragment manager, so the tab fragments belong to this
        // fragment.
        view!!.findViewById<ViewPager>(R.id.viewPager).adapter =
            PodcastPagerAdapter(childFragmentManager, arrayFragments, arrayTitles)
        view!!.findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(view!!.findViewById<ViewPager>(R.id.viewPager))
    }

    /**
     * The episode and its list are passed to PlayerActivity through App's static fields; only
     * addressChanged goes in the intent.
     */
    fun goPlayer(
        selectedPodcast: PodcastsResponseModelElement,
        selectedPodcastList: ArrayList<PodcastsResponseModelElement>,
        addressChanged: Boolean
    ) {
        App.selectedPodcast = selectedPodcast
        App.selectedPodcastList = selectedPodcastList
        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("addressChanged", addressChanged)
        startActivity(intent)
    }

    /**
     * Hands the episode to the App instance to download.
     */
    fun downloadPodcast(selectedPodcast: PodcastsResponseModelElement) {
        (activity?.application as App).downloadPodcast(selectedPodcast)
    }

}
