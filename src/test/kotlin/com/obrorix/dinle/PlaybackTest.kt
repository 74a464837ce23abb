/*
 * Plays episodes through the real app and checks App's shared radioPlayer, Robolectric's shadow
 * media player and VideoView, and the downloads Hawk keeps. Each test opens MainActivity with
 * startApp, taps a post in a home row through tapHome, and picks up the started activity with
 * started, since Robolectric records a start rather than running it. tapHome finds the home row by
 * the index of its type in App.menuList, scrolls that row into view, then scrolls to item i of the
 * row's inner list. Media runs on the main looper's clock: tick advances it, and ShadowMediaPlayer
 * gives every source 180000 ms, as set in AppTestBase.
 */
package com.obrorix.dinle

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import androidx.viewpager.widget.ViewPager
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.enums.HomeItems
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.PlayerActivity
import com.obrorix.dinle.ui.activities.VideoActivity
import com.obrorix.dinle.ui.activities.VideoPlayerActivity
import com.obrorix.dinle.ui.fragments.DownloadsFragment
import com.obrorix.dinle.ui.fragments.PodcastFragment
import com.obrorix.dinle.ui.fragments.SettingsFragment
import com.orhanobut.hawk.Hawk
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer

/** The player, the mini player, downloads and the live stream. */
class PlaybackTest : AppTestBase() {

