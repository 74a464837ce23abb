package com.obrorix.dinle

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.activities.MainActivity
import com.obrorix.dinle.ui.activities.SplashActivity
import com.sun.net.httpserver.HttpHandler
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.io.File
import java.util.concurrent.CountDownLatch

/** Starts the API stand-in before Robolectric creates the App, whose onCreate checks the network. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StubServer.start()
    }
}

/** The host's part for each test: the stand-in's data, Firebase's manifest provider, media info. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppTestBase {

    /** Errors that RxJava could hand to no subscriber; on a device each one ends the app. */
    private val crashes = mutableListOf<Throwable>()

    /** The MainActivity of the last startApp, to recreate it as a rotation does. */
    lateinit var mainController: ActivityController<MainActivity>

    @Before
    fun setUpHost() {
        StubServer.start()
        StubServer.reset()
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.obrorix.dinle.firebaseinitprovider")
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(180000, 0) }
    }

    @After
    fun resetApp() {
        RxJavaPlugins.reset()
        assertTrue("crashed: " + crashes.joinToString { it.stackTraceToString() }, crashes.isEmpty())
        FirebaseApp.clearInstancesForTest()
        App.menuList.clear()
        App.downloadingIdsList.clear()
        App.mediaPlayerDataSource = ""
        App.selectedPodcast = PodcastsResponseModelElement()
        App.isRadioPrepared = false
        App.isRadioPlaying = false
        App.isConnectedToInternet = true
        App.goPlayerFromNotification = false
        App.categoryId = ""
        App.podcastId = ""
        App.podcastPage = 1
    }

    /** Runs the main looper until the condition holds, while the background loads answer. */
    fun waitFor(seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("condition not met in $seconds s", condition())
    }

    /** Launches SplashActivity as the launcher does and returns the MainActivity it starts. */
    fun startApp(extras: Intent? = null): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, extras).setup().get()
        var next: Intent? = null
        waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
        mainController = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        return mainController.get().also { waitFor { true } }
    }

    /** Runs block while the stand-in serves data.json as [edit] changes it. */
    fun withData(edit: (String) -> String, block: () -> Unit) {
        val data = File.createTempFile("data", ".json")
        data.writeText(edit(File("stubs/server/data.json").readText()))
        System.setProperty("stubserver.data", data.path)
        try {
            StubServer.reset()
            block()
        } finally {
            System.clearProperty("stubserver.data")
            data.delete()
        }
    }

    /** The stand-in answers requests whose path and query hold [part] only once the latch opens. */
    fun holdRequests(part: String): CountDownLatch {
        val gate = CountDownLatch(1)
        val handler = System.getProperties()["stubserver.handler"] as HttpHandler
        System.getProperties()["stubserver.handler"] = HttpHandler { if (part in it.requestURI.toString()) gate.await(); handler.handle(it) }
        return gate
    }

    fun <T : Activity> started(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, got $intent", intent?.component?.className == type.name)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The texts of the visible views under root, in layout order. */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}
