/*
 * Declares the Retrofit endpoints as suspend functions: one loads place results from a
 * caller-built URL, the other posts a message body with caller-supplied headers to fcm/send.
 */
package net.symevio.fooddiary.api

import net.symevio.fooddiary.fcm.FirebaseCloudMessage
import net.symevio.fooddiary.model.network.GoogleResponseModel
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    @GET
    suspend fun getNearByPlaces(@Url url: String): Response<GoogleResponseModel>

    @POST("fcm/send")
    suspend fun sendNotification(
        @HeaderMap headers: Map<String, String>,
        @Body firebaseCloudMessage: FirebaseCloudMessage
    ): Response<ResponseBody>
}