    /**
     * Filled with a post id and an extension; for example, format(211, "mp3") ends in
     * files/ep-211.mp3, the address the app is expected to play for post 211.
     */
    private val media = "https://main-host.example/files/ep-%d.%s"

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    /**
     * Advances the main looper's clock; the default of 600 ms also covers the player's poll that
     * updates its views.
     */
    private fun tick(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Compares the shadow's data source with one built from path; the message adds the source App
     * recorded, for when the two differ.
     */
    private fun assertSource(path: String) =
        assertEquals("source (app: ${App.mediaPlayerDataSource})", DataSource.toDataSource(path), shadowOf(App.radioPlayer).dataSource)
    private fun downloaded() = Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, ArrayList<PodcastsResponseModelElement>())
    private fun home(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("homeFragment")!!
        .requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /** The row at position i of the list, scrolled into view. */
    private fun item(list: RecyclerView, i: Int): View {
        // The list binds rows lazily, so this ticks in 20 ms steps until the holder for i exists.
        list.scrollToPosition(i)
        waitFor { tick(20); list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Taps item i of the home row of that type. */
    private fun tapHome(main: MainActivity, type: HomeItems, i: Int) =
        item(item(home(main), App.menuList.indexOf(type.value)).findViewById(R.id.recyclerView), i).performClick()

    @Test
    fun anEpisodePlaysWithItsControls() {
        val main = startApp()
        tapHome(main, HomeItems.MOSTLISTENED, 0) // post 211, the most listened
        val player = started(main, PlayerActivity::class.java)
        // addressChanged is true for a post picked from a list; reopening from the mini player
        // below sends false.
        assertTrue(player.intent.getBooleanExtra("addressChanged", false))
        waitFor { App.radioPlayer.isPlaying }
        assertSource(media.format(211, "mp3"))
        assertEquals("İstanbul'un Fethi", player.v<TextView>(R.id.tvPodcastTitle).text)
        // ShadowMediaPlayer reports 180000 ms: 180 s is 3 min 0 s, shown as 03:00.
        assertEquals("03:00", player.v<TextView>(R.id.tvOverallTime).text)
        val seek = player.v<SeekBar>(R.id.seekBar)
        assertEquals(180000, seek.max)
        waitFor { StubServer.views(211) == 1 } // the listen is reported to the post's link

        tick() // the poll puts the playing state on the button
        val toggle = player.v<ToggleButton>(R.id.btnPlayPause)
        toggle.performClick()
        assertFalse(App.radioPlayer.isPlaying)
        toggle.performClick()
        assertTrue(App.radioPlayer.isPlaying)
        // The third click pauses again, so the shadow player's position holds still while the
        // seeks below are checked.
        toggle.performClick()

        // Calls the activity's seek bar callbacks directly, as a finger would start, move and
        // release.
        fun drag(to: Int) { player.onStartTrackingTouch(seek); seek.progress = to; player.onStopTrackingTouch(seek) }
        fun at(ms: Int) = waitFor { App.radioPlayer.currentPosition == ms }
        drag(175000)
        at(175000)
        player.v<View>(R.id.btnForward).performClick()
        // Forward from 175000 would pass 180000, so the position stops at 179999, one ms before
        // the end.
        at(179999) // clamped to the end
        tick()
        player.v<View>(R.id.btnBackward).performClick()
        // Backward from 179999 lands 10000 ms earlier, at 169999.
        at(169999)
        drag(4000)
        player.v<View>(R.id.btnBackward).performClick()
        // Backward from 4000 would go below zero, so it stops at 0.
        at(0) // clamped to the start

        player.v<View>(R.id.btnNext).performClick()
        // Next moves to the following post of the tapped list, 221, and loads it as a new source.
        assertEquals("Kara Deliklerin Sırrı", player.v<TextView>(R.id.tvPodcastTitle).text)
        waitFor { App.radioPlayer.isPlaying }
        assertSource(media.format(221, "mp3"))
        player.v<View>(R.id.btnPrev).performClick()
        assertEquals("İstanbul'un Fethi", player.v<TextView>(R.id.tvPodcastTitle).text)
        waitFor { App.radioPlayer.isPlaying }
        assertSource(media.format(211, "mp3"))

        player.v<View>(R.id.ivShare).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Paylaş", shadowOf(dialog).title)
        // Item 0 of the share dialog sends the post's link through a chooser.
        shadowOf(dialog).clickOnItem(0)
        val chooser = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://main-host.example/istanbulun-fethi/",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun videoEpisodesGoFullScreenAndLiveRecordingsCannotSeekOrDownload() {
        val main = startApp()
        tapHome(main, HomeItems.LASTADDED, 4) // post 251, audio, before the video 223
        val player = started(main, PlayerActivity::class.java)
        waitFor { App.radioPlayer.isPlaying }
        // The next post, 223, is a video: it plays in the VideoView and the audio player stops.
        player.v<View>(R.id.btnNext).performClick()
        val video = player.v<VideoView>(R.id.videoView)
        assertEquals(View.VISIBLE, player.v<View>(R.id.videoContainer).visibility)
        assertEquals(media.format(223, "mp4"), shadowOf(video).videoURIString)
        assertFalse(App.radioPlayer.isPlaying)
        // The shadow VideoView never prepares itself, so the test sets a duration and fires the
        // prepared callback.
        shadowOf(video).setDuration(180000)
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(180000, player.v<SeekBar>(R.id.seekBar).max)
        player.v<View>(R.id.btnForward).performClick()
        assertEquals(10000, video.currentPosition)
        player.v<View>(R.id.ivFullscreen).performClick()
        val full = started(player, VideoActivity::class.java)
        val fullVideo = full.v<VideoView>(R.id.videoView)
        assertEquals(media.format(223, "mp4"), shadowOf(fullVideo).videoURIString)
        shadowOf(fullVideo).onPreparedListener.onPrepared(MediaPlayer())
        // The full screen activity starts at the 10000 ms the embedded video had reached.
        assertEquals(10000, fullVideo.currentPosition)
        player.v<View>(R.id.btnPrev).performClick() // back to the audio episode, loaded again
        waitFor { App.radioPlayer.isPlaying }
        assertSource(media.format(251, "mp3"))

        tapHome(main, HomeItems.LASTADDED, 2) // post 232, mediaTime "00:00"
        val live = started(main, PlayerActivity::class.java)
        waitFor { App.radioPlayer.isPlaying }
        assertEquals("Akdeniz Mutfağının Sırları", live.v<TextView>(R.id.tvPodcastTitle).text)
        // For this post, forward and backward take no clicks, and tapping download queues nothing
        // and leaves the icon shown.
        assertFalse(live.v<View>(R.id.btnForward).isClickable)
        assertFalse(live.v<View>(R.id.btnBackward).isClickable)
        live.v<View>(R.id.ivDownload).performClick()
        assertTrue(App.downloadingIdsList.isEmpty())
        assertEquals(View.VISIBLE, live.v<View>(R.id.ivDownload).visibility)
    }

    @Test
    fun theMiniPlayerPausesReopensAndHides() {
        val main = startApp()
        val pager = main.v<ViewPager>(R.id.viewPagerPlayer)
        assertEquals(View.GONE, pager.visibility)
        tapHome(main, HomeItems.MOSTLISTENED, 1) // post 221
        started(main, PlayerActivity::class.java)
        waitFor { App.radioPlayer.isPlaying }
        val playing = App.radioPlayer
        // Pausing and resuming MainActivity is how the test returns from the player to the home
        // screen.
        getInstrumentation().callActivityOnPause(main)
        getInstrumentation().callActivityOnResume(main) // back on the home screen
        // The mini player page is built after resume, so the test waits until its title view
        // exists.
        waitFor { tick(20); pager.findViewById<TextView>(R.id.tvNowPlaying) != null }
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals("Kara Deliklerin Sırrı", pager.findViewById<TextView>(R.id.tvNowPlaying).text)
        val toggle = pager.findViewById<ToggleButton>(R.id.btnPlayPause)
        assertTrue(toggle.isChecked)
        toggle.performClick()
        assertFalse(App.radioPlayer.isPlaying)
        toggle.performClick()
        assertTrue(App.radioPlayer.isPlaying)

        pager.findViewById<View>(R.id.layoutPlayer).performClick()
        val player = started(main, PlayerActivity::class.java)
        // Reopening from the mini player sends addressChanged as false, and the same MediaPlayer
        // keeps playing the same source.
        assertFalse(player.intent.getBooleanExtra("addressChanged", true))
        assertSame(playing, App.radioPlayer) // not restarted
        assertTrue(App.radioPlayer.isPlaying)
        assertSource(media.format(221, "mp3"))

        main.onPageScrolled(0, 0.3f, 96) // dragged part way, let go, and back on the player page
        main.onPageScrolled(1, 0f, 0)
        tick()
        assertEquals(View.VISIBLE, pager.visibility)
        // Landing on page 0 hides the pager and shows btnShowPlayer, whose click returns the pager
        // to page 1.
        pager.setCurrentItem(0, false) // swiped away
        tick()
        val show = main.v<View>(R.id.btnShowPlayer)
        assertEquals(View.VISIBLE, show.visibility)
        assertEquals(View.INVISIBLE, pager.visibility)
        show.performClick()
        tick()
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(1, pager.currentItem)
        assertEquals(View.GONE, show.visibility)
    }

    @Test
    fun downloadsAreSavedPlayedFromTheFileListedAndDeleted() {
        val main = startApp()
        tapHome(main, HomeItems.ALLPODCASTERS, 0) // Can Öztürk: 211, 212, 201, 213
        // The podcaster screen fills arrayFragments after its load, and the first of them needs a
        // view before its list can be read.
        waitFor { main.supportFragmentManager.fragments.any { it is PodcastFragment && it.arrayFragments.isNotEmpty() } }
        val podcast = main.supportFragmentManager.fragments.filterIsInstance<PodcastFragment>().single()
        waitFor { podcast.arrayFragments[0].view != null }
        val row = item(podcast.arrayFragments[0].requireView().findViewById(R.id.recyclerView), 0)
        assertEquals("İstanbul'un Fethi", row.findViewById<TextView>(R.id.tvTitle).text)
        // The download runs in the background, so the test waits until Hawk lists 211.
        row.findViewById<View>(R.id.ivDownload).performClick()
        waitFor { downloaded().any { it.id == 211 } }
        // single shows that only one download exists; its media now points at a file in the app's
        // files directory, not the web address.
        val file211 = File(downloaded().single().media!!)
        assertTrue(file211.isFile && file211.path.startsWith(main.filesDir.path))

        podcast.requireView().findViewById<View>(R.id.ivBack).performClick()
        tick()
        tapHome(main, HomeItems.MOSTLISTENED, 0) // post 211 again, now from the file
        val player = started(main, PlayerActivity::class.java)
        waitFor { App.radioPlayer.isPlaying }
        // With the file saved, the same post plays from the file and the download icon is gone.
        assertSource(file211.path)
        assertEquals(View.GONE, player.v<View>(R.id.ivDownload).visibility)
        // Next reaches 221, which is downloaded from the player itself; once the download is done,
        // both the icon and the toolbar spinner are gone.
        player.v<View>(R.id.btnNext).performClick() // post 221, from the player
        player.v<View>(R.id.ivDownload).performClick()
        waitFor { downloaded().any { it.id == 221 } }
        tick()
        assertEquals(View.GONE, player.v<View>(R.id.ivDownload).visibility)
        assertEquals(View.GONE, player.v<View>(R.id.progressBarToolbar).visibility)

        main.supportFragmentManager.findFragmentByTag("homeFragment")!!.requireView()
            .findViewById<View>(R.id.ivSettings).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is SettingsFragment && it.view != null } }
        main.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().requireView()
            .findViewById<View>(R.id.layoutDownloads).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is DownloadsFragment && it.view != null } }
        val list = main.supportFragmentManager.fragments.filterIsInstance<DownloadsFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The downloads are listed in the order they were saved.
        assertEquals(listOf("İstanbul'un Fethi", "Kara Deliklerin Sırrı"),
            (0..1).map { item(list, it).findViewById<TextView>(R.id.tvTitle).text.toString() })

