package com.obrorix.dinle.ui.customviews

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obrorix.dinle.extensions.px

/**
 * Spacing for a horizontal row: a gap before each item, and after the last of itemCount items.
 */
class SpacesItemDecoration(private val itemCount: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = 16.px
        if (position == itemCount - 1) {
            outRect.right = 16.px
        }
    }
}
