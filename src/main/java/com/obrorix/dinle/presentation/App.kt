/*
 * Holds the app's process-wide state and its one audio player. The companion keeps cached API
 * results, the home menu order, the podcast queue, the selected podcast, the connectivity flag and
 * the player, so every screen reads the same values. onCreate sets up storage, the menu, the
 * player, connectivity tracking, networking and push messaging. startPlayer picks a downloaded
 * path or the remote media URL, rebuilds the player through stopPlayer and prepares it
 * asynchronously, and completion advances through playNextPodcast. downloadPodcast fetches a file
 * and appends the podcast to the stored list that startPlayer searches.
 */
package com.obrorix.dinle.presentation

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.lyrebirdstudio.fileboxlib.core.FileBoxConfig
import com.lyrebirdstudio.fileboxlib.core.FileBoxProvider
import com.lyrebirdstudio.fileboxlib.core.FileBoxRequest
import com.lyrebirdstudio.fileboxlib.core.FileBoxResponse
import com.onesignal.OneSignal
import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.enums.HomeItems
import com.obrorix.dinle.infrastructure.mapper.GsonFactory
import com.obrorix.dinle.infrastructure.network.RetrofitFactory
import com.obrorix.dinle.models.LiveStreamingsResponseModelElement
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.utils.RxBus
import com.obrorix.dinle.utils.RxEvent
import com.obrorix.dinle.utils.getTimeString
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type

class App : Application() {

    /**
     * Set to true only in startPlayer, even when that call loads nothing.
     */
    var isRadioInitialized = false

    /**
     * Companion members are static and shared by all callers; each lateinit list must be assigned
     * before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var podcastMostListenedResult: ArrayList<PodcastsResponseModelElement>
        lateinit var podcastSuggestionsResult: ArrayList<PodcastsResponseModelElement>
        lateinit var podcastLastAddedResult: ArrayList<PodcastsResponseModelElement>
        lateinit var podcastAllPodcastersResult: ArrayList<PodcastCategoriesResponseModelElement>
        lateinit var podcastCategoriesResult: ArrayList<PodcastCategoriesResponseModelElement>
        lateinit var podcastAllCategoriesResult: ArrayList<PodcastCategoriesResponseModelElement>
        lateinit var liveStreamingsResult: ArrayList<LiveStreamingsResponseModelElement>
        var menuList: ArrayList<Int> = ArrayList()
        /**
         * Ids of downloads in progress, added by downloadPodcast and removed when that download
         * errors or completes; a podcast with no id is tracked as 0.
         */
        var downloadingIdsList: ArrayList<Int> = ArrayList()
        lateinit var selectedPodcastList: ArrayList<PodcastsResponseModelElement>
        /**
         * stopPlayer replaces this instance, so callers should read it again rather than keep a
         * reference.
         */
        lateinit var radioPlayer: MediaPlayer
        /**
         * The path or URL currently loaded into radioPlayer; an empty value means nothing is
         * loaded, and startPlayer compares against it to avoid reloading the same source.
         */
        var mediaPlayerDataSource = ""
        var selectedPodcast: PodcastsResponseModelElement = PodcastsResponseModelElement()
        var isRadioPrepared = false
        var isRadioPlaying = false
        /**
         * The JvmName on the getter keeps it from clashing with the explicit
         * isConnectedToInternet() function, which would otherwise share its JVM signature.
         */
        @get:JvmName("connectedToInternet") var isConnectedToInternet: Boolean = true
        fun isConnectedToInternet() = isConnectedToInternet
        var goPlayerFromNotification = false
        var categoryId: String = ""
        var podcastId: String = ""
        var podcastPage: Int = 1
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before any Hawk.get or put, which startPlayer and downloadPodcast both use.
        Hawk.init(this).build()
        menuList.add(HomeItems.SUGGESTIONS.value)
        menuList.add(HomeItems.ALLPODCASTERS.value)
        menuList.add(HomeItems.CATEGORIES.value)
        menuList.add(HomeItems.MOSTLISTENED.value)
        menuList.add(HomeItems.LASTADDED.value)

