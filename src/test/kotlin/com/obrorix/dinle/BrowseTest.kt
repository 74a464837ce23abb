/*
 * Drives the real app against the stub server: startApp from AppTestBase opens MainActivity, and
 * each test then clicks views found by their visible texts and checks which fragment is on top.
 * The helpers build on each other: rows binds every adapter position of a list, tap and showAll
 * click a row picked by its text, and idle advances the main looper so fragment changes and timed
 * page moves run. The stub server is reset before each test, and AppTestBase's @After clears App's
 * listed fields and fails the test on any RxJava error no subscriber took.
 */
package com.obrorix.dinle

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.obrorix.dinle.extensions.getTimeAgo
import com.obrorix.dinle.infrastructure.localstorage.SaveToLocalUtil
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.PlayerActivity
import com.obrorix.dinle.ui.fragments.AllItemsFragment
import com.obrorix.dinle.ui.fragments.HomeFragment
import com.obrorix.dinle.ui.fragments.PodcastFragment
import java.time.Duration
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Home, the full lists, back navigation and the local storage calls. A tall screen lays out every row. */
@Config(qualifiers = "w1500dp-h4000dp")
class BrowseTest : AppTestBase() {

    /**
     * Moves the main looper's clock forward by ms so delayed posts such as page timers run, then
     * idles once more through waitFor for work those posts queued.
     */
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); waitFor { true } }

    /**
     * Only fragments of the activity's own manager count, and single fails when none or more than
     * one of them is visible.
     */
    private fun top(main: MainActivity): Fragment = main.supportFragmentManager.fragments.single { it.isVisible }

    /**
     * requireView throws if the fragment has no view yet, so call this only after the screen is
     * shown.
     */
    private fun title(f: Fragment) = f.requireView().findViewById<TextView>(R.id.tvTitle).text.toString()

    /**
     * Needs a bound view holder for each adapter position; the !! fails for any row not laid out,
     * which is why the class asks for a very tall screen.
     */
    private fun rows(rv: RecyclerView): List<View> =
        (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }

    private fun list(main: MainActivity) = top(main).requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Matches a row whose visible texts hold text as a whole entry, not as a substring, then idles
     * briefly so the fragment transaction the click starts can run.
     */
    private fun tap(rv: RecyclerView, text: String) { rows(rv).first { text in texts(it) }.performClick(); idle(10) }

    /**
     * Looks up the home fragment by its tag, picks the home row whose texts hold header, and
     * clicks that row's tvShowAll link.
     */
    private fun showAll(main: MainActivity, header: String) {
        val home = main.supportFragmentManager.findFragmentByTag("homeFragment")!!.requireView()
        val rv = home.findViewById<RecyclerView>(R.id.recyclerView)
        rows(rv).first { header in texts(it) }.findViewById<View>(R.id.tvShowAll).performClick()
        idle(10)
    }

    @Test
    fun homeShowsTheMenuRowsAndItsItemsOpenPlayerBrowserListsAndShare() {
        val main = startApp()
        val home = main.supportFragmentManager.findFragmentByTag("homeFragment")!!.requireView()
        assertEquals("Canlı Yayın", home.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        // Texts ending in " önce" are dates relative to now, so they are dropped; the rest follow
        // layout order: the live row, the suggestion pages, then the podcasters, categories, most
        // listened and last added rows, the last with their durations.
        assertEquals(listOf(
            "Canlı Yayın: Sabah Sohbetleri", "",
            "Önerilerimiz", "Sağlıklı Uyku İçin Öneriler", "Daha iyi uyumak için akşam alışkanlıkları.",
            "Osmanlı'da Gündelik Hayat", "Çarşıdan hamama, İstanbul'da sıradan bir günün izinde.",
            "Kuantum Dünyasına Giriş", "Parçacıkların tuhaf davranışlarını sade bir dille anlatıyoruz.",
            "Tüm Konuşmacılar", "Tümünü Gör", "Can Öztürk", "Mehmet Demir", "Elif Kaya", "Ayşe Yılmaz",
            "Kategoriler", "Tümünü Gör", "Konuşmacılar", "Tarih", "Bilim ve Teknoloji", "Kültür Sanat", "Spor",
            "Sağlık ve Yaşam", "Arşiv",
            "En Çok Dinlenenler", "Tümünü Gör", "İstanbul'un Fethi", "1453 baharında kuşatmanın elli üç günü.",
            "Kara Deliklerin Sırrı", "Işığın bile kaçamadığı yerlerde neler olur?",
            "Cumhuriyet'in İlk Yılları", "Yeni devletin kuruluşu ve devrimler.",
            "Son Eklenenler", "Türk Sinemasında Kadın Yönetmenler", "41:00", "Yapay Zekâ ve Gelecek", "37:25",
            "Akdeniz Mutfağının Sırları", "00:00", "Klasik Türk Müziğine Yolculuk", "33:15",
            "Efsane Maçlar: 2002 Dünya Kupası", "55:10", "Mars'a Yolculuk", "08:45", "Kapadokya'da Bir Gün", "29:50",
            "Kurtuluş Savaşı Belgeseli", "12:30"),
            texts(home.findViewById(R.id.recyclerView)).filterNot { it.endsWith(" önce") })
        // The rows' dates count the time gone by: the end of the last hour is minutes ago.
        val hour = Calendar.getInstance().apply { set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertTrue(Date(hour.timeInMillis - 1).getTimeAgo().endsWith(" dakika önce"))

        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        // Searches only the pages the pager currently holds as children, so the page asked for
        // must be near the current one.
        fun page(title: String) = (0 until pager.childCount).map { pager.getChildAt(it) }.first { title in texts(it) }
        page("Osmanlı'da Gündelik Hayat").performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(201, App.selectedPodcast.id)
        // The list handed to the player puts 204 ahead of the tapped 201; the test pins that
        // order.
        assertEquals(listOf(204, 201, 202, 203), App.selectedPodcastList.map { it.id })

        assertEquals(0, pager.currentItem)
        // Each 5000 ms of looper time should move the pager one page on, so three waits take it
        // from page 0 to page 3.
        for (i in 1..3) {
            idle(5000)
            assertEquals(i, pager.currentItem)
        }
        // On page 3 the ad page is in reach; its click opens its link as a view intent and, as
        // checked next, leaves the selected podcast at 201.
        page("Premium Üyelik Fırsatı").performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://ads.example/offer", web.dataString)
        assertEquals(201, App.selectedPodcast.id)
        // Out of its window the pager stops scrolling (a move already due may still come), and
        // goes on once it is back.
        val holder = pager.parent as ViewGroup
        holder.removeView(pager)
        idle(5000)
        val stopped = pager.currentItem
        idle(15000)
        assertEquals(stopped, pager.currentItem)
        holder.addView(pager)
        idle(5000)
        // The four pages wrap around: if the pager stopped on 3, the next move lands on (3 + 1) %
        // 4 = 0.
        assertEquals((stopped + 1) % 4, pager.currentItem)

        // The share button wraps a text intent in a chooser; only the end of its text, the package
        // id query, is checked.
        home.findViewById<View>(R.id.ivShare).performClick()
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("details?id=com.obrorix.dinle"))

        val homeRows = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Each home row holds its own horizontal list under the same id, found inside the row
        // whose header matches.
        fun row(header: String): RecyclerView = rows(homeRows).first { header in texts(it) }.findViewById(R.id.recyclerView)
        tap(row("Tüm Konuşmacılar"), "Elif Kaya")
        assertTrue(top(main) is PodcastFragment)
        assertEquals("Elif Kaya", title(top(main)))
        waitFor { (top(main) as PodcastFragment).arrayFragments.isNotEmpty() } // Back waits for the load's spinner
        top(main).requireView().findViewById<View>(R.id.ivBack).performClick()
        idle(300)
        tap(row("Kategoriler"), "Arşiv")
        assertEquals("Arşiv", title(top(main)))

        val archive = list(main)
        assertEquals(83, archive.adapter!!.itemCount) // the 82 sub-categories of page 1 and the paging footer
        // Position 82 is the paging footer, the last item; bringing it into view is what the test
        // expects to ask for page 2.
        archive.scrollToPosition(82)
        idle(10)
        waitFor { archive.adapter!!.itemCount == 89 } // page 2 brought 7 more, and no footer after a short page
        archive.scrollToPosition(88)
        idle(10)
        // texts gives layout order, so after scrolling to 88 the last visible text belongs to the
        // last sub-category row.
        assertEquals("Arşiv 189", texts(archive).last())
        top(main).requireView().findViewById<View>(R.id.ivBack).performClick()
        idle(300)
        // Back while the full list's next page is on its way: the answer finds no view.
        val gate = holdRequests("page=3")
        showAll(main, "Kategoriler")
        val categories = top(main) as AllItemsFragment
        assertEquals("Kategoriler", title(categories))
        // isLoading turning true shows that the held request is on its way.
        waitFor { categories.isLoading }
        categories.requireView().findViewById<View>(R.id.ivBack).performClick()
        idle(300)
        // Opening the gate lets the answer arrive after the fragment has lost its view; any error
        // no subscriber takes is recorded and fails the test in AppTestBase's @After.
        gate.countDown()
        waitFor { !categories.isLoading }
        assertTrue(top(main) is HomeFragment)
    }

    @Test
    fun homeWithoutALiveFirstStreamStartsWithTheSuggestions() {
        // With the first stream off and the second on, there is no live row and the suggestions
        // lead the home list.
        StubServer.setLive(0, false)
        StubServer.setLive(1, true)
        val home = startApp().supportFragmentManager.findFragmentByTag("homeFragment")!!.requireView()
        assertEquals("Önerilerimiz", home.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        assertEquals(listOf("Sağlıklı Uyku İçin Öneriler", "Daha iyi uyumak için akşam alışkanlıkları."),
            texts(home.findViewById(R.id.recyclerView)).take(2))
    }

    @Test
    fun fullListsPageAndOpenSubCategoriesPodcastPagesAndThePlayer() {
        val main = startApp()
        showAll(main, "Kategoriler")
        // 109 entries in App's shared category result mean that both pages have arrived.
        waitFor { App.podcastAllCategoriesResult.size == 109 }
        val categories = list(main)
        assertEquals(listOf("Konuşmacılar", "Tarih", "Bilim ve Teknoloji", "Kültür Sanat", "Spor", "Sağlık ve Yaşam",
            "Arşiv", "Gezi ve Keşif"), rows(categories).flatMap { texts(it) })
        assertEquals(8, categories.adapter!!.itemCount) // the short page took the paging footer away
        // Keeps the last query parameter of each categories request after the first: exactly one
        // more page was asked for, page 2.
        assertEquals(listOf("page=2"), StubServer.requests().filter { it.contains("categories?") }.drop(1).map { it.substringAfterLast("&") })

        tap(categories, "Tarih")
        assertEquals("Tarih", title(top(main)))
        waitFor { list(main).adapter!!.itemCount == 2 }
        assertEquals(listOf("Osmanlı Tarihi", "Cumhuriyet Tarihi"), rows(list(main)).flatMap { texts(it) })
        tap(list(main), "Osmanlı Tarihi")
        assertTrue(top(main) is PodcastFragment)
        assertEquals("Osmanlı Tarihi", title(top(main)))

        // Three backs leave the PodcastFragment, Tarih and Kategoriler, which reaches home.
        repeat(3) { top(main).requireView().findViewById<View>(R.id.ivBack).performClick(); idle(300) }
        showAll(main, "En Çok Dinlenenler")
        assertEquals("En Çok Dinlenenler", title(top(main)))
        tap(list(main), "Kara Deliklerin Sırrı")
        assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(221, App.selectedPodcast.id)
        // The player is handed the whole most-listened list of 20 posts, with the tapped 221
        // selected.
        assertEquals(20, App.selectedPodcastList.size)

        top(main).requireView().findViewById<View>(R.id.ivBack).performClick(); idle(300)
        showAll(main, "Tüm Konuşmacılar")
        // page 2 of the categories brought one more podcaster, sorted in by its page number
        assertEquals(listOf("Can Öztürk", "Mehmet Demir", "Zeynep Arslan", "Elif Kaya", "Ayşe Yılmaz"), rows(list(main)).flatMap { texts(it) })
        tap(list(main), "Mehmet Demir")
        assertTrue(top(main) is PodcastFragment)
        assertEquals("Mehmet Demir", title(top(main)))
    }

    @Test
    fun backShowsTheScreenBelowAndTwiceAtHomeExits() {
        val main = startApp()
        showAll(main, "Kategoriler")
        tap(list(main), "Tarih")
        tap(list(main), "Osmanlı Tarihi")
        waitFor { (top(main) as PodcastFragment).arrayFragments.isNotEmpty() }
        // Each back pops one screen and shows the one below, checked by its title.
        for (below in listOf("Tarih", "Kategoriler")) {
            main.onBackPressed()
            idle(300)
            assertEquals(below, title(top(main)))
        }
        main.onBackPressed()
        idle(300)
        assertTrue(top(main) is HomeFragment)
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)

        // The first back at home only warns with a toast.
        main.onBackPressed()
        assertEquals("Çıkış için tekrar geri butonuna dokunun.", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100) // the app reads the wall clock
        // More than two seconds after the first, this back counts as a first press again and shows
        // a second toast instead of closing.
        main.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Çıkış için tekrar geri butonuna dokunun.", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // Right after that warning, back finishes the activity without another toast.
        main.onBackPressed()
        assertTrue(main.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun localStorageCallsSaveAndReadBack() {
        val main = startApp()
        // Each getter returns a fixed default for a key never saved: an empty string, -1, false,
        // and an empty list.
        SaveToLocalUtil.SaveString(main, "name", "Dinle")
        assertEquals("Dinle", SaveToLocalUtil.GetString(main, "name"))
        assertEquals("", SaveToLocalUtil.GetString(main, "missing"))
        SaveToLocalUtil.SaveInteger(main, "count", 42)
        assertEquals(42, SaveToLocalUtil.GetInteger(main, "count"))
        assertEquals(-1, SaveToLocalUtil.GetInteger(main, "missing"))
        // A flag set through the activity reads back through the application and the other way
        // round, so both use one store.
        SaveToLocalUtil.SetBool(main, "on", true)
        SaveToLocalUtil.SetBool(main.application, "app", true)
        assertEquals(true, SaveToLocalUtil.GetBool(main.application, "on"))
        assertEquals(true, SaveToLocalUtil.GetBool(main, "app"))
        assertEquals(false, SaveToLocalUtil.GetBool(main, "missing"))
        SaveToLocalUtil.saveArray(main, arrayListOf(4, 7, 11), "ids", "ids_size")
        assertEquals(listOf(4, 7, 11), SaveToLocalUtil.loadArray(main, "ids", "ids_size"))
        // Saving a shorter array under the same keys must read back only the new element, not the
        // old 7 and 11.
        SaveToLocalUtil.saveArray(main, arrayListOf(5), "ids", "ids_size")
        assertEquals(listOf(5), SaveToLocalUtil.loadArray(main, "ids", "ids_size"))
        assertEquals(listOf<Int>(), SaveToLocalUtil.loadArray(main, "none", "none_size"))
    }
}
