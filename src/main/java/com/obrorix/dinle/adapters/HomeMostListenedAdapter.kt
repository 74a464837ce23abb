/*
 * Shows up to the first three "most listened" podcasts as RecyclerView rows, each with a
 * Glide-loaded image, title and excerpt. Tapping a row calls `HomeFragment.goPlayer` with the
 * item, the full list and whether it differs from `App.selectedPodcast`.
 */
package com.obrorix.dinle.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obrorix.dinle.R
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.fragments.HomeFragment
import kotlinx.android.synthetic.main.layout_item_mostlistened.view.*

class HomeMostListenedAdapter(private val parentFragment: HomeFragment, private val data: ArrayList<PodcastsResponseModelElement>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(
            parent.context
        )
        val view: View =
            inflater.inflate(R.layout.layout_item_mostlistened, parent, false)
        return MostListenedItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // This caps the row count at three: a 5-item list shows 3 rows, and a 2-item list shows 2.
        return if (data.size < 3) {
            data.size
        } else 3
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MostListenedItemViewHolder -> {
                // The full list is passed on, not only the three rows shown, so the player
                // receives every item.
                holder.bindView(parentFragment, data[position], data)
            }
        }
    }

    class MostListenedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(parentFragment: HomeFragment, data: PodcastsResponseModelElement, list: java.util.ArrayList<PodcastsResponseModelElement>) {
            Glide.with(itemView.ivItem.context).load(data.post_image ?: "").into(itemView.ivItem)
            itemView.tvTitle.text = data.title
            itemView.tvDesc.text = data.excerpt
            itemView.setOnClickListener {
                // The last argument is true only when the tapped item differs from the currently
                // selected podcast.
                parentFragment.goPlayer(data, list, App.selectedPodcast != data)
            }
        }
    }

}
