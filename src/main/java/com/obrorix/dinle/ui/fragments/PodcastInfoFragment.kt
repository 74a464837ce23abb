package com.obrorix.dinle.ui.fragments

import android.os.Bundle
import android.view.View

import com.obrorix.dinle.R
import com.obrorix.dinle.presentation.BaseFragment

import kotlinx.android.synthetic.main.fragment_podcast_info.*

class PodcastInfoFragment() : BaseFragment() {

    constructor(desc: String) : this() {
        arguments = Bundle().apply { putString("desc", desc) }
    }

    // Read from the arguments, which a fragment that the system makes again gets back too.
    private val desc get() = requireArguments().getString("desc") ?: ""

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
