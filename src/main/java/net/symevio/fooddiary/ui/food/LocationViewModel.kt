package net.symevio.fooddiary.ui.food

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.symevio.fooddiary.api.ApiService
import net.symevio.fooddiary.model.network.GoogleResponseModel

class LocationViewModel @Inject constructor(
    private val api: ApiService
) : ViewModel() {

    private val _places = MutableLiveData<GoogleResponseModel?>()
    val places: LiveData<GoogleResponseModel?> get() = _places

    /**
     * Returns the Job so the caller can cancel or await the request. The request ends when the
     * ViewModel is cleared. On a failed response or connection, places keeps its previous value.
     */
    fun getPlaces(url: String): Job = viewModelScope.launch {
        try {
            val response = api.getNearByPlaces(url)
            if (response.isSuccessful) {
                _places.value = response.body()
            } else {
                Log.d("tag", "getPlaces: ${response.code()}")
            }
        } catch (e: IOException) {
            Log.d("tag", "getPlaces: ${e.message}")
        }
    }
}
