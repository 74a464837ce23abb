package com.obrorix.dinle.extensions

import android.os.Handler
import androidx.viewpager.widget.ViewPager
import kotlin.jvm.internal.Ref

/**
 * The Handler binds to the calling thread's looper; the runnable reposts itself every interval.
 */
fun ViewPager.autoScroll(interval: Long) {
    val handler = Handler()

    val scrollPosition = Ref.IntRef()

    val runnable = object : Runnable {
        override fun run() {
            // A missing or empty adapter skips the move but keeps rescheduling.
            val pages = this@autoScroll.adapter?.count ?: 0
            if (pages > 0) {
                // Modulo wraps, so with 3 pages targets go 0, 1, 2, 0.
                this@autoScroll.setCurrentItem(scrollPosition.element++ % pages, true)
            }
            handler.postDelayed(this, interval)
        }
    }

    this.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            // Nothing
        }

        override fun onPageSelected(position: Int) {
            // A manual swipe makes auto-scroll continue from the page after it.
            scrollPosition.element = position + 1
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Nothing
        }
    })
    handler.post(runnable)
}
