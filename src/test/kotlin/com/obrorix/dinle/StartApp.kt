package com.obrorix.dinle

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the app from SplashActivity against the API stand-in,
 * prints what the home screen shows and writes its screenshot to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestBase() {

    @Test
    fun start() {
        val root = startApp().window.decorView
        val end = System.currentTimeMillis() + 3000
        waitFor { System.currentTimeMillis() > end } // lets the images arrive
        root.measure(1080 or 0x40000000, 1920 or 0x40000000)
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen: " + texts(root).filter { it.isNotBlank() }.joinToString(" | "))
        println("Screenshot: target/home.png")
    }
}
