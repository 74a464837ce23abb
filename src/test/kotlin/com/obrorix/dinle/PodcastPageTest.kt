/*
 * Robolectric tests that drive the podcaster page, the follows, search and settings screens
 * through MainActivity, while StubServer answers the API from its data file. The helpers build on
 * one another: frames advances the main looper by 20 ms, shown runs frames inside waitFor until
 * the newest unhidden fragment of a type exists, and openPodcaster goes from the home list's
 * podcasters row to a PodcastFragment. Timing cases use holdRequests to get a gate, count it down
 * at a chosen moment, and give answers time with settle and back. Assertions read App's static
 * fields, Hawk, the FCM topic preferences and StubServer.requests().
 */
package com.obrorix.dinle

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.sun.net.httpserver.HttpHandler
import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.enums.HomeItems
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.PlayerActivity
import com.obrorix.dinle.ui.fragments.DownloadsFragment
import com.obrorix.dinle.ui.fragments.FollowsFragment
import com.obrorix.dinle.ui.fragments.HomeFragment
import com.obrorix.dinle.ui.fragments.PodcastFragment
import com.obrorix.dinle.ui.fragments.SearchFragment
import com.obrorix.dinle.ui.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/**
 * A 1600 dp tall screen lays out many rows at once. titles() reads only attached children and
 * row() only bound holders, so the four-episode list can be checked without scrolling.
 */
@Config(qualifiers = "w400dp-h1600dp")
class PodcastPageTest : AppTestBase() {

    /**
     * Runs the main looper's tasks that fall due within the next 20 ms of Robolectric's clock, so
     * posted UI work and fragment transactions go ahead; no real time passes.
     */
    private val frames = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** The visible fragment of the given type, once it is there. */
    private fun <T : Fragment> shown(main: MainActivity, type: Class<T>): T {
        var found: T? = null
        // Takes the last fragment in the manager's list that has the type and is not hidden, so a
        // page added over a hidden one wins. frames runs in each check of the condition, so
        // pending transactions commit while waiting.
        waitFor { frames(); found = main.supportFragmentManager.fragments.lastOrNull { type.isInstance(it) && !it.isHidden }?.let(type::cast); found != null }
        return found!!
    }

