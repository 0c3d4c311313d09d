/*
 * Supplies the map's marker pop-up. It fills one inflated layout with the marker title and the
 * straight-line distance from the location given at construction, and reuses that same view for
 * every marker.
 */
package net.symevio.fooddiary.adapter

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.SphericalUtil
import net.symevio.fooddiary.databinding.InfoWindowLayoutBinding
import kotlin.math.roundToInt

class InfoWindowAdapter(private val location: Location, context: Context) : GoogleMap.InfoWindowAdapter {

    private val binding = InfoWindowLayoutBinding.inflate(LayoutInflater.from(context), null, false)

    override fun getInfoWindow(marker: Marker): View {
        binding.txtLocationName.text = marker.title

        val distance = SphericalUtil.computeDistanceBetween(
            LatLng(location.latitude, location.longitude), marker.position
        )
        val distanceInKilometers = distance / 1000

        // Above 1 km the distance is shown in kilometres to one decimal, otherwise in whole
        // metres. For example, 2345 m gives "2.3 KM", 850 m gives "850 Meters", and exactly 1000 m
        // gives "1000 Meters".
        if (distanceInKilometers > 1) {
            binding.txtLocationDistance.text = "${String.format("%.1f", distanceInKilometers)} KM"
        } else {
            binding.txtLocationDistance.text = "${distance.roundToInt()} Meters"
        }

        return binding.root
    }

    override fun getInfoContents(marker: Marker): View {
        return binding.root
    }

}
