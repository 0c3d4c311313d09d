/*
 * Pairs a description with an image URL, and neither has a default.
 */
package net.symevio.fooddiary.model

data class SliderItem(
    var description: String,
    var imageUrl: String
)
