/*
 * Holds one shared Retrofit instance for the whole app: initialize builds it from a base URL and a
 * Gson, and create turns a Retrofit interface into a callable service. initialize must run before
 * create, because create dereferences the field with !! and throws while it is still null. Calling
 * initialize again replaces the instance for later create calls only.
 */
package com.obrorix.dinle.infrastructure.network

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitFactory {

        private  var retrofit:  Retrofit? = null

        fun <T> create(service: Class<T>) : T{
            return retrofit!!.create(service)
        }

        fun initialize(baseUrl: String, gson: Gson){
            // BODY level logs full request and response bodies for every call made through this
            // client.
            val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
            val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)

            httpClient.addInterceptor(logging)
            val client: OkHttpClient = httpClient.build()

            // Scalars is registered before Gson, so a String response such as reportListening's is
            // read as raw text rather than parsed as JSON.
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()


        }

        fun getInstance(): Retrofit ?{
            return retrofit
        }
}
