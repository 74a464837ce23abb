/*
 * Loads the app's startup data in a fixed chain and then opens MainActivity. The chain runs
 * maintenance check, categories, suggestions, most listened, last added, then live streams, and
 * each step starts the next one only on success. Every step except the live-stream step first
 * reads a Hawk cache and uses it only when a cached value exists and there is no connection;
 * otherwise it fetches from networkingService and refreshes the cache. Results are stored in
 * static fields on App, which later screens read. A failed request after the maintenance check
 * shows a toast and stops the chain, so MainActivity is never started.
 */
package com.obrorix.dinle.ui.activities

import android.content.Intent
import android.widget.Toast
import com.orhanobut.hawk.Hawk
import com.obrorix.dinle.R
import com.obrorix.dinle.enums.HawkKeys
import com.obrorix.dinle.enums.HomeItems
import com.obrorix.dinle.enums.PushNotificationTypes
import com.obrorix.dinle.models.LiveStreamingsResponseModelElement
import com.obrorix.dinle.models.MaintenanceResponseModel
import com.obrorix.dinle.models.Meta
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseActivity

class SplashActivity : BaseActivity(){

    override fun getContentView(): Int {
        return R.layout.activity_splash
    }

    override fun onSetupView() {
        checkIfMaintenanceModeIsOn()

        // if intent has a extra
        if (intent?.extras != null) {
            // Podcast push extras are copied to App only when type matches the podcast value and
            // both ids are non-empty. A missing id reads as "" and is rejected.
            if (intent?.extras?.getString("type") != null) {
                if (intent?.extras?.getString("type","") == PushNotificationTypes.podcast.value) {
                    if (intent?.extras?.getString("categoryId","") != "") {
                        if (intent?.extras?.getString("podcastId","") != "") {
                            App.goPlayerFromNotification = true
                            App.categoryId = intent?.extras?.getString("categoryId","") ?: ""
                            App.podcastId = intent?.extras?.getString("podcastId","") ?: ""
                        }
                    }
                }
            }
        }
    }

    // region - api request
    // check if maintenance mode on - first call
    fun checkIfMaintenanceModeIsOn() {
        // While online, the cached maintenance status is ignored and always fetched again; the
        // cache only serves offline starts.
        val result = Hawk.get<MaintenanceResponseModel>(HawkKeys.KEY_MAINTENANCE_STATUS.value,null)
        if(result != null && !App.isConnectedToInternet()) {
            this.checkMaintenanceMode(result)
        } else {
            networkingService
                .getIfMaintenanceModeOn()
                .compose(applySchedulers())
                .subscribe({ result ->
                    Hawk.put(HawkKeys.KEY_MAINTENANCE_STATUS.value,result)
                    checkMaintenanceMode(result)
                }, { e ->
                    (application as App).initializeInfrastructure()
                    reloadRetroFit()
                    this.getPodcastCategories()
                })
        }
    }

    // if not in maintenance mode, go on with getPodcastCategories
    fun checkMaintenanceMode(result: MaintenanceResponseModel) {
        // The value is a nullable Boolean, so null counts as not in maintenance.
        if(result.isInMaintenanceMode == true) {
            // The chain ends here, so the user stays on the splash screen.
            Toast.makeText(this, "Uygulamamız bakım modundadır. En kısa sürede daha kaliteli olarak buradayız. Teşekkürler.", Toast.LENGTH_LONG).show()
        } else {
            (application as App).initializeInfrastructure()
            reloadRetroFit()
            this.getPodcastCategories()
        }
    }