        radioPlayer = MediaPlayer()
        radioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)

        // Each connectivity change triggers a real internet check on the io scheduler, and the
        // result is stored on the main thread; if the check fails, the app is treated as
        // connected.
        ReactiveNetwork.observeNetworkConnectivity(applicationContext)
            .flatMapSingle { ReactiveNetwork.checkInternetConnectivity() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ isConnected ->
                isConnectedToInternet = isConnected
            }, { throwable ->
                isConnectedToInternet = true
            })

        // Starts with the first host; initializeInfrastructure repeats the same setup against
        // another base URL.
        initializeInfrastructureForFirstUsage()

        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
    }

    fun initializeInfrastructureForFirstUsage() {
        GsonFactory.initialize("yyyy-MM-dd'T'HH:mm:ss")
        // The adapter registered for Any turns each primitive into its string form, through
        // JsonDateDeserializer below.
        val gson = GsonBuilder()
            .registerTypeAdapter(Any::class.java, JsonDateDeserializer())
            .create()
        RetrofitFactory.initialize("https://first-host.example/", gson)
    }


    fun initializeInfrastructure() {
        GsonFactory.initialize("yyyy-MM-dd'T'HH:mm:ss")
        val gson = GsonBuilder()
            .registerTypeAdapter(Any::class.java, JsonDateDeserializer())
            .create()
        RetrofitFactory.initialize("https://main-host.example/", gson)
    }

    fun get(context: Context): Application {
        return context.applicationContext as Application
    }

    fun playPausePlayer(isPlay: Boolean) {

        if (isPlay) {
            isRadioPlaying = true
            radioPlayer.start()
        } else {
            isRadioPlaying = false
            radioPlayer.pause()
        }
    }


    fun startPlayer(
        progressBar: ProgressBar,
        btnPlayPause: ToggleButton,
        tvOverall: TextView,
        slider: SeekBar
    ) {
        isRadioInitialized = true
        val downloadedPodcastList: ArrayList<PodcastsResponseModelElement> =
            Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, ArrayList())

        var data: String = selectedPodcast.media ?: ""

        // Prefer the locally downloaded file when one exists
        if (downloadedPodcastList.find { it -> it.id == selectedPodcast.id } != null) {
            data = downloadedPodcastList.first { it -> it.id == selectedPodcast.id }.media ?: ""
        }

        if (data != mediaPlayerDataSource && data != "") {
            // stopPlayer leaves a fresh idle player and clears mediaPlayerDataSource, so the
            // source must be stored after it, not before.
            stopPlayer()
            progressBar.visibility = View.VISIBLE
            btnPlayPause.visibility = View.INVISIBLE
            mediaPlayerDataSource = data
            radioPlayer.setDataSource(data)
            // Runs once prepareAsync finishes: it hides the spinner, sets the slider maximum to
            // the duration in milliseconds and starts playback.
            radioPlayer.setOnPreparedListener {
                isRadioPrepared = true
                progressBar.visibility = View.GONE
                btnPlayPause.visibility = View.VISIBLE
                tvOverall.text = radioPlayer.duration.getTimeString()
                slider.max = radioPlayer.duration
                radioPlayer.start()
            }
            radioPlayer.setOnCompletionListener {
                // Only a completion reported past position 0 publishes the reload event and moves
                // on to the next podcast.
                if (it.currentPosition != 0) {
                    isRadioPrepared = false
                    RxBus.publish(RxEvent.EventReloadPlayer())
                    playNextPodcast(progressBar, btnPlayPause, tvOverall, slider)
                }
            }
            radioPlayer.prepareAsync()
            // Marked as playing before preparation ends, while actual playback starts in the
            // prepared listener.
            isRadioPlaying = true
        }
    }

    /**
     * This getter and the three below return "00:00" or 0 until preparation ends, so the UI can
     * poll them without touching an unprepared player.
     */
    val currentPlayerTime: String get() {
        if (isRadioPrepared)
            return radioPlayer.currentPosition.getTimeString()
        else
            return "00:00"
    }

    val overallPlayerTime: String get() {
        if (isRadioPrepared)
            return radioPlayer.duration.getTimeString()
        else
            return "00:00"
    }

    val currentPlayerTimeForSeekBar: Int get() {
        return if (isRadioPrepared) radioPlayer.currentPosition else 0
    }

    val overallPlayerTimeForSeekBar: Int get() {
        return if (isRadioPrepared) radioPlayer.duration else 0
    }

    fun stopPlayer() {
        // The old listener calls playNextPodcast, so it is emptied before this instance is torn
        // down.
        radioPlayer.setOnCompletionListener { }
        radioPlayer.stop()
        radioPlayer.reset()
        radioPlayer.release()

        // A fresh instance, with the stream type set again, is what the next setDataSource call
        // runs on. It holds no source, so the next startPlayer loads one even if it is the same.
        radioPlayer = MediaPlayer()
        radioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayerDataSource = ""
    }

    fun seekPlayer(time: Int) {
        // Seeks made before preparation are ignored; time is in milliseconds.
        if (isRadioPrepared) {
            radioPlayer.seekTo(time)
        }
    }

    fun playNextPodcast(
        progressBar: ProgressBar,
        btnPlayPause: ToggleButton,
        tvOverall: TextView,
        slider: SeekBar
    ) {
        // indexOf relies on the model's equals. With three items and the current one at index 1,
        // playback moves to index 2; at index 2, 2 < 2 fails and nothing happens. If the current
        // podcast is absent, indexOf gives -1, and a non-empty list starts at element 0.
        if (selectedPodcastList.indexOf(selectedPodcast) < selectedPodcastList.size - 1)
            selectedPodcastList[selectedPodcastList.indexOf(selectedPodcast) + 1].let {
                selectedPodcast = it
                isRadioPlaying = false
                isRadioPrepared = false
                stopPlayer()

                // A null video flag counts as audio; for video items the player is stopped but not
                // restarted.
                if (selectedPodcast.video != true) {
                    startPlayer(progressBar, btnPlayPause, tvOverall, slider)
                }
            }
    }

    fun playPrevPodcast(
        progressBar: ProgressBar,
        btnPlayPause: ToggleButton,
        tvOverall: TextView,
        slider: SeekBar
    ) {
        // At index 0, or when the podcast is absent (-1), nothing changes.
        if (selectedPodcastList.indexOf(selectedPodcast) > 0)
            selectedPodcastList[selectedPodcastList.indexOf(selectedPodcast) - 1].let {
                selectedPodcast = it
                isRadioPlaying = false
                isRadioPrepared = false
                stopPlayer()

                if (selectedPodcast.video != true) {
                    startPlayer(progressBar, btnPlayPause, tvOverall, slider)
                }
            }
    }

    fun downloadPodcast(podcast: PodcastsResponseModelElement) {
        downloadingIdsList.add(podcast.id ?: 0)
        val fileBoxRequest = FileBoxRequest(podcast.media ?: "")
        // Each download creates its own provider and subscription; neither is kept.
        FileBoxProvider.newInstance(applicationContext, FileBoxConfig.createDefault())
            .get(fileBoxRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { response: FileBoxResponse ->
                when (response) {
                    is FileBoxResponse.Error -> //when something is wrong
                        downloadingIdsList.remove(podcast.id ?: 0)
                    is FileBoxResponse.Complete -> {
                        // This mutates the podcast passed in, so any other reference to it now
                        // points at the local file path.
                        podcast.media = response.record.readableFilePath
                        val downloadedPodcastList: ArrayList<PodcastsResponseModelElement> =
                            Hawk.get(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, ArrayList())
                        // startPlayer takes the first stored entry with a matching id, so if the
                        // same id is stored again, the earlier file path wins.
                        downloadedPodcastList.add(podcast)
                        Hawk.put(HawkKeys.KEY_DOWNLOADED_PODCASTS.value, downloadedPodcastList)
                        downloadingIdsList.remove(podcast.id ?: 0)
                    }
                    else -> {
                    }
                }
            }
    }

    /**
     * Returns a primitive's text unchanged; for example, the number 42 becomes "42". Because
     * asJsonPrimitive throws IllegalStateException on objects and arrays, only primitives can pass
     * through here.
     */
    inner class JsonDateDeserializer : JsonDeserializer<Any> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Any {
            return json.asJsonPrimitive.asString
        }
    }
}
