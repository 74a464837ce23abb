/*
 * Shows the podcasts stored in Hawk under KEY_DOWNLOADED_PODCASTS and lets the list's adapter open
 * the player or ask to delete an entry. setRecyclerViewData reloads downloadedList from storage
 * and attaches a new DownloadsAdapter. Deletion starts at showAlertDialog's confirm button and
 * goes through deletePodcast, which removes the file and the stored entry and then calls
 * setRecyclerViewData again. goPlayer hands the chosen podcast and its list to PlayerActivity
 * through static fields on App, not through intent extras.
 */
package com.obrorix.dinle.ui.fragments

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.DownloadsAdapter
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.ui.activities.PlayerActivity

import java.io.File

class DownloadsFragment : BaseFragment() {
    /**
     * setRecyclerViewData assigns this each time it runs. Because it is lateinit, reading it
     * before the first call throws.
     */
    lateinit var downloadedList: ArrayList<PodcastsResponseModelElement>

    override fun getLayout(): Int {
        return R.layout.fragment_downloads
    }

    override fun onSetupView(rootView: View) {
        setUI()
    }

    fun setUI() {
        requireView().findViewById<TextView>(R.id.tvTitle).text = "İndirilenler"
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }
        setRecyclerViewData()
    }

    /**
     * The App fields are written before startActivity, so they already hold the selection when
     * PlayerActivity starts. Only the addressChanged flag travels in the intent.
     */
    fun goPlayer(selectedPodcast: PodcastsResponseModelElement, selectedPodcastList: ArrayList<PodcastsResponseModelElement>, addressChanged: Boolean) {
        App.selectedPodcast = selectedPodcast
        App.selectedPodcastList = selectedPodcastList
        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("addressChanged", addressChanged)
        this.startActivity(intent)
    }

    fun showAlertDialog(selectedPodcast: PodcastsResponseModelElement) {
        // Uses the RecyclerView's context when the fragment has no context of its own.
        val dialogBuilder = AlertDialog.Builder(
            this.context
                ?: requireView().findViewById<RecyclerView>(R.id.recyclerView).context
        )
        dialogBuilder.setTitle("Uyarı")
        dialogBuilder.setMessage("Silmek istediğinizden emin misiniz?")
        dialogBuilder.setPositiveButton("Evet") { _, _ ->
            deletePodcast(selectedPodcast)
        }
        // The empty listener only lets the dialog dismiss itself, so the entry is kept.
        dialogBuilder.setNegativeButton("Hayır") { _, _ ->
        }
        dialogBuilder.create().apply {
            // Taps outside the dialog do not close it, so only the buttons or the back key end it.
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    fun deletePodcast(selectedPodcast: PodcastsResponseModelElement) {
        val file = File(selectedPodcast.media ?: "")
        // The stored list changes when the file is deleted or already gone; a failed deletion
        // keeps the entry and shows an error.
        if (!file.exists() || file.delete()) {
            val list =
                Hawk.get<ArrayList<PodcastsResponseModelElement>>(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, ArrayList())
            // Entries are matched by id, and only the first match is removed. If nothing matches,
            // the unchanged list is written back.
            list.find { it.id == selectedPodcast.id }?.let { list.remove(it) }
            Hawk.put(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, list)
            // Rebuilding from storage makes the screen show the list just saved.
            setRecyclerViewData()
        } else {
            Toast.makeText(
                this.context
                    ?: requireView().findViewById<RecyclerView>(R.id.recyclerView).context
                , "Bir hata oluştu.", Toast.LENGTH_LONG
            ).show()
        }
    }

    fun setRecyclerViewData() {
        downloadedList =
            Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, ArrayList())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // downloadedList is reassigned before this adapter is created, and each call replaces the
        // previous adapter.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = DownloadsAdapter(this)
    }
}
