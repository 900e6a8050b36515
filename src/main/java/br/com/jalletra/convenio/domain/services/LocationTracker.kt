package br.com.jalletra.convenio.domain.services

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Reads cached fixes only and never asks for a new location, so the result can be stale or empty.
 */
class LocationTracker(private val context: Context) {

    /**
     * The newest last known location of the enabled providers as "lat, lng"; empty when there is
     * none or the location permission is not granted.
     */
    @SuppressLint("MissingPermission")
    fun lastKnownLocation(): String {
        // Either permission is enough.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return ""

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return ""
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return ""
        // For example "-23.5505, -46.6333".
        return "${location.latitude}, ${location.longitude}"
    }
}
