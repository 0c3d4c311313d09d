/*
 * Shows Google place results in a RecyclerView through data binding, where each row's layout
 * receives one GooglePlaceModel and renders from it. The list stays null until setGooglePlaces is
 * called, and every call replaces the whole list and redraws all rows.
 */
package net.symevio.fooddiary.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.symevio.fooddiary.databinding.PlaceItemLayoutBinding
import net.symevio.fooddiary.model.network.GooglePlaceModel

class GooglePlaceAdapter :
    RecyclerView.Adapter<GooglePlaceAdapter.ViewHolder>() {

    private var googlePlaceModels: List<GooglePlaceModel>? = null

    inner class ViewHolder(private val binding: PlaceItemLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(placeModel: GooglePlaceModel) {
            binding.googlePlaceModel = placeModel
            // Runs the binding now instead of on the next frame, so a recycled row never briefly
            // shows the previous place.
            binding.executePendingBindings()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = PlaceItemLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        googlePlaceModels?.let {
            holder.bind(it[position])
        }
    }

    /**
     * A null list counts as empty, so onBindViewHolder is not asked for rows before data arrives.
     */
    override fun getItemCount(): Int = googlePlaceModels?.size ?: 0

    @SuppressLint("NotifyDataSetChanged")
    fun setGooglePlaces(googlePlaceModels: List<GooglePlaceModel>) {
        this.googlePlaceModels = googlePlaceModels
        notifyDataSetChanged()
    }
}
