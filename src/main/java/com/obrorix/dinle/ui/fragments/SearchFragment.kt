/*
 * Runs a text search through the activity's networking service, lists the results and hands a
 * chosen result to the player screen. Pressing Enter in etSearch leads through onEditorAction to
 * getData. getData checks the input length and shows progress, then installs a fresh SearchAdapter
 * on success or shows a message picked by connectivity on failure. The adapter gets this fragment
 * so it can call goPlayer, which stores the pick in App before PlayerActivity starts.
 */
package com.obrorix.dinle.ui.fragments

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.SearchAdapter
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.PlayerActivity
import com.obrorix.dinle.utils.hideKeyboard
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_search.*

class SearchFragment : BaseFragment(), TextView.OnEditorActionListener {
    // The search in flight, dropped with the view so that its answer never reaches a gone view.
    private var searchDisposable: Disposable? = null

    override fun getLayout(): Int {
        return R.layout.fragment_search
    }

    override fun onSetupView(rootView: View) {
        ivBack.setOnClickListener {
            // The keyboard is hidden before going back so it does not stay open over the previous
            // screen.
            hideKeyboard()
            activity?.onBackPressed()
        }
        etSearch.setOnEditorActionListener(this)
    }

    fun getData() {
        // Only spaces are stripped before counting: "a b" becomes "ab" (2) and is refused, while
        // "ab c" becomes "abc" (3) and searches with the untouched text, spaces included.
        if (etSearch.text.toString().replace(" ", "").length > 2) {
            progressView.show()
            searchDisposable = (activity as MainActivity).networkingService
                .getSearchResult(etSearch.text.toString())
                .compose((activity as MainActivity).applySchedulers())
                .subscribe({ result ->
                    recyclerView.layoutManager = LinearLayoutManager(
                        context,
                        LinearLayoutManager.VERTICAL, false
                    )
                    // Each successful search replaces the adapter, so earlier results disappear.
                    recyclerView.adapter = SearchAdapter(this, result)
                    progressView.dismiss()
                }, {
                    // The message shown depends on whether the device is online when the failure
                    // arrives.
                    if (!App.isConnectedToInternet()) {
                        Toast.makeText(context, "İnternet bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                    }

                    // Dismissed here as well as on success, so either reply ends the progress.
                    progressView.dismiss()
                })
        } else {
            Toast.makeText(context, "Daha uzun bir kelime girmeyi deneyin.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        searchDisposable?.dispose()
    }

    fun goPlayer(
        selectedPodcast: PodcastsResponseModelElement,
        selectedPodcastList: ArrayList<PodcastsResponseModelElement>,
        addressChanged: Boolean
    ) {
        // The selection travels through App's fields, which are set before the activity starts;
        // only addressChanged rides in the intent.
        App.selectedPodcast = selectedPodcast
        App.selectedPodcastList = selectedPodcastList
        startActivity(Intent(context, PlayerActivity::class.java).apply {
            putExtra("addressChanged", addressChanged)
        })
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only Enter's key down searches, as its key up comes here too. Editor actions that arrive
        // without a KeyEvent are not handled and return false.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
            hideKeyboard()
            getData()
            return true
        }
        return false
    }
}
