/*
 * Shows restaurants in a RecyclerView through data binding, one Restaurant per row. Nothing is
 * displayed until setRestaurants supplies a list, and each call replaces the list and redraws
 * every row.
 */
package net.symevio.fooddiary.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.symevio.fooddiary.databinding.RestaurantItemLayoutBinding
import net.symevio.fooddiary.model.Restaurant

class MyRestaurantAdapter :
    RecyclerView.Adapter<MyRestaurantAdapter.MyViewHolder>() {

    private var restaurantList: List<Restaurant>? = null

    inner class MyViewHolder(private val binding: RestaurantItemLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(restaurant: Restaurant) {
            binding.restaurant = restaurant
            // Applies the new restaurant at once, so a recycled row does not flash the previous
            // entry.
            binding.executePendingBindings()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val binding = RestaurantItemLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MyViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        restaurantList?.let {
            holder.bind(it[position])
        }
    }

    /**
     * Reports zero rows while the list is null, which keeps onBindViewHolder from indexing it.
     */
    override fun getItemCount(): Int = restaurantList?.size ?: 0

    @SuppressLint("NotifyDataSetChanged")
    fun setRestaurants(newRestaurantList: List<Restaurant>) {
        restaurantList = newRestaurantList
        notifyDataSetChanged()
    }
}
