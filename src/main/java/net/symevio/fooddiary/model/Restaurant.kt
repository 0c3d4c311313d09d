/*
 * Describes a restaurant with its address, coordinates, image and rating.
 */
package net.symevio.fooddiary.model

import java.io.Serializable

/**
 * Unlike Post, timestamp defaults to the current epoch milliseconds at construction.
 */
data class Restaurant(
    var name: String = "",
    var description: String = "",
    var image: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var address: String = "",
    var rating: Long = 0L,
    var timestamp: Long = System.currentTimeMillis(),
) : Serializable
