/*
 * PlayerActivity plays whichever podcast App currently has selected, using App's audio player for
 * audio and the layout's VideoView when the podcast's video flag is true. setUI wires the controls
 * once. It then either starts playback for a new selection (the addressChanged extra) or copies
 * App's current player state. Finally it starts observePlayerData, which every 500 ms refreshes
 * the times and seek bar and re-runs preparePlayerUI until onDestroy sets isActivityDestroyed. The
 * flags below are shared between these callbacks. isCheckedProgrammatically keeps code-driven
 * toggle changes from pausing or resuming playback, and isVideoInitialized stops each poll from
 * reloading the video.
 */
package com.obrorix.dinle.ui.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.SeekBar

import androidx.core.app.ShareCompat

import com.bumptech.glide.Glide
import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.R
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseActivity
import com.obrorix.dinle.utils.getTimeString

import kotlinx.android.synthetic.main.activity_player.*

class PlayerActivity : BaseActivity(), SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

    // True between onStartTrackingTouch and onStopTrackingTouch; while set, onProgressChanged
    // seeks the player and polling leaves the seek bar progress alone so it does not fight the
    // user's drag.
    var isSeekbarEditing = false;
    // Set just before code assigns btnPlayPause.isChecked, so the checked-change listener clears
    // it instead of treating the change as a user tap.
    var isCheckedProgrammatically = false;
    // Set once the VideoView has been given the current podcast's URI; next and previous reset it
    // so the next preparePlayerUI call loads the new source exactly once.
    var isVideoInitialized = false;
    // True from the prepared callback until completion; until then the video getters report zeros
    // and seekPlayer does nothing.
    var isVideoPrepared = false;
    var isVideoPlaying = false;
    // When true, the completion listener consumes it instead of auto-advancing to the next
    // podcast.
    var isPodcastChangingByUser = false;
    // Checked by each scheduled poll so the 500 ms loop stops rescheduling itself after the
    // activity is gone.
    var isActivityDestroyed = false;

    override fun getContentView(): Int {
        return R.layout.activity_player
    }

    override fun onSetupView() {
        setUI()
    }

    fun setUI() {
        ivClose.setOnClickListener {
            finish()
        }

        seekBar.setOnSeekBarChangeListener(this)

        btnForward.setOnClickListener {
            if (App.selectedPodcast.video == true)
                // Skips 10000 units ahead, which is 10 seconds for video because VideoView
                // positions are milliseconds, clamped to max - 1; for example progress 50000 with
                // max 55000 seeks to 54999.
                if (seekBar.progress + 10000 < seekBar.max)
                    seekPlayer(seekBar.progress + 10000)
                else seekPlayer(seekBar.max - 1)
            else {
                if (seekBar.progress + 10000 < seekBar.max)
                    (application as App).seekPlayer(seekBar.progress + 10000)
                else (application as App).seekPlayer(seekBar.max - 1)
            }
        }

        btnBackward.setOnClickListener {
            if (App.selectedPodcast.video == true)
                // Rewinds 10000 units, clamped at zero; progress 7000 seeks to 0.
                if (seekBar.progress > 10000)
                    seekPlayer(seekBar.progress - 10000)
                else seekPlayer(0)
            else {
                if (seekBar.progress > 10000)
                    (application as App).seekPlayer(seekBar.progress - 10000)
                else (application as App).seekPlayer(0)
            }
        }

        // Seeking and downloading are disabled when the podcast has no known duration
        val isSpecial = (App.selectedPodcast.mediaTime ?: "00:00") == "00:00"
        // A null mediaTime counts as "00:00" here, so such podcasts also get dimmed, non-clickable
        // seek and download controls.
        if (isSpecial) {
            btnBackward.isClickable = false
            btnForward.isClickable = false
            progressBar.isClickable = false
            btnBackward.alpha = 0.5F
            btnForward.alpha = 0.5F
            ivDownload.isClickable = false
            ivDownload.alpha = 0.5F
        } else {
            btnBackward.isClickable = true
            btnForward.isClickable = true
            progressBar.isClickable = true
            btnBackward.alpha = 1F
            btnForward.alpha = 1F
            ivDownload.isClickable = true
            ivDownload.alpha = 1F
        }

        // After App moves to the next podcast, the video flags are cleared and playback stopped so
        // preparePlayerUI reloads the VideoView if the new selection is video, or hides it
        // otherwise.
        btnNext.setOnClickListener {
            (application as App).playNextPodcast(progressBar, btnPlayPause, tvOverallTime, seekBar)
            isVideoPlaying = false
            isVideoInitialized = false
            videoView.stopPlayback()
            preparePlayerUI()
        }

        btnPrev.setOnClickListener {
            (application as App).playPrevPodcast(progressBar, btnPlayPause, tvOverallTime, seekBar)
            isVideoPlaying = false
            isVideoInitialized = false
            videoView.stopPlayback()
            preparePlayerUI()
        }

        // Repeats the no-duration check, then hands the download to App and swaps the icon for the
        // toolbar spinner; preparePlayerUI later hides both once the podcast appears in the
        // downloaded list.
        ivDownload.setOnClickListener {
            if ((App.selectedPodcast.mediaTime ?: "00:00") == "00:00")
                return@setOnClickListener
            (application as App).downloadPodcast(App.selectedPodcast)
            progressBarToolbar.visibility = View.VISIBLE
            ivDownload.visibility = View.GONE
        }

        ivShare.setOnClickListener {
            val builder =
                AlertDialog.Builder(this)
            builder.setTitle("Payla\u015f")
            val dialogList = arrayOf<CharSequence?>("Linki Payla\u015f")
            // The activity itself receives the item click in onClick.
            builder.setItems(dialogList, this)
            builder.create().show()
        }

        preparePlayerUI()

        // A true addressChanged extra means a new selection. Audio is started through App, while
        // video is started by preparePlayerUI above, and the listen is reported in both cases.
        // Otherwise the existing audio state is restored into the views.
        if (intent?.extras?.getBoolean("addressChanged", false) == true) {
            if (App.selectedPodcast.video != true)
                (application as App).startPlayer(
                    progressBar,
                    btnPlayPause,
                    tvOverallTime,
                    seekBar
                )
            reportListening()
        } else {
            btnPlayPause.isChecked = App.isRadioPlaying
            tvCurrentTime.text =
                (application as App).currentPlayerTime
            tvOverallTime.text =
                (application as App).overallPlayerTime
            seekBar.max =
                (application as App).overallPlayerTimeForSeekBar
            seekBar.progress =
                (application as App).currentPlayerTimeForSeekBar
        }

        // Registered after the initial isChecked assignment above, so restoring the toggle's state
        // does not itself toggle playback.
        btnPlayPause.setOnCheckedChangeListener { _, _ ->
            if (App.selectedPodcast.video == true) {
                if (!isCheckedProgrammatically) {
                    if (isVideoPlaying) {
                        videoView.pause()
                        isVideoPlaying = false
                    } else {
                        videoView.start()
                        isVideoPlaying = true
                    }
                } else
                    isCheckedProgrammatically = false
            } else if (!isCheckedProgrammatically)
                (application as App).playPausePlayer(
                    btnPlayPause.isChecked
                )
            else
                isCheckedProgrammatically = false
        }

        // Hands the current video position in milliseconds to VideoActivity under "msec".
        ivFullscreen.setOnClickListener {
            val intent = Intent(this, VideoActivity::class.java)
            intent.putExtra("msec", videoView.currentPosition)
            startActivity(intent)
        }

        observePlayerData()
    }

    fun preparePlayerUI() {
        if (App.selectedPodcast.video == true) {
            // preparePlayerUI runs on every poll, so this guard keeps the URI from being set again
            // and restarting the video each 500 ms.
            if (!isVideoInitialized) {

                videoContainer.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                btnPlayPause.visibility = View.INVISIBLE
                // Stops audio before video starts so both never play at once, and forgets its
                // source so that choosing the audio again reloads it. Marking the radio
                // uninitialized also keeps the sync at the end of preparePlayerUI from copying
                // radio state onto the button.
                App.radioPlayer.stop()
                App.mediaPlayerDataSource = ""
                (application as App).isRadioInitialized = false
                videoView.setVideoURI(Uri.parse(App.selectedPodcast.media ?: ""))
                // On prepare, the toggle is forced to checked behind isCheckedProgrammatically, so
                // the listener does not pause the video being started here, and the seek bar range
                // becomes the video duration.
                videoView.setOnPreparedListener { mp ->
                    isVideoPrepared = true
                    if (!btnPlayPause.isChecked) {
                        isCheckedProgrammatically = true
                        btnPlayPause.isChecked = true
                    }
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                    progressBar.visibility = View.GONE
                    btnPlayPause.visibility = View.VISIBLE
                    tvOverallTime.text = videoView.duration.getTimeString()
                    seekBar.max = videoView.duration
                    isVideoPlaying = true
                    videoView.start()
                }
                // Reaching the end auto-advances by simulating a tap on next, unless a user-driven
                // change flag is pending.
                videoView.setOnCompletionListener {
                    isVideoPrepared = false
                    if (!isPodcastChangingByUser)
                        btnNext.performClick()
                    else isPodcastChangingByUser = false
                }
                isVideoInitialized = true
                videoView.start()
            }
        } else {
            videoContainer.visibility = View.GONE
            isVideoPlaying = false
        }
        // indexOf returns -1 when the selection is not in the list. The previous image is then
        // cleared, and because -1 < size - 1 for a non-empty list, index 0 is shown as next.
        val showingPodcastIndex = App.selectedPodcastList.indexOf(App.selectedPodcast)
        Glide.with(ivCurrentSong.context)
            .load(App.selectedPodcast.post_image ?: "")
            .into(ivCurrentSong)

        if (showingPodcastIndex > 0)
            Glide.with(ivCurrentSong.context)
                .load(App.selectedPodcastList[showingPodcastIndex - 1].post_image ?: "")
                .into(ivPrevSong)
        else ivPrevSong.setImageDrawable(null)

        if (showingPodcastIndex < App.selectedPodcastList.size - 1)
            Glide.with(ivCurrentSong.context)
                .load(App.selectedPodcastList[showingPodcastIndex + 1].post_image ?: "")
                .into(ivNextSong)
        else ivNextSong.setImageDrawable(null)

        tvPodcastTitle.text = App.selectedPodcast.title
        // Download state comes from the id list persisted in Hawk. Otherwise it comes from App's
        // in-progress ids, where a null id is looked up as 0, and the spinner or download icon is
        // shown accordingly.
        val downloadedList: ArrayList<PodcastsResponseModelElement> =
            Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, ArrayList())
        val fileObject = downloadedList.find { it.id == App.selectedPodcast.id }
        if (fileObject != null) {
            ivDownload.visibility = View.GONE
            progressBarToolbar.visibility = View.GONE
        } else {
            if (App.downloadingIdsList.contains(App.selectedPodcast.id ?: 0)) {
                ivDownload.visibility = View.GONE
                progressBarToolbar.visibility = View.VISIBLE
            } else {
                ivDownload.visibility = View.VISIBLE
                progressBarToolbar.visibility = View.GONE
            }
        }

        // Syncs the toggle with App's audio state only when the audio player is initialized and no
        // programmatic change is pending. The flag is set first so the listener ignores this
        // assignment.
        if (!isCheckedProgrammatically) {
            if ((application as App).isRadioInitialized) {
                if (btnPlayPause.isChecked != App.isRadioPlaying) {
                    isCheckedProgrammatically = true
                    btnPlayPause.isChecked = App.isRadioPlaying
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isActivityDestroyed = true
    }

    // Refreshes the player UI every 500 ms until the activity is destroyed
    fun observePlayerData() {
        // The branch is chosen per tick from the current selection, so switching between audio and
        // video podcasts changes the data source on the next poll.
        if (App.selectedPodcast.video == true) {
            // Each tick reschedules itself on a new Handler, forming a 500 ms loop that also
            // re-runs preparePlayerUI to pick up selection and download changes.
            Handler().postDelayed({
                if (!isActivityDestroyed) {
                    tvCurrentTime.text = getCurrentPlayerTime()
                    tvOverallTime.text = getOverallPlayerTime()
                    seekBar.max = getOverallPlayerTimeForSeekBar()
                    if (!isSeekbarEditing) {
                        seekBar.progress = getCurrentPlayerTimeForSeekBar()
                    }
                    preparePlayerUI()
                    observePlayerData()
                }
            }, 500)
        } else {
            Handler().postDelayed({
                if (!isActivityDestroyed) {
                    tvCurrentTime.text =
                        (application as App).currentPlayerTime
                    tvOverallTime.text =
                        (application as App).overallPlayerTime
                    seekBar.max =
                        (application as App).overallPlayerTimeForSeekBar
                    if (!isSeekbarEditing) {
                        seekBar.progress =
                            (application as App).currentPlayerTimeForSeekBar
                    }
                    preparePlayerUI()
                    observePlayerData()
                }
            }, 500)
        }
    }

    // Seeks only while the user is dragging, so progress set by polling never triggers a seek. It
    // reads the activity's seekBar field rather than the parameter.
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (isSeekbarEditing) {
            if (App.selectedPodcast.video == true) {
                seekPlayer(this.seekBar.progress)
            } else {
                (application as App).seekPlayer(this.seekBar.progress)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        isSeekbarEditing = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        isSeekbarEditing = false
    }

    // Subscribes with empty callbacks, so nothing is done with the response or an error.
    fun reportListening() {
        networkingService.reportListening(App.selectedPodcast.link ?: "")
            .compose(applySchedulers())
            .subscribe({
            }, {
            })
    }

    // These getters return "00:00" or 0 until the video is prepared, which also keeps the seek bar
    // max at 0 during loading.
    fun getCurrentPlayerTime(): String {
        return if (isVideoPrepared) {
            videoView.currentPosition.getTimeString()
        } else "00:00"
    }

    fun getOverallPlayerTime(): String {
        return if (isVideoPrepared) {
            videoView.duration.getTimeString()
        } else "00:00"
    }

    fun getCurrentPlayerTimeForSeekBar(): Int {
        return if (isVideoPrepared) {
            videoView.currentPosition
        } else 0
    }

    fun getOverallPlayerTimeForSeekBar(): Int {
        return if (isVideoPrepared) {
            videoView.duration
        } else 0
    }

    // Seeking before the video is prepared is ignored.
    fun seekPlayer(progress: Int) {
        if (isVideoPrepared) {
            videoView.seekTo(progress)
        }
    }

    // Any item of the share dialog, which has a single entry, opens a plain-text chooser with the
    // podcast link, or an empty text when the link is null.
    override fun onClick(dialog: DialogInterface?, index: Int) {
        ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setChooserTitle("Linki Payla\u015f")
            .setText(App.selectedPodcast.link ?: "")
            .startChooser()
    }
}
