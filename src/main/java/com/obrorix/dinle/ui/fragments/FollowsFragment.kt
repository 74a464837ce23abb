/*
 * Lists the categories stored in Hawk under KEY_SUBSCRIBED_CATEGORIES and opens a PodcastFragment
 * for the one chosen. getData copies the stored list into arrayFollows. It runs on first setup and
 * again whenever the fragment is shown after being hidden; at that point the existing adapter is
 * only notified, not replaced.
 */
package com.obrorix.dinle.ui.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.FollowsAdapter
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.ui.activities.MainActivity

class FollowsFragment : BaseFragment() {
    /**
     * Every getData call replaces this list with a new one rather than changing it in place.
     */
    lateinit var arrayFollows: ArrayList<PodcastCategoriesResponseModelElement>

    override fun getLayout(): Int {
        return R.layout.fragment_follows
    }

    override fun onSetupView(rootView: View) {
        // getData runs before setUI so that arrayFollows is initialized before the adapter is
        // created.
        getData()
        setUI()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            getData()
            // The same adapter is kept and told that the whole data set changed, so it redraws
            // from scratch.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
    }

    fun getData() {
        arrayFollows =
            Hawk.get(HawkKeys.KEY_SUBSCRIBED_CATEGORIES.value, ArrayList())
    }

    fun setUI() {
        requireView().findViewById<TextView>(R.id.tvTitle).text = "Takip Edilenler"
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = FollowsAdapter(this)
    }

    fun goPodcast(selectedPodcast: PodcastCategoriesResponseModelElement) {
        val menuListFragmentTransaction = fragmentManager!!.beginTransaction()
        menuListFragmentTransaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_out_right,
            R.anim.slide_in_left
        )
        // add, unlike replace, leaves this fragment in the container beneath the new one. The
        // named back stack entry lets the back key pop the PodcastFragment again.
        menuListFragmentTransaction.add(R.id.main_layout, PodcastFragment(selectedPodcast))
            .addToBackStack("podcastFragment").commit()
        (this.activity as MainActivity).hideAllFragments()
    }
}
