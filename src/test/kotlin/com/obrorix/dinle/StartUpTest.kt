/*
 * Robolectric tests of start-up: SplashActivity checks for maintenance, loads the category,
 * podcaster and home lists into App's static fields and opens MainActivity, or stops on a toast.
 * ids() takes a snapshot of the five lists' ids so that an offline start can be compared with an
 * online one. api() reads StubServer's request log without image downloads.
 */
package com.obrorix.dinle

import android.app.Activity
import com.obrorix.dinle.enums.HomeItems
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

class StartUpTest : AppTestBase() {

    private fun ids() = listOf(App.podcastCategoriesResult, App.podcastAllPodcastersResult).map { l -> l.map { it.id } } +
        listOf(App.podcastSuggestionsResult, App.podcastMostListenedResult, App.podcastLastAddedResult).map { l -> l.map { it.id } }

    /** The API requests so far (images left out: Glide loads them at its own pace). */
    private fun api() = StubServer.requests().filterNot { it.startsWith("/files/") }

    /** Starts the splash and waits until it shows a toast; returns the splash. */
    private fun splashUntilToast(): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return splash
    }

    @Test
    fun startUpLoadsTheListsAndOpensMain() {
        val main = startApp()
        // Category ids come sorted ascending because StubServer sorts categories by id.
        assertEquals(listOf(2, 3, 4, 5, 6, 7, 9), App.podcastCategoriesResult.map { it.id })
        assertEquals(listOf(14, 12, 13, 11), App.podcastAllPodcastersResult.map { it.id })
        assertEquals(listOf(243, 222, 232, 242, 251, 223, 261, 214), App.podcastLastAddedResult.map { it.id })
        // The live row leads the menu.
        assertEquals(HomeItems.LIVESTREAMING.value, App.menuList[0])
        println(texts(main.window.decorView))
    }

    @Test
    fun maintenanceKeepsTheSplash() {
        StubServer.setMaintenance(true)
        val splash = splashUntilToast()
        assertEquals("Uygulamamız bakım modundadır. En kısa sürede daha kaliteli olarak buradayız. Teşekkürler.",
            ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(splash).nextStartedActivity)
        // Under maintenance, nothing but the maintenance check is requested.
        assertEquals(listOf("/podcastturkey/check_maintenance.php"), api())
    }

    @Test
    fun offlineStartUpUsesTheCache() {
        startApp()
        val online = ids()
        // As in a new process: the lists are empty and the menu has no live row.
        App.podcastCategoriesResult = arrayListOf(); App.podcastAllPodcastersResult = arrayListOf()
        App.podcastSuggestionsResult = arrayListOf(); App.podcastMostListenedResult = arrayListOf()
        App.podcastLastAddedResult = arrayListOf()
        App.menuList.remove(HomeItems.LIVESTREAMING.value)
        App.isConnectedToInternet = false
        // Any API request after this count would mean the cache was not used.
        val asked = api().size

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // The offline start rebuilds the same five lists, in the same order, from the cache.
        assertEquals(online, ids())
        assertEquals(asked, api().size)
        // The live row is not put back while offline.
        assertFalse(HomeItems.LIVESTREAMING.value in App.menuList)
    }

    @Test
    fun failedCategoryRequestGivesErrorToast() {
        // A category whose parent the server cannot read: the categories request answers 400.
        withData({ it.replace("\"slug\": \"tarih\", \"parent\": 0", "\"slug\": \"tarih\", \"parent\": \"yok\"") }) {
            val splash = splashUntilToast()
            assertEquals("Bir hata oluştu.", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(splash).nextStartedActivity)
            // The edited parent "yok" makes the stub's getAsInt throw a NumberFormatException,
            // which answers 400 rest_invalid_param. The categories request stays the last API
            // call, so nothing follows the failure.
            assertEquals("/wp-json/wp/v2/categories", api().last().substringBefore('?'))
        }
    }
}
