/*
 * Builds the home screen. Its toolbar icons open settings, search or a share sheet, its subtitle
 * depends on the first menu entry, and a HomeAdapter fills the list. The go methods let the
 * adapter's callbacks navigate: fragment screens are added over main_layout with a named back
 * stack entry, and then MainActivity's hideAllFragments is called. goPlayer and presentWeb start
 * activities instead.
 */
package com.obrorix.dinle.ui.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.HomeAdapter
import com.obrorix.dinle.enums.HomeItems
import com.obrorix.dinle.enums.PageTypes
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.PlayerActivity

class HomeFragment : BaseFragment() {
    override fun getLayout(): Int {
        return R.layout.fragment_home
    }

    override fun onSetupView(rootView: View) {
        setUI()
    }

    fun setUI() {
        requireView().findViewById<ImageView>(R.id.ivSettings).setOnClickListener {
            goSettings()
        }
        requireView().findViewById<ImageView>(R.id.ivSearch).setOnClickListener {
            goSearch()
        }
        requireView().findViewById<ImageView>(R.id.ivShare).setOnClickListener {
            shareApp()
        }

        // App.menuList must have at least one entry, because indexing an empty list throws. The
        // first entry picks the subtitle: the livestream text when it equals
        // HomeItems.LIVESTREAMING.value, and the suggestions text otherwise.
        if (App.menuList[0] == HomeItems.LIVESTREAMING.value) {
            requireView().findViewById<TextView>(R.id.tvSubtitle).text = "Canlı Yayın"
        } else {
            requireView().findViewById<TextView>(R.id.tvSubtitle).text = "Önerilerimiz"
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // HomeAdapter receives this fragment, which gives its items access to the navigation
        // methods below.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = HomeAdapter(this)
    }

    /**
     * categoryId may be null and is passed unchanged, together with pageType, to AllItemsFragment.
     */
    fun goAllItems(pageType: PageTypes, categoryId: Int?) {
        val menuListFragmentTransaction = fragmentManager!!.beginTransaction()
        menuListFragmentTransaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_out_right,
            R.anim.slide_in_left
        )
        // As in the other navigation methods, add plus a back stack entry lets the back key return
        // here. The cast to MainActivity throws if another activity hosts this fragment.
        menuListFragmentTransaction.add(R.id.main_layout, AllItemsFragment(pageType, categoryId))
            .addToBackStack("allItemsFragment").commit()
        (this.activity as MainActivity).hideAllFragments()
    }

    fun goSettings() {
        val menuListFragmentTransaction = fragmentManager!!.beginTransaction()
        menuListFragmentTransaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_out_right,
            R.anim.slide_in_left
        )
        menuListFragmentTransaction.add(R.id.main_layout, SettingsFragment())
            .addToBackStack("settingsFragment").commit()
        (this.activity as MainActivity).hideAllFragments()
    }

    fun goSearch() {
        val menuListFragmentTransaction = fragmentManager!!.beginTransaction()
        menuListFragmentTransaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_out_right,
            R.anim.slide_in_left
        )
        menuListFragmentTransaction.add(R.id.main_layout, SearchFragment())
            .addToBackStack("searchFragment").commit()
        (this.activity as MainActivity).hideAllFragments()
    }

    /**
     * The selection is passed through App's static fields, which are set before the activity
     * starts. Only addressChanged goes into the intent as an extra.
     */
    fun goPlayer(selectedPodcast: PodcastsResponseModelElement, selectedPodcastList: ArrayList<PodcastsResponseModelElement>, addressChanged: Boolean) {
        App.selectedPodcast = selectedPodcast
        App.selectedPodcastList = selectedPodcastList
        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("addressChanged", addressChanged)
        this.startActivity(intent)
    }

    fun goPodcast(selectedPodcast: PodcastCategoriesResponseModelElement) {
        val menuListFragmentTransaction = fragmentManager!!.beginTransaction()
        menuListFragmentTransaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_out_right,
            R.anim.slide_in_left
        )
        menuListFragmentTransaction.add(R.id.main_layout, PodcastFragment(selectedPodcast))
            .addToBackStack("podcastFragment").commit()
        (this.activity as MainActivity).hideAllFragments()
    }

    /**
     * Opens a system chooser that shares a plain-text line pointing to the app's store page.
     */
    fun shareApp() {
        ShareCompat.IntentBuilder
            .from(activity ?: Activity())
            .setType("text/plain")
            .setChooserTitle("Uygulamayı Paylaş")
            .setText("https://play.google.com/store/apps/details?id=com.obrorix.dinle")
            .startChooser()
    }

    fun presentWeb(url: String) {
        // The caller's URL is parsed as it stands. startActivity throws ActivityNotFoundException
        // if no installed app can view it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
}
