/*
 * Holds one shared Gson instance built with a given date format; getInstance returns null until
 * initialize runs, and each initialize call replaces it.
 */
package com.obrorix.dinle.infrastructure.mapper

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonFactory {
    private var instance: Gson? = null

    fun getInstance(): Gson? {
        return instance
    }

    @SuppressLint("SimpleDateFormat")
    fun initialize(dateFormat: String) {
        instance = GsonBuilder()
            .setDateFormat(dateFormat)
            .create()
    }
}
