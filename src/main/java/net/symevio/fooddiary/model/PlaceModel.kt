/*
 * Plain holder for a place entry with a numeric id, a drawable resource id, a name and a type
 * string.
 */
package net.symevio.fooddiary.model

data class PlaceModel(
    var id: Int,
    var drawableId: Int,
    var name: String,
    var placeType: String
)
