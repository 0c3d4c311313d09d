/*
 * Shows the images picked for a new post, each with a remove button. The adapter edits the list
 * passed to it in place, so whoever holds that list sees the removals. After each removal it asks
 * AddPostActivity to refresh its image count.
 */
package net.symevio.fooddiary.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.MediaItemBinding
import net.symevio.fooddiary.ui.AddPostActivity

class MediaAdapter(private val mediaUriList: ArrayList<String>) :
    RecyclerView.Adapter<MediaAdapter.MyViewHolder>() {

    inner class MyViewHolder(private val binding: MediaItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(media: String) {
            binding.imageView.load(media) {
                placeholder(R.drawable.ic_no_image)
                error(R.drawable.ic_no_image)
                crossfade(true)
                crossfade(200)
            }

            binding.imageButton.setOnClickListener {
                // For example, with three images, tapping the second removes index 1 and announces
                // that removal. It then rebinds positions from 1 onward, so the remaining rows'
                // images and buttons match their new indexes.
                mediaUriList.removeAt(layoutPosition)
                notifyItemRemoved(layoutPosition)
                notifyItemRangeChanged(layoutPosition, mediaUriList.size)

                //Update text view (count images)
                // The host must be AddPostActivity. Any other context makes this cast throw before
                // updateText runs.
                (itemView.context as AddPostActivity).updateText()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val binding = MediaItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MyViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(mediaUriList[position])
    }

    override fun getItemCount(): Int {
        return mediaUriList.size
    }
}
