// Stand-in for Google Play services' fused location (com.google.android.gms.location), backed by
// Android's LocationManager and its GPS provider.
package com.google.android.gms.location

import android.annotation.SuppressLint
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

class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val gestor = context.getSystemService(LocationManager::class.java)
    private val oyentes = mutableMapOf<LocationCallback, LocationListener>()

    // La última posición conocida del GPS, o null si todavía no hubo ninguna.
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(gestor.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /**
     * This stub uses only GPS_PROVIDER and request.interval, and it returns nothing. The real
     * fused client also weighs priority and fastestInterval, may blend providers, and returns a
     * Task.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val oyente = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        oyentes.put(callback, oyente)?.let { gestor.removeUpdates(it) }
        gestor.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, oyente, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        oyentes.remove(callback)?.let { gestor.removeUpdates(it) }
    }
}
