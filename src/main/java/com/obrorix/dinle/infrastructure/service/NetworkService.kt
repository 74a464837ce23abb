/*
 * Declares the HTTP endpoints the app calls, with each result wrapped in an RxJava Observable,
 * which needs an RxJava2 call adapter like the one RetrofitFactory installs. Relative paths
 * resolve against the base URL given to RetrofitFactory.initialize. One PHP endpoint returns live
 * streams and another returns maintenance status; the rest are WordPress REST routes for
 * categories and posts. Where per_page=100 is set, the page parameter picks which block of a
 * hundred results comes back.
 */
package com.obrorix.dinle.infrastructure.service

import com.obrorix.dinle.models.LiveStreamingsResponseModelElement
import com.obrorix.dinle.models.MaintenanceResponseModel
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.models.PodcastsResponseModelElement
import io.reactivex.Observable
import java.util.ArrayList
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface NetworkService {

    @GET("app-service/live.php")
    fun getLiveStreamings(): Observable<ArrayList<LiveStreamingsResponseModelElement>>

    @GET("wp-json/wp/v2/categories?per_page=100&exclude=27")
    fun getPodcastCategories(@Query("page") page: String): Observable<ArrayList<PodcastCategoriesResponseModelElement>>

    @GET("wp-json/wp/v2/posts?per_page=100&orderby=menu_order&order=asc")
    fun getPodcasts(@Query("categories") id: String, @Query("page") page: String): Observable<ArrayList<PodcastsResponseModelElement>>


    /**
     * Same as getPodcasts but restricted to posts whose post format is video.
     */
    @GET("wp-json/wp/v2/posts?per_page=100&filter[post_format]=post-format-video&orderby=menu_order&order=asc")
    fun getVideocasts(@Query("categories") id: String, @Query("page") page: String): Observable<ArrayList<PodcastsResponseModelElement>>


    @GET("wp-json/wp/v2/posts?meta_key=wpb_post_views_count&per_page=100&orderby=meta_value_num&order=desc")
    fun getMostListenedPodcasts(): Observable<ArrayList<PodcastsResponseModelElement>>

    /**
     * No query parameters, so page size and ordering are the server defaults.
     */
    @GET("wp-json/wp/v2/posts")
    fun getLastAddedPodcasts(): Observable<ArrayList<PodcastsResponseModelElement>>

    @GET("wp-json/wp/v2/posts?per_page=100")
    fun getSearchResult(@Query("search") q: String): Observable<ArrayList<PodcastsResponseModelElement>>

    @GET("podcastturkey/check_maintenance.php")
    fun getIfMaintenanceModeOn():Observable<MaintenanceResponseModel>

    @GET
    fun reportListening(@Url url: String):Observable<String>

}
