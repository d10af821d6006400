/*
 * Fetches a single GPS location after asking for fine location permission and hands the result, or
 * null, to a callback. On Android R and newer it uses getCurrentLocation with callbacks on the
 * main executor. Older versions use requestSingleUpdate with a listener whose only non-empty
 * method forwards the location. The second lambda given to requestPermission reports null instead
 * of a location.
 */
package de.landenia.vienna.ext

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import de.landenia.vienna.util.requestPermission
import splitties.init.appCtx
import splitties.systemservices.locationManager

object ViennaLocation {
    @SuppressLint("MissingPermission")
    fun getLocation(activity: Activity?, callback: (Location?) -> Unit) {
        activity.requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // getCurrentLocation may itself deliver null when no fix can be obtained, so
                // callers must handle null on both paths.
                locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, ContextCompat.getMainExecutor(appCtx)) { location ->
                    callback(location)
                }
            } else {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        callback(location)
                    }

                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                    override fun onProviderEnabled(provider: String) {}

                    override fun onProviderDisabled(provider: String) {}
                }, null)
            }
        },
         { callback(null) })
    }
}
