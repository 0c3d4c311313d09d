// Stand-in for the auto image slider's SliderViewAdapter: the pages SliderView shows, made through
// one view holder that is bound again for each page.
package com.smarteist.autoimageslider

import android.view.View
import android.view.ViewGroup

abstract class SliderViewAdapter<VH : SliderViewAdapter.ViewHolder> {
    private var holder: VH? = null

    abstract fun getCount(): Int

    abstract fun onCreateViewHolder(parent: ViewGroup?): VH

    abstract fun onBindViewHolder(viewHolder: VH?, position: Int)

    /** The page at [position], bound into the holder this adapter keeps for [parent]. */
    internal fun pageView(parent: ViewGroup, position: Int): View {
        val h = holder ?: onCreateViewHolder(parent).also { holder = it }
        onBindViewHolder(h, position)
        return h.itemView
    }

    abstract class ViewHolder(val itemView: View)
}
