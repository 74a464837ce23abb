package com.obrorix.dinle.extensions

import androidx.viewpager.widget.ViewPager

/**
 * The runnable reposts itself on the pager every interval. While the pager is detached from its
 * window, such as after its screen is closed, the post waits in the pager's own queue, so nothing
 * outside keeps the pager alive and scrolling goes on when it is attached again.
 */
fun ViewPager.autoScroll(interval: Long) {
    var scrollPosition = 0

    val runnable = object : Runnable {
        override fun run() {
            // A missing or empty adapter skips the move but keeps rescheduling.
            val pages = this@autoScroll.adapter?.count ?: 0
            if (pages > 0) {
                // Modulo wraps, so with 3 pages targets go 0, 1, 2, 0.
                this@autoScroll.setCurrentItem(scrollPosition++ % pages, true)
            }
            this@autoScroll.postDelayed(this, interval)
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
            scrollPosition = position + 1
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Nothing
        }
    })
    this.post(runnable)
}