    private fun rv(root: View) = root.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Throws a NullPointerException when position i has no bound holder, for example a row
     * scrolled out of view.
     */
    private fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Titles of the rows attached right now, in child order; rows without a tvTitle view are
     * dropped.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle)?.text?.toString() }

    /** Taps the i-th podcaster of the home screen's podcasters row and waits for the page's tabs, if [loaded]. */
    private fun openPodcaster(main: MainActivity, i: Int, loaded: Boolean = true): PodcastFragment {
        val home = rv(shown(main, HomeFragment::class.java).requireView())
        // The test takes the home list's row order from App.menuList: the podcasters row is looked
        // up at the index of its menu value.
        val pos = App.menuList.indexOf(HomeItems.ALLPODCASTERS.value)
        home.scrollToPosition(pos)
        // Scrolling only requests a layout; frames lets it run, so row(home, pos) then finds a
        // bound holder.
        frames()
        // row(home, pos) is the podcasters row; its own recyclerView holds the podcasters, and
        // item i of that list is tapped.
        row(rv(row(home, pos)), i).performClick()
        // With loaded false, the page is returned as soon as it shows, without waiting for the
        // ViewPager adapter. The test with a held video request needs this.
        return shown(main, PodcastFragment::class.java).also { p ->
            if (loaded) waitFor { p.requireView().findViewById<ViewPager>(R.id.viewPager).adapter != null }
            frames()
        }
    }

    /** Gives an answer already on its way the time to arrive. */
    private fun settle() = repeat(25) { Thread.sleep(20); frames() }

    private fun back(main: MainActivity) {
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun topicOps() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "")!!

    private fun follows() = Hawk.get(HawkKeys.KEY_SUBSCRIBED_CATEGORIES.value, ArrayList<PodcastCategoriesResponseModelElement>()).map { it.name }

    @Test
    fun podcastPageShowsAudioAndVideoTabsAndPlaysAnEpisode() {
        val main = startApp()
        // The second page of category 14's list is held from the start, so its answer can be let
        // go at a chosen moment further down.
        val gate = holdRequests("categories=14&page=2")
        val page = openPodcaster(main, 0)
        val v = page.requireView()
        assertEquals("Can Öztürk", v.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The cover image arrives asynchronously, so its drawable is awaited instead of read at
        // once.
        waitFor { v.findViewById<ImageView>(R.id.ivItem).drawable != null }
        val tabs = v.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Podcastler", "Videocastler", "Bilgi"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Category 14 holds audio posts 211, 212, 201, 213 (menu order) and video post 214.
        val episodes = rv(page.arrayFragments[0].requireView())
        waitFor { frames(); titles(episodes).isNotEmpty() }
        assertEquals(listOf("İstanbul'un Fethi", "Lale Devri ve Sadabad", "Osmanlı'da Gündelik Hayat", "Cumhuriyet'in İlk Yılları"), titles(episodes))
        // The next page's answer comes while the third tab shows, so the first tab has no view.
        for (tab in 1..2) { tabs.getTabAt(tab)!!.select(); frames() }
        // With tab 2 selected, ViewPager's default of one kept page on each side keeps pages 1 and
        // 2, so page 0's view is destroyed. This is checked before the held answer is released on
        // the next line.
        assertNull(page.arrayFragments[0].view)
        gate.countDown()
        // The page is short: the next page is past the end, which ends paging (no loading row).
        waitFor { page.isLastPage }
        // Confirms that the page-2 request was really sent, not skipped.
        assertTrue(StubServer.requests().any { it.contains("categories=14&page=2") })
        tabs.getTabAt(1)!!.select()
        val videos = rv(page.arrayFragments[1].requireView())
        waitFor { frames(); titles(videos).isNotEmpty() }
        assertEquals(listOf("Kurtuluş Savaşı Belgeseli"), titles(videos))
        tabs.getTabAt(2)!!.select()
        frames()
        assertEquals("Tarihçi, Osmanlı ve Cumhuriyet dönemi.", page.arrayFragments[2].requireView().findViewById<TextView>(R.id.tvDesc).text.toString())
        tabs.getTabAt(0)!!.select()
        frames()
        val episodesAgain = rv(page.arrayFragments[0].requireView())
        waitFor { frames(); titles(episodesAgain).isNotEmpty() }
        // Still four rows after coming back: the late page-2 answer added neither rows nor a
        // loading row.
        assertEquals(4, episodesAgain.adapter!!.itemCount)
        // Row 1 is post 212, second in menu order. Tapping it starts PlayerActivity with the whole
        // four-episode audio list in App.selectedPodcastList.
        row(episodesAgain, 1).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(212, App.selectedPodcast.id)
        assertEquals(4, App.selectedPodcastList.size)
    }

    @Test
    fun aFailedVideocastListStillShowsThePodcastTabs() {
        val main = startApp()
        // StubServer's contexts read the stubserver.handler property on each request, so replacing
        // it reroutes the following requests. Video-format list requests get a 500 with no body,
        // and the rest go to the saved handler. StubServer.reset() and start() put the stub's own
        // handler back.
        val handler = System.getProperties()["stubserver.handler"] as HttpHandler
        System.getProperties()["stubserver.handler"] = HttpHandler {
            if ("post-format-video" in it.requestURI.toString()) { it.sendResponseHeaders(500, -1); it.close() } else handler.handle(it)
        }
        val page = openPodcaster(main, 0)
        val episodes = rv(page.arrayFragments[0].requireView())
        waitFor { frames(); titles(episodes).isNotEmpty() }
        assertEquals("İstanbul'un Fethi", titles(episodes).first())
        // The failed video list leaves videocastsResult empty instead of failing the whole page.
        assertEquals(emptyList<Int>(), page.videocastsResult.map { it.id })
    }

    @Test
    fun backBeforeTheListsArriveDropsTheirAnswers() {
        val main = startApp()
        // Only the video list is held, so the page-1 audio request still goes out; it is awaited
        // below before going back.
        val gate = holdRequests("post-format-video")
        openPodcaster(main, 0, loaded = false)
        waitFor { StubServer.requests().any { "categories=14&page=1" in it } }
        settle()
        back(main)
        // The held answer is released only after back, so it arrives for a page that is no longer
        // shown.
        gate.countDown()
        settle()
        shown(main, HomeFragment::class.java)
        // The most recently created dialog, here from the page's loading, has to be closed after
        // back and the late answer. Had no dialog been created, this line would throw.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aRecreatedScreenKeepsThePodcastPageAndItsTabs() {
        openPodcaster(startApp(), 0)
        // recreate() destroys and rebuilds MainActivity, so the page is looked up on the new
        // activity from mainController.get().
        mainController.recreate()
        val page = shown(mainController.get(), PodcastFragment::class.java)
        assertEquals("Can Öztürk", page.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        waitFor { frames(); "İstanbul'un Fethi" in texts(page.requireView()) }
        assertEquals(3, page.requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount)
    }

    @Test
    fun offlinePodcastPageShowsTheCachedListsWithoutRequests() {
        val main = startApp()
        // The first, online visit to podcaster 1 (category 12) fills the cache that the offline
        // visit below reads.
        openPodcaster(main, 1)
        back(main)
        App.isConnectedToInternet = false
        // Requests counted from here on belong to the offline visit.
        val before = StubServer.requests().size
        val page = openPodcaster(main, 1)
        assertEquals(listOf(221, 222, 202), page.podcastsResult.map { it.id })
        assertEquals(listOf(223), page.videocastsResult.map { it.id })
        val episodes = rv(page.arrayFragments[0].requireView())
        waitFor { frames(); titles(episodes).isNotEmpty() }
        assertEquals(listOf("Kara Deliklerin Sırrı", "Yapay Zekâ ve Gelecek", "Kuantum Dünyasına Giriş"), titles(episodes))
        // No first-page list request was sent. Image requests under /files/ do not end in &page=1,
        // so they are not counted.
        assertEquals(emptyList<String>(), StubServer.requests().drop(before).filter { it.endsWith("&page=1") })
    }

    @Test
    fun followedPodcastsAreSubscribedAndListedUnderFollows() {
        val main = startApp()
        for (i in 0..1) {
            val page = openPodcaster(main, i)
            page.requireView().findViewById<ToggleButton>(R.id.btnToggleFollow).performClick()
            back(main)
        }
        assertEquals(listOf("Can Öztürk", "Mehmet Demir"), follows())
        // Podcasters 0 and 1 are categories 14 and 12, so following both queues S!14 and S!12. The
        // queue text serves as the failure message.
        assertTrue(topicOps(), topicOps().contains("S!14") && topicOps().contains("S!12"))
        shown(main, HomeFragment::class.java).requireView().findViewById<View>(R.id.ivSettings).performClick()
        shown(main, SettingsFragment::class.java).requireView().findViewById<View>(R.id.layoutFollows).performClick()
        val list = rv(shown(main, FollowsFragment::class.java).requireView())
        waitFor { frames(); list.childCount == 2 }
        assertEquals(listOf("Can Öztürk", "Mehmet Demir"), titles(list))
        row(list, 1).performClick()
        val page = shown(main, PodcastFragment::class.java)
        waitFor { page.arrayFragments.isNotEmpty() } // Back waits for the load's spinner
        val toggle = page.requireView().findViewById<ToggleButton>(R.id.btnToggleFollow)
        assertEquals("Mehmet Demir", page.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        // The toggle starts checked because Mehmet Demir is among the stored follows.
        assertTrue(toggle.isChecked)
        toggle.performClick()
        assertEquals(listOf("Can Öztürk"), follows())
        assertTrue(topicOps(), topicOps().contains("U!12"))
        back(main)
        shown(main, FollowsFragment::class.java)
        // list is the RecyclerView from before the page was opened. This passes only if
        // FollowsFragment keeps that view under the page and refreshes its rows on return.
        waitFor { frames(); list.childCount == 1 }
        assertEquals(listOf("Can Öztürk"), titles(list))
    }

    @Test
    fun searchListsResultsForThreeLettersAndRejectsShorterQueries() {
        val main = startApp()
        shown(main, HomeFragment::class.java).requireView().findViewById<View>(R.id.ivSearch).performClick()
        val v = shown(main, SearchFragment::class.java).requireView()
        val field = v.findViewById<EditText>(R.id.etSearch)
        val before = StubServer.requests().size
        val enter = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        // The second query has four characters but only two letters; both must be refused.
        for (short in listOf("ab", "a b ")) {
            field.setText(short)
            field.dispatchKeyEvent(enter)
            assertEquals("Daha uzun bir kelime girmeyi deneyin.", ShadowToast.getTextOfLatestToast())
            // Clearing the toast keeps the second query's check from passing on the first query's
            // toast.
            ShadowToast.reset()
        }
        frames()
        // Neither refused query sent a request.
        assertEquals(before, StubServer.requests().size)
        // StubServer lowercases search terms and titles with Turkish rules and folds ı to i, so
        // yolculuk matches titles written with Yolculuk.
        field.setText("yolculuk")
        field.dispatchKeyEvent(enter)
        val list = rv(v)
        waitFor { frames(); list.childCount == 2 }
        assertEquals(listOf("Klasik Türk Müziğine Yolculuk", "Mars'a Yolculuk"), titles(list))
        row(list, 0).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(242, App.selectedPodcast.id)

        // The screen is made again while a search is on its way; the answer finds no view.
        val gate = holdRequests("search=mars")
        field.setText("mars")
        field.dispatchKeyEvent(enter)
        mainController.recreate()
        gate.countDown()
        // Waits until the search has reached StubServer, which logs each request in its handler,
        // so settle then gives the answer time to arrive.
        waitFor { StubServer.requests().any { "search=mars" in it } }
        settle()
        // Passes only if the late answer did not crash the rebuilt activity.
        shown(mainController.get(), SearchFragment::class.java)
    }

    @Test
    fun settingsRowsOpenDownloadsFollowsMailAndAds() {
        val main = startApp()
        shown(main, HomeFragment::class.java).requireView().findViewById<View>(R.id.ivSettings).performClick()
        // settings is this first view, and the later clicks reuse it. They need SettingsFragment
        // to keep the same view after each back.
        val settings = shown(main, SettingsFragment::class.java).requireView()
        settings.findViewById<View>(R.id.layoutDownloads).performClick()
        assertEquals("İndirilenler", shown(main, DownloadsFragment::class.java).requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        back(main)
        shown(main, SettingsFragment::class.java)
        settings.findViewById<View>(R.id.layoutFollows).performClick()
        assertEquals("Takip Edilenler", shown(main, FollowsFragment::class.java).requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        back(main)
        shown(main, SettingsFragment::class.java)
        settings.findViewById<View>(R.id.layoutContactUs).performClick()
        // Contact opens a chooser that wraps an ACTION_SEND mail intent with exactly one
        // recipient.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("info@sample-audio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        settings.findViewById<View>(R.id.layoutAds).performClick()
        val ads = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ads.action)
        assertEquals("http://www.sample-audio.example/reklam", ads.dataString)
    }
}
