package com.obrorix.dinle

import com.obrorix.dinle.enums.HomeItems
import com.obrorix.dinle.presentation.App
import org.junit.Assert.assertEquals
import org.junit.Test

class StartUpTest : AppTestBase() {

    @Test
    fun startUpLoadsTheListsAndOpensMain() {
        val main = startApp()
        assertEquals(listOf(14, 12, 13, 11), App.podcastAllPodcastersResult.map { it.id })
        assertEquals(HomeItems.LIVESTREAMING.value, App.menuList[0])
        println(texts(main.window.decorView))
    }
}
