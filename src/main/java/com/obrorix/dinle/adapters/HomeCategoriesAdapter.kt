/*
 * Fills the horizontal category row on the home screen, one item per category element. Each item
 * loads the category image, shows its name, and on click asks the fragment to open the
 * SubCategories page filtered by that category's id. All positions share one view type and one
 * item layout.
 */
package com.obrorix.dinle.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obrorix.dinle.R
import com.obrorix.dinle.enums.PageTypes
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.ui.fragments.HomeFragment

/**
 * data is kept by reference, so getItemCount follows the list's current size.
 */
class HomeCategoriesAdapter(
    private val parentFragment: HomeFragment,
    private val data: ArrayList<PodcastCategoriesResponseModelElement>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every position uses layout_item_categories; viewType is not consulted because the adapter
     * has only one kind of item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        return CategoryItemViewHolder(
            inflater.inflate(
                R.layout.layout_item_categories,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = data.size


    /**
     * Only CategoryItemViewHolder is handled, which is the one type onCreateViewHolder returns.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CategoryItemViewHolder -> {
                holder.bindView(parentFragment, data[position])
            }

        }
    }


    class CategoryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * A null img is passed to Glide as an empty string; the listener is replaced on each bind,
         * so a recycled view always opens the category it currently shows.
         */
        fun bindView(
            parentFragment: HomeFragment,
            data: PodcastCategoriesResponseModelElement
        ) {

            Glide.with(itemView.findViewById<ImageView>(R.id.ivItem).context).load(data.img ?: "")
                .into(itemView.findViewById<ImageView>(R.id.ivItem))



            itemView.findViewById<TextView>(R.id.tvTitle).text =
                data.name

            itemView.setOnClickListener {
                // The category id is passed as the second argument, where the show-all links in
                // HomeAdapter pass null.
                parentFragment.goAllItems(PageTypes.SubCategories, data.id)
            }

        }
    }


}
