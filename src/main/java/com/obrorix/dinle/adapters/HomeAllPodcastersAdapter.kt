/*
 * Fills the horizontal all-podcasters row on the home screen, one item per element of the list it
 * is given. Each item loads the element's image into a rounded image view, shows its name, and on
 * click hands the whole element to the fragment's goPodcast. All positions share one view type and
 * the category item layout.
 */
package com.obrorix.dinle.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.obrorix.dinle.R
import com.obrorix.dinle.models.PodcastCategoriesResponseModelElement
import com.obrorix.dinle.ui.fragments.HomeFragment

/**
 * data is the list passed in by the home section; the item count is read from its size on each
 * call, not copied when the adapter is built.
 */
class HomeAllPodcastersAdapter(
    private val parentFragment: HomeFragment,
    private val data: ArrayList<PodcastCategoriesResponseModelElement>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is ignored: every item, whatever its position, uses the same category item layout
     * as HomeCategoriesAdapter.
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
     * The when has a single branch, so a holder of any other type would be left unbound.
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
         * A null img becomes an empty string for Glide, and Glide is bound to the image view's own
         * context; the click passes the full element rather than just its id.
         */
        fun bindView(
            parentFragment: HomeFragment,
            data: PodcastCategoriesResponseModelElement
        ) {

            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context).load(data.img ?: "")
                .into(itemView.findViewById<RoundedImageView>(R.id.ivItem))

            itemView.findViewById<TextView>(R.id.tvTitle).text =
                data.name

            itemView.setOnClickListener {
                parentFragment.goPodcast(data)
            }

        }
    }


}