    // second call
    fun getPodcastCategories() {
        val result = Hawk.get<ArrayList<PodcastCategoriesResponseModelElement>>(HawkKeys.KEY_DOWNLOADED_CATEGORIES.value,null)
        if(result != null && !App.isConnectedToInternet()) {
            this.setPodcastCategories(result)
        } else {
            networkingService
                .getPodcastCategories("1")
                .compose(applySchedulers())
                .subscribe({ result ->
                    this.setPodcastCategories(result)
                    // The cache is written after setPodcastCategories has already started the next
                    // request.
                    Hawk.put(HawkKeys.KEY_DOWNLOADED_CATEGORIES.value,result)
                }, { e ->
                    if (!App.isConnectedToInternet()) {
                        Toast.makeText(this, "İnternet bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                    }
                })
        }
    }

    // on category get
    fun setPodcastCategories(result: java.util.ArrayList<PodcastCategoriesResponseModelElement>) {
        // Both lists are reset before filling, so running this again does not append duplicates.
        App.podcastCategoriesResult = arrayListOf()
        App.podcastAllPodcastersResult = arrayListOf()

        // set all categories
        App.podcastAllCategoriesResult = result

        // separate categories and podcaster categories
        result.forEach { p: PodcastCategoriesResponseModelElement ->
            if(p.parent == null || p.parent == 0) {
                App.podcastCategoriesResult.add(p)
            } else {
                val meta: Meta? = p.meta

                val pageNo: List<String>? = meta?._pageno

                val pageTitle: List<String>? = meta?._pagetitle

                if (pageTitle != null && pageNo != null) {
                    if (pageTitle.isNotEmpty() && pageNo.isNotEmpty()) {
                        if(pageTitle[0] == "konuşmacı") {
                            if(p.parent != 0) {
                                App.podcastAllPodcastersResult.add(p)
                            }
                        }
                    }
                }
            }
        }

        // podcasters ordered by their page number
        App.podcastAllPodcastersResult.sortBy { p: PodcastCategoriesResponseModelElement ->
            (p.meta?._pageno?.get(0) ?: "0").toInt()
        }

        // This continues the chain inside the same call.
        this.getSuggestions()
    }

    // third call
    fun getSuggestions() {
        val result = Hawk.get<ArrayList<PodcastsResponseModelElement>>(HawkKeys.KEY_DOWNLOADED_SUGGESTED_PODCASTS.value,null)
        if(result != null && !App.isConnectedToInternet()) {
            // The cached list replaces App's suggestions directly and is not fetched again.
            App.podcastSuggestionsResult = result
            getMostListened()
        } else {
            networkingService
                .getPodcasts("27","1")
                .compose(applySchedulers())
                .subscribe({ result ->
                    Hawk.put(HawkKeys.KEY_DOWNLOADED_SUGGESTED_PODCASTS.value,result)
                    App.podcastSuggestionsResult = result
                    getMostListened()
                }, { e ->
                    if (!App.isConnectedToInternet()) {
                        Toast.makeText(this, "İnternet bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                    }
                })
        }
    }

    // fourth call
    fun getMostListened() {
        val result = Hawk.get<ArrayList<PodcastsResponseModelElement>>(HawkKeys.KEY_DOWNLOADED_MOST_LISTENED_PODCASTS.value,null)
        if(result != null && !App.isConnectedToInternet()) {
            App.podcastMostListenedResult = result
            getLastAdded()
        } else {
            networkingService
                .getMostListenedPodcasts()
                .compose(applySchedulers())
                .subscribe({ result ->
                    Hawk.put(HawkKeys.KEY_DOWNLOADED_MOST_LISTENED_PODCASTS.value,result)
                    App.podcastMostListenedResult = result
                    getLastAdded()
                }, { e ->
                    if (!App.isConnectedToInternet()) {
                        Toast.makeText(this, "İnternet bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                    }
                })
        }
    }

    // fifth call
    fun getLastAdded() {
        val result = Hawk.get<ArrayList<PodcastsResponseModelElement>>(HawkKeys.KEY_DOWNLOADED_LAST_ADDED_PODCASTS.value,null)
        if(result != null && !App.isConnectedToInternet()) {
            App.podcastLastAddedResult = result
            getLiveStreamings()
        } else {
            networkingService
                .getLastAddedPodcasts()
                .compose(applySchedulers())
                .subscribe({ result ->
                    // remove repeating
                    val arrayList: ArrayList<PodcastsResponseModelElement> = arrayListOf()
                    arrayList.addAll(result)
                    arrayList.removeAll { podcast ->
                        App.podcastSuggestionsResult.contains(podcast)
                    }
                    // The filtered list is the one cached, so the offline path above reuses it
                    // without filtering again.
                    Hawk.put(HawkKeys.KEY_DOWNLOADED_LAST_ADDED_PODCASTS.value,arrayList)
                    App.podcastLastAddedResult = arrayList
                    getLiveStreamings()
                }, { e ->
                    if (!App.isConnectedToInternet()) {
                        Toast.makeText(this, "İnternet bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                    }
                })
        }
    }

    // adds live streaming to the menu when the first stream is live
    fun getLiveStreamings() {
        // Offline, live streams are skipped and no live item is added, but the user still reaches
        // MainActivity.
        if (App.isConnectedToInternet()) {
            networkingService
                .getLiveStreamings()
                .compose(applySchedulers())
                .subscribe({ result ->
                    App.liveStreamingsResult=result
                    val listing: LiveStreamingsResponseModelElement? = result.firstOrNull()
                    // Only the first stream decides; when it is live, its item goes to the top of
                    // the menu. An empty list adds no item.
                    if(listing?.live == true) {
                        App.menuList.add(0,HomeItems.LIVESTREAMING.value)
                    }

                    // redirect if everything is okay
                    redirectMain()

                }, { e ->
                    if (!App.isConnectedToInternet()) {
                        Toast.makeText(this, "İnternet bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Bir hata oluştu.", Toast.LENGTH_LONG).show()
                    }
                })
        } else {
            redirectMain()
        }
    }

    // endregion

    // region - other functions

    fun redirectMain() {
        // The splash activity is not finished here, so it stays in the back stack.
        startActivity(Intent(this, MainActivity::class.java))
    }

    // endregion
}
