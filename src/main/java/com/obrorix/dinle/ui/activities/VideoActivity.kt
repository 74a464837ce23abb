/*
 * Plays the media URL of App.selectedPodcast in the layout's VideoView with a standard
 * MediaController. A progress overlay stays visible until the player is prepared. Once prepared,
 * playback starts at the "msec" intent extra. If setup throws, the activity hides the overlay,
 * shows a toast and closes.
 */
package com.obrorix.dinle.ui.activities

import android.graphics.PixelFormat
import android.net.Uri
import android.view.View
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.VideoView
import com.obrorix.dinle.R
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseActivity

class VideoActivity : BaseActivity() {

    override fun getContentView(): Int {
        return R.layout.activity_video
    }

    override fun onSetupView() {
        // play video
        playVideo()
    }

    fun playVideo() {
        try {
            window.setFormat(PixelFormat.TRANSLUCENT)

            val mediaController= MediaController(this)
            mediaController.setAnchorView(findViewById<VideoView>(R.id.videoView))

            // media url of the selected podcast
            val media=App.selectedPodcast.media
            // A null media value becomes an empty Uri rather than an exception.
            val uri= Uri.parse(media ?: "")

            findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)
            findViewById<VideoView>(R.id.videoView).setVideoURI(uri)
            findViewById<VideoView>(R.id.videoView).requestFocus()

            findViewById<VideoView>(R.id.videoView).setOnPreparedListener { mediaPlayer ->
                findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.GONE

                // With no "msec" extra, playback starts from 0.
                findViewById<VideoView>(R.id.videoView).seekTo(intent.getIntExtra("msec",0))
                findViewById<VideoView>(R.id.videoView).start()
            }
        } catch (e: Exception) {
            // This catch covers only the setup above. Errors raised later in the prepared listener
            // or during playback are not handled here.
            findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.GONE
            Toast.makeText(this, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
