/*
 * Lists a videocast's episodes with paging and download state. The episodes, paging flag and
 * download action come from PodcastFragment, and the downloaded list comes from
 * VideocastEpisodesFragment, all read again on every call. While isLastPageVideocast is false,
 * getItemCount adds one slot after the episodes, getItemViewType marks it as a loading row, and
 * onCreateViewHolder inflates it with AllItemsAdapter's loading holder. Episode rows choose their
 * card shape from position and size, then set the download icon and progress bar from
 * downloadedList and App.downloadingIdsList. The icon's alpha doubles as its download state, and
 * its click handler reads it back before calling downloadPodcast.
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
import com.obrorix.dinle.extensions.px
import com.obrorix.dinle.extensions.getTimeAgo
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.ui.fragments.PodcastFragment
import com.obrorix.dinle.ui.fragments.VideocastEpisodesFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideocastEpisodesAdapter(private val parentFragment : PodcastFragment,private val fragment : VideocastEpisodesFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Keyed on the value from getItemViewType; any other value produces an episode row.
        if(viewType == PageViewTypes.Loading.value){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_paging_loading, parent, false)
            return AllItemsAdapter.LoadingItemViewHolder(view)
        }
        else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_podcast_episode, parent, false)
            return PodcastItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is PodcastItemViewHolder){
            // position is always below videocastsResult.size here, since the extra slot at index
            // size gets the loading holder.
            holder.bindView(parentFragment,parentFragment.videocastsResult[position],parentFragment.videocastsResult,position,parentFragment.videocastsResult.size,fragment.downloadedList)
        }
        else if(holder is AllItemsAdapter.LoadingItemViewHolder){
            holder.bindView()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 20 episodes and more pages, the count is 21, position 20 is Loading, and
        // positions 0 to 19 use the AllPodcasters value as the episode type.
        return if(!parentFragment.isLastPageVideocast && position == parentFragment.videocastsResult.size){
            PageViewTypes.Loading.value
        } else{
            PageViewTypes.AllPodcasters.value
        }
    }

    override fun getItemCount(): Int {
        // The extra slot exists only while more pages remain; once isLastPageVideocast is true,
        // the count equals the number of episodes.
        return if(!parentFragment.isLastPageVideocast){
            parentFragment.videocastsResult.size + 1
        } else{
            parentFragment.videocastsResult.size
        }
    }

    class PodcastItemViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(parentFragment : PodcastFragment, data: PodcastsResponseModelElement,list:ArrayList<PodcastsResponseModelElement>,position:Int,size:Int,downloadedList:ArrayList<PodcastsResponseModelElement>) {
            // Reset so a recycled row does not keep a rounded outline from its last position.
            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = null
            if(size == 1){
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = object: ViewOutlineProvider() {
                    override fun getOutline(view: View?, outline: Outline?) {
                        outline?.setRoundRect(0,0,view!!.width, view.height, 10.px.toFloat())
                    }
                }
                itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
            }
            else{
                // position == size-1 means the last episode, even when a loading row follows it.
                if(position == 0){
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                    // Outline extends below the view so only the top corners are rounded
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).outlineProvider = object: ViewOutlineProvider() {
                        override fun getOutline(view: View?, outline: Outline?) {
                            outline?.setRoundRect(0,0,view!!.width, view.height + 10.px, 10.px.toFloat())
                        }
                    }
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
                else if(position == size-1){
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.GONE
                }
                else{
                    itemView.findViewById<ConstraintLayout>(R.id.layoutOnlyBottomContent).visibility = View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.layoutDivider).visibility = View.VISIBLE
                }
            }

            itemView.findViewById<ConstraintLayout>(R.id.layoutWhiteContent).clipToOutline = true
            // Reset first so a recycled row does not carry another episode's download state.
            itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 1.0f

            // Downloads depend on the episode's mediaTime; null or "00:00" disables the icon.
            if((data.mediaTime?:"00:00") != "00:00"){
                itemView.findViewById<ImageView>(R.id.ivDownload).isClickable = true
                // Matched by id only, so any entry in downloadedList with the same id marks this
                // episode as downloaded.
                val find = downloadedList.find {
                    it.id == data.id
                }
                if(find != null){
                    // 0.5 marks the episode as downloaded; the click handler's 0.7 threshold then
                    // ignores taps.
                    itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 0.5f
                    itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
                else{
                    // A null id is looked up as 0.
                    if(App.downloadingIdsList.contains(data.id?:0)){
                        // 0.0 hides the icon so the progress bar stands in its place while the
                        // download runs.
                        itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 0.0f
                        itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    }
                    else{
                        itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 1.0f
                        itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                }
            }
            else{
                // Episodes without a real duration get the same dimmed 0.5 as downloaded ones, so
                // the click handler rejects them too.
                itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 0.5f
                itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivDownload).isClickable = false
            }

            Glide.with(itemView.findViewById<RoundedImageView>(R.id.ivItem).context).load(data.post_image?:"").into(itemView.findViewById<RoundedImageView>(R.id.ivItem))
            itemView.findViewById<TextView>(R.id.tvTitle).text = data.title
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            // A null modified falls back to the current time; text that does not match the pattern
            // makes parse throw a ParseException.
            val date = data.modified?.let { dateFormatter.parse(it) } ?: Date()
            itemView.findViewById<TextView>(R.id.tvDate).text = date.getTimeAgo()
            // Shows "00:00" when mediaTime is null, the same value that disables downloads above.
            itemView.findViewById<TextView>(R.id.tvDuration).text = data.mediaTime?:"00:00"
            itemView.setOnClickListener {
                // The third argument is true only when this episode is not equal to
                // App.selectedPodcast.
                parentFragment.goPlayer(data,list,App.selectedPodcast != data)
            }
            // Download only starts while the icon is fully visible (not downloaded, not in progress)
            itemView.findViewById<ImageView>(R.id.ivDownload).setOnClickListener {
                // Example: alpha 1.0 passes, while 0.5 (downloaded or no duration) and 0.0
                // (downloading) do not. The icon switches to the progress state before
                // downloadPodcast runs, so a second tap is ignored.
                if(itemView.findViewById<ImageView>(R.id.ivDownload).alpha > 0.7){
                    itemView.findViewById<ImageView>(R.id.ivDownload).alpha = 0.0f
                    itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    parentFragment.downloadPodcast(data)
                }
            }
        }
    }
}
