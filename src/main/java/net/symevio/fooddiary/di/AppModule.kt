/*
 * Dagger module that provides one shared ApiService, built by Retrofit with a Moshi JSON
 * converter.
 */
package net.symevio.fooddiary.di

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import net.symevio.fooddiary.api.ApiService
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
object AppModule {

    @Provides
    @Singleton
    fun provideRetrofit(): ApiService {
        // The base URL comes from a system property when it is set, else the default Maps host;
        // Retrofit rejects a base URL whose path does not end in a slash.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("fooddiary.places.url", "https://maps.googleapis.com/"))
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
