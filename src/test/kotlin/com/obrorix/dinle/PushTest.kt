/*
 * Robolectric tests of push handling: the notification built from an FCM message, tapping it to
 * open the player, and ids handed from the splash to the home screen. push() builds the
 * RemoteMessage bundle directly and calls onMessageReceived on a freshly created service, so no
 * Firebase connection is involved. The tap is replayed by building MainActivity with the
 * notification's saved intent.
 */
package com.obrorix.dinle

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.obrorix.dinle.infrastructure.service.AppFirebaseMessagingService
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

class PushTest : AppTestBase() {

    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Delivers a message as FCM would, with notification keys and data keys. */
    private fun push(title: String?, image: String? = null, podcastId: String = "212") {
        // Setting gcm.n.e to 1 marks the bundle as carrying a notification, whose title, body and
        // image RemoteMessage reads from the gcm.notification keys. type, categoryId and podcastId
        // are plain data keys.
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1")
            // A null title leaves the key out, which gives the untitled case tested below.
            title?.let { putString("gcm.notification.title", it) }
            putString("gcm.notification.body", "Yeni bölüm yayında")
            image?.let { putString("gcm.notification.image", it) }
            putString("type", "podcast")
            putString("categoryId", "14")
            putString("podcastId", podcastId)
        }
        Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
    }

    private fun podcastIntent(podcastId: String) = Intent().putExtra("type", "podcast")
        .putExtra("categoryId", "14").putExtra("podcastId", podcastId)

    @Test
    fun podcastPushShowsPictureAndOpensThePlayer() {
        val main = startApp()
        push("Önceki Bölüm", podcastId = "211") // not tapped before the next push replaces it
        push("Yeni Bölüm", "https://main-host.example/files/cover.png")
        // The picture download can finish after onMessageReceived returns, so the newest title is
        // awaited. single() then shows that the second push replaced the first instead of adding
        // one.
        waitFor { shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE) == "Yeni Bölüm" }
        val n = shadowOf(manager).allNotifications.single()
        assertEquals("Yeni Bölüm", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Yeni bölüm yayında", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Default", n.channelId)
        // Either the bitmap form or the icon form of the big picture counts.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE) ?: n.extras.get(Notification.EXTRA_PICTURE_ICON))
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(listOf("podcast", "14", "212"), listOf("type", "categoryId", "podcastId").map { intent.getStringExtra(it) })

        // Tapping it while the app runs: the category's posts load and the player opens on 212.
        val fromPush = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { shadowOf(fromPush).peekNextStartedActivity() != null }
        started(fromPush, PlayerActivity::class.java)
        assertEquals(212, App.selectedPodcast.id)
        assertEquals("https://main-host.example/files/ep-212.mp3", App.mediaPlayerDataSource)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun failedImageStillNotifiesAndUntitledPostsNothing() {
        // A push without a title posts no notification at all.
        push(null)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // This image path lies outside /files/, so StubServer treats it as a post link, finds none
        // and answers 404. The notification still goes out, without a picture.
        push("Yeni Bölüm", "https://main-host.example/yok/cover.png")
        waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        val n = shadowOf(manager).allNotifications.single()
        assertEquals("Yeni Bölüm", n.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(n.extras.containsKey(Notification.EXTRA_PICTURE) || n.extras.containsKey(Notification.EXTRA_PICTURE_ICON))
    }

    @Test
    fun podcastMissingFromCategoryGivesErrorToast() {
        startApp()
        // Post 221 belongs to category 12, not 14, so looking for it among category 14's posts
        // finds nothing and gives the generic error toast.
        val main = Robolectric.buildActivity(MainActivity::class.java, podcastIntent("221")).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Bir hata oluştu.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun splashKeepsIdsUntilHomeAndOpensPlayerOnce() {
        val main = startApp(podcastIntent("212"))
        // The splash copies the ids from its intent into App.categoryId and App.podcastId, where
        // they stay for the home screen.
        assertEquals(listOf("14", "212"), listOf(App.categoryId, App.podcastId))
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        started(main, PlayerActivity::class.java)
        assertEquals(212, App.selectedPodcast.id)
        val asked = StubServer.requests().size
        // A second MainActivity must neither open the player again nor ask for category 14's
        // posts, which shows the first one used up the ids.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { true }
        assertNull(shadowOf(again).nextStartedActivity)
        assertTrue(StubServer.requests().drop(asked).none { "categories=14" in it })
    }
}