        item(list, 0).performClick()
        started(main, PlayerActivity::class.java)
        waitFor { App.radioPlayer.isPlaying }
        assertSource(file211.path)

        // A long press asks for confirmation; the positive button deletes the file and drops 211
        // from the Hawk list and from the adapter.
        item(list, 0).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Silmek istediğinizden emin misiniz?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        tick()
        assertFalse(file211.exists())
        assertEquals(listOf(221), downloaded().map { it.id })
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun theLiveRowOpensTheFirstStream() {
        val main = startApp()
        val row = item(home(main), 0)
        assertTrue(texts(row).contains("Canlı Yayın: Sabah Sohbetleri"))
        row.performClick()
        // The live row opens the stream player rather than PlayerActivity, on the live stream
        // address.
        val stream = started(main, VideoPlayerActivity::class.java)
        assertEquals("https://main-host.example/files/live.mp4",
            shadowOf(stream.v<VideoView>(R.id.videoView)).videoURIString)
    }

    @Test
    fun withNoLiveStreamThereIsNoLiveRow() {
        StubServer.setLive(0, false)
        val main = startApp()
        // The live row's type is left out of menuList, so no row is built for it.
        assertFalse(App.menuList.contains(HomeItems.LIVESTREAMING.value))
        assertFalse(texts(item(home(main), 0)).contains("Canlı Yayın: Sabah Sohbetleri"))

        withData({ it.replace(Regex("\"live\": \\[[^\\]]*]"), "\"live\": []") }) { // and with no stream at all
            // startApp runs again on the edited data and replaces mainController.
            startApp()
            assertFalse(App.menuList.contains(HomeItems.LIVESTREAMING.value))
        }
    }
}
