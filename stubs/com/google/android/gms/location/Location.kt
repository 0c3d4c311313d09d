// Stand-in for Google Play services' fused location (LocationServices, FusedLocationProviderClient,
// LocationRequest, LocationCallback, LocationResult): backed by the platform LocationManager's GPS
// and network providers, so the device's (or the test host's) location reaches the code.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest private constructor() {
    var interval = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest fix the GPS and network providers hold, or null when there is none. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(providers(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /** Fixes arrive on [looper]; GPS is asked for only at high accuracy. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        return try {
            for (provider in providers(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper)
            }
            listeners[callback] = listener
            Tasks.forResult(null)
        } catch (e: SecurityException) {
            manager.removeUpdates(listener)
            Tasks.forException(e)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }

    private fun providers(withGps: Boolean) =
        listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { withGps }, LocationManager.NETWORK_PROVIDER)
            .filter { it in manager.allProviders }
}
