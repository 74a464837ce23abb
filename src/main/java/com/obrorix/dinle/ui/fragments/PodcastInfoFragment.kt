package com.obrorix.dinle.ui.fragments

import android.view.View

import com.obrorix.dinle.R
import com.obrorix.dinle.presentation.BaseFragment

import kotlinx.android.synthetic.main.fragment_podcast_info.*

class PodcastInfoFragment(private val desc: String) : BaseFragment() {

    override fun getLayout(): Int {
        return R.layout.fragment_podcast_info
    }

    override fun onSetupView(rootView: View) {
        setUI()
    }

    // Shows the constructor's description unchanged. An empty string leaves the view blank.
    fun setUI() {
        tvDesc.text = desc
    }

}
