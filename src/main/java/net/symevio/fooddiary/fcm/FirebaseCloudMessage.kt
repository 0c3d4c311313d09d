/*
 * Request body for sendNotification: the target in to, plus the Data payload.
 */
package net.symevio.fooddiary.fcm

data class FirebaseCloudMessage(
    val to: String,
    val data: Data
)
