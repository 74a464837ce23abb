/*
 * Plays the first live stream in App.liveStreamingsResult in the layout's VideoView. When the view
 * is set up, it attaches a MediaController, sets the stream URI and starts playback once the video
 * reports it is prepared. The progress overlay is hidden at that point, or straight away if setup
 * throws; in that case a toast is shown and the activity closes.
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

class VideoPlayerActivity : BaseActivity() {
    override fun onSetupView() {
        playVideo()
    }

    override fun getContentView(): Int {
        return R.layout.activity_video_player
    }

    fun playVideo() {
        try {
            window.setFormat(PixelFormat.TRANSLUCENT)
            val controller = MediaController(this)
            controller.setAnchorView(findViewById<VideoView>(R.id.videoView))
            // An empty list throws here, and control goes to the catch, which closes the screen.
            val url: String = App.liveStreamingsResult[0].url ?: ""
            val mediaUri = Uri.parse(url)
            findViewById<VideoView>(R.id.videoView).setMediaController(controller)
            findViewById<VideoView>(R.id.videoView).setVideoURI(mediaUri)
            findViewById<VideoView>(R.id.videoView).requestFocus()
            // The listener runs later, outside the try, so only failures during setup reach the
            // catch.
            findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
                findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.GONE
                findViewById<VideoView>(R.id.videoView).start()
            }
        } catch (e: Exception) {
            findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.GONE
            Toast.makeText(this, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
