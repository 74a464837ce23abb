/*
 * Lists a podcast's episodes from PodcastFragment.podcastsResult and adds one loading row at the
 * end while isLastPage is false. Each episode row is styled by its position so the list reads as
 * one rounded card: the first row rounds its top corners, the last row switches to a bottom-only
 * layout, and a lone row is rounded on all sides. The download icon's alpha encodes its state (1
 * ready, 0.5 done or unavailable, 0 in progress). That state is derived from
 * PodcastEpisodesFragment.downloadedList and App.downloadingIdsList, and it is checked again on
 * tap. Row taps go to PodcastFragment.goPlayer and download taps go to downloadPodcast.
 */
package com.obrorix.dinle.adapters

import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.obrorix.dinle.R
import com.obrorix.dinle.enums.PageViewTypes
import com.obrorix.dinle.extensions.getTimeAgo
import com.obrorix.dinle.extensions.px
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.fragments.PodcastEpisodesFragment
import com.obrorix.dinle.ui.fragments.PodcastFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PodcastEpisodesAdapter(
    private val parentFragment: PodcastFragment,
    private val fragment: PodcastEpisodesFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // Loading rows reuse AllItemsAdapter's loading holder, and every other view type gets an
        // episode row.
        if (viewType == PageViewTypes.Loading.value) {
            val loadingLayout = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_paging_loading,
                parent,
                false
            )
            return AllItemsAdapter.LoadingItemViewHolder(
                loadingLayout
            )
        } else {
            val podcastsItem = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_item_podcast_episode,
                parent,
                false
            )
            return PodcastItemViewHolder(
                podcastsItem
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the extra slot at index podcastsResult.size is a loading row, and only while more
        // pages may follow. For example, with 20 episodes and isLastPage false, positions 0–19 are
        // episodes and position 20 is loading.
        return if (parentFragment.isLastPage || position != parentFragment.podcastsResult.size) {
            PageViewTypes.AllPodcasters.value
        } else {
            PageViewTypes.Loading.value
        }
    }

    override fun getItemCount(): Int {
        // The extra slot for the loading row exists only until the last page is reached.
        return if (!parentFragment.isLastPage)
            parentFragment.podcastsResult.size + 1
        else
            parentFragment.podcastsResult.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The holder type decides the branch. The loading holder never indexes podcastsResult,
        // which would be out of range at the extra slot.
        if (holder is PodcastItemViewHolder) {
            holder.bindView(
                parentFragment,
                parentFragment.podcastsResult[position],
                parentFragment.podcastsResult,
                position,
                parentFragment.podcastsResult.size,
                fragment.downloadedList
            )
        } else if (holder is AllItemsAdapter.LoadingItemViewHolder) {
            holder.bindView()
        }
    }

    class PodcastItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bindView(
            parentFragment: PodcastFragment,
            data: PodcastsResponseModelElement,
            list: ArrayList<PodcastsResponseModelElement>,
            position: Int,
            size: Int,
            downloadedList: ArrayList<PodcastsResponseModelElement>
        ) {
            // Holders are recycled, so the outline is cleared here and reassigned below only for a
            // lone row or the first row. Middle and last rows then carry no stale rounding.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                null
            // A single episode is shown as a fully rounded card, with no divider and no
            // bottom-only piece.
            if(size == 1) {
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                    object :
                        ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline?) {
                            outline?.setRoundRect(
                                0,
                                0,
                                view.width,
                                view.height,
                                10.px.toFloat()
                            )
                        }
                    }
                itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility =
                    View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility =
                    View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility =
                    View.GONE
            } else {
                // The first of several rows gets a top-rounded card with a divider under it.
                if (position == 0) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility =
                        View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility =
                        View.VISIBLE
                    // Outline extends below the view so only the top corners are rounded
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider =
                        object :
                            ViewOutlineProvider() {
                            override fun getOutline(view: View, outline: Outline?) {
                                outline?.setRoundRect(
                                    0,
                                    0,
                                    view.width,
                                    view.height + 10.px,
                                    10.px.toFloat()
                                )
                            }
                        }
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility =
                        View.VISIBLE
                } else if (position == size - 1) {
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility =
                        View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility =
                        View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility =
                        View.GONE
                } else {
                    // Middle rows are plain white content with a divider and no rounding.
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility =
                        View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility =
                        View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility =
                        View.VISIBLE
                }
            }

            // Clipping applies whatever outline was set above. With a null provider there is no
            // outline, so nothing is rounded.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true

            // The alpha is reset because a recycled holder may still show the previous episode's
            // download state.
            itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 1f
            // Downloads are enabled only while the episode's mediaTime is set and not "00:00". A
            // null counts as "00:00".
            if((data.mediaTime ?: "00:00") != "00:00") {
                itemView.findViewById<ImageView>(R.id.ivDownload).isClickable = true
                var isDownloaded = false
                // Episodes are matched against the downloaded list by id, not by object equality.
                for (item in downloadedList) {
                    if (item.id == data.id) {
                        isDownloaded = true
                        break
                    }
                }
                if (isDownloaded) {
                    itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 0.5f
                    itemView.findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                } else {
                    // A null id is looked up as 0.
                    if (App.downloadingIdsList.contains(data.id ?: 0)) {
                        itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 0f
                        itemView.findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 1f
                        itemView.findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.GONE
                    }
                }
            } else {
                // An unavailable download is dimmed to 0.5, the same as a finished one, so the tap
                // check below also ignores it.
                itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 0.5f
                itemView.findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE
                itemView.findViewById<ImageView>(R.id.ivDownload).isClickable = false
            }

            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context).load(
                data.post_image ?: ""
            ).into(
                itemView.findViewById<ImageView>(R.id.ivItem)
            )
            itemView.findViewById<TextView>(R.id.tvTitle).text = data.title

            // The pattern expects timestamps without a zone, such as 2021-03-05T14:30:00. They are
            // read with English month and day rules in the default time zone.
            val dateFormatInput = "yyyy-MM-dd'T'HH:mm:ss"
            val locale = Locale.ENGLISH

            val inputFormat = SimpleDateFormat(dateFormatInput, locale)
            // A null modified value falls back to the current time. A string that does not match
            // the pattern makes parse throw.
            val dateResult = data.modified?.let { inputFormat.parse(it) } ?: Date()

            itemView.findViewById<TextView>(R.id.tvDate).text = dateResult.getTimeAgo()
            itemView.findViewById<TextView>(R.id.tvDuration).text = data.mediaTime ?: "00:00"

            itemView.setOnClickListener {
                // The third argument is true when this episode is != App.selectedPodcast, that is,
                // when it is not the episode already selected.
                parentFragment.goPlayer(data, list, App.selectedPodcast != data)
            }
            itemView.findViewById<ImageView>(R.id.ivDownload).setOnClickListener {
                // Alpha doubles as state here: only the ready value 1 passes the 0.7 threshold, so
                // done (0.5) and in-progress (0) icons ignore taps. The row switches to the
                // spinner before downloadPodcast is called.
                if(itemView.findViewById<ImageView>(R.id.ivDownload).alpha > 0.7f) {
                    itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 0f
                    itemView.findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                    parentFragment.downloadPodcast(data)
                }
            }
        }
    }
}
