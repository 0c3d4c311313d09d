/*
 * Holds the title, message and uid that the messaging service reads back under those same keys.
 */
package net.symevio.fooddiary.fcm

data class Data(
    val title: String,
    val message: String,
    val uid: String
)
