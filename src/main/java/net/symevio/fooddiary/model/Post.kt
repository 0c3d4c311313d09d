/*
 * Describes a post with its place, coordinates, rating and media URLs.
 */
package net.symevio.fooddiary.model

import java.io.Serializable

/**
 * Every field has a default, so a no-argument constructor exists; mediaUrlList cannot be replaced,
 * but its contents can change.
 */
data class Post(
    var postId: String = "",
    var name: String = "",
    var description: String = "",
    var publisher: String = "",
    var timestamp: Long = 0L,
    var location: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var rating: Long = 0L,
    val mediaUrlList: MutableList<String> = mutableListOf()
) : Serializable
