/*
 * Builds the settings screen: a top container with rounded upper corners, and rows that open
 * downloads, follows, an email chooser or an advertising web page, or go back. The downloads and
 * follows rows each add a fragment over main_layout on the back stack. Each then asks MainActivity
 * to hide its other fragments.
 */
package com.obrorix.dinle.ui.fragments

import android.content.Intent
import android.graphics.Outline
import android.net.Uri
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Toast

import com.obrorix.dinle.R
import com.obrorix.dinle.extensions.px
import com.obrorix.dinle.presentation.BaseFragment
import com.obrorix.dinle.ui.activities.MainActivity

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseFragment() {
    override fun getLayout(): Int {
        return R.layout.fragment_settings
    }

    override fun onSetupView(rootView: View) {
        setUI()
    }

    fun setUI() {
        // Rounds only the top corners by extending the outline below the view's bottom edge
        layoutFirstContainer.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                // If 10.px is 30, the rectangle runs from 0 to height + 30 with radius 30. The
                // lower corner curves then lie wholly in the 30 beyond the bottom edge, and only
                // the top two show.
                outline?.setRoundRect(
                    0,
                    0,
                    view!!.width,
                    view.height + 10.px,
                    10.px.toFloat()
                )
            }
        }
        // Without this the outline only shapes the shadow; clipping makes the drawn content follow
        // it too.
        layoutFirstContainer.clipToOutline = true

        layoutDownloads.setOnClickListener {
            // add keeps the fragment beneath in place. The back stack entry lets Back pop it with
            // the last two animations, which are the pop ones.
            fragmentManager!!.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left
                )
                .add(R.id.main_layout, DownloadsFragment())
                .addToBackStack("downloadsFragment")
                .commit()
            (activity as MainActivity).hideAllFragments()
        }

        layoutFollows.setOnClickListener {
            fragmentManager!!.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left
                )
                .add(R.id.main_layout, FollowsFragment())
                .addToBackStack("followsFragment")
                .commit()
            (activity as MainActivity).hideAllFragments()
        }

        layoutContactUs.setOnClickListener {
            sendEmail()
        }

        layoutAds.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://www.sample-audio.example/reklam")
            )
            startActivity(intent)
        }

        ivBack.setOnClickListener {
            activity?.onBackPressed()
        }

    }

    fun sendEmail() {
        // The chooser lets the user pick a mail app; if starting it throws, the exception's
        // message is shown instead.
        val i = Intent(Intent.ACTION_SEND)
        i.data = Uri.parse("mailto:")
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@sample-audio.example"))
        try {
            startActivity(Intent.createChooser(i, "Mail Uygulaması Seçiniz"))
        } catch (ex: Exception) {
            Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
        }

    }

}
