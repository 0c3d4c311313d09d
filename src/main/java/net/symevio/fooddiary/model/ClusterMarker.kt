/*
 * Marker item for Google Maps clustering: the three overrides expose the mutable position, title
 * and snippet fields to the clusterer, and timestamp and url are carried along.
 */
package net.symevio.fooddiary.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class ClusterMarker(
    var cluster_position: LatLng,
    var cluster_title: String,
    var cluster_snippet: String,
    var timestamp: String,
    var url: String
) : ClusterItem {
    override fun getPosition(): LatLng {
        return cluster_position
    }

    override fun getTitle(): String {
        return cluster_title
    }

    override fun getSnippet(): String {
        return cluster_snippet
    }
}
