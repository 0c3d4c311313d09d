/*
 * Feeds image URLs to an auto image slider, one slide per URL, so the slide count is the list
 * size. Each URL loads into the slide's image view with a short fade, and a no-image drawable
 * shows while loading or on failure.
 */
package net.symevio.fooddiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import coil.load
import com.smarteist.autoimageslider.SliderViewAdapter
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ImageSliderLayoutItemBinding

class SliderAdapter(private val context: Context, private var mediaUrlList: ArrayList<String>) :
        SliderViewAdapter<SliderAdapter.SliderAdapterVH>() {

    override fun getCount(): Int = mediaUrlList.size

    inner class SliderAdapterVH(private val binding: ImageSliderLayoutItemBinding) :
            SliderViewAdapter.ViewHolder(binding.root) {

        fun bind(mediaUrl: String) {
            binding.ivAutoImageSlider.load(mediaUrl) {
                crossfade(true)
                // Sets the fade length to 200 ms.
                crossfade(durationMillis = 200)
                placeholder(R.drawable.ic_no_image)
                error(R.drawable.ic_no_image)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup?): SliderAdapterVH {
        // The slider library types parent and holder as nullable. The !! here and in
        // onBindViewHolder throws if it ever passes null.
        val binding = ImageSliderLayoutItemBinding.inflate(LayoutInflater.from(parent!!.context), parent, false)
        return SliderAdapterVH(binding)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapterVH?, position: Int) {
        viewHolder!!.bind(mediaUrlList[position])
    }
}
