// Stand-in for Google Maps' model classes (LatLng, CameraPosition, Marker, MarkerOptions,
// BitmapDescriptor, BitmapDescriptorFactory): plain values kept by the GoogleMap stand-in.
// android-maps-utils (SphericalUtil, ClusterItem) reads LatLng's latitude/longitude fields.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/**
 * Kept as given; the SDK's LatLng clamps latitude to ±90 and wraps longitude into [-180, 180).
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

/**
 * No setters, unlike the SDK's Marker.
 */
class Marker(
    private val map: GoogleMap,
    val position: LatLng,
    val title: String?,
    val snippet: String?,
    val icon: BitmapDescriptor?
) {
    var tag: Any? = null

    fun remove() = map.removeMarker(this)

    fun showInfoWindow() = map.showInfoWindow(this)
}
