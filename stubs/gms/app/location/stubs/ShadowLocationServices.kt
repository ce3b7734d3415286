// Stands in for Google Play services' location service, which the Robolectric device lacks: a
// Robolectric shadow of LocationServices (named with shadows= in robolectric.properties) whose
// fused client and settings client work on the simulated device's own LocationManager.
package app.location.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listeners = HashMap<LocationCallback, LocationListener>()
            // Members the body does not name throw UnsupportedOperationException in this stub,
            // while Play services' client implements them; getLastLocation gives the newest
            // last-known GPS or network fix by time.
            return answer(FusedLocationProviderClient::class.java) { name, args ->
                when (name) {
                    "getLastLocation" -> Tasks.forResult(PROVIDERS.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
                    "requestLocationUpdates" -> {
                        val request = args[0] as LocationRequest
                        val callback = args[1] as LocationCallback
                        val handler = Handler(args[2] as Looper)
                        listeners.remove(callback)?.let(manager::removeUpdates)
                        val listener = object : LocationListener {
                            override fun onLocationChanged(location: Location) = onLocationChanged(listOf(location))

                            override fun onLocationChanged(locations: List<Location>) =
                                callback.onLocationResult(LocationResult.create(locations))
                        }
                        listeners[callback] = listener
                        // The passive priority only takes fixes that others ask for: the passive provider.
                        val passive = request.priority == Priority.PRIORITY_PASSIVE
                        val systemRequest = android.location.LocationRequest.Builder(request.intervalMillis)
                            .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                            .setMinUpdateDistanceMeters(request.minUpdateDistanceMeters)
                            .setQuality(if (passive) android.location.LocationRequest.QUALITY_LOW_POWER else request.priority)
                            .build()
                        for (provider in if (passive) listOf(LocationManager.PASSIVE_PROVIDER) else PROVIDERS) {
                            manager.requestLocationUpdates(provider, systemRequest, { handler.post(it) }, listener)
                        }
                        Tasks.forResult<Void>(null)
                    }
                    "removeLocationUpdates" -> {
                        listeners.remove(args[0])?.let(manager::removeUpdates)
                        Tasks.forResult<Void>(null)
                    }
                    else -> throw UnsupportedOperationException(name)
                }
            }
        }

        @JvmStatic
        @Implementation
        fun getSettingsClient(activity: Activity): SettingsClient {
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return answer(SettingsClient::class.java) { name, _ ->
                if (name != "checkLocationSettings") throw UnsupportedOperationException(name)
                // The LocationSettingsRequest passed in is ignored: the check succeeds whenever
                // GPS or network is on, whereas Play services checks the settings against that
                // request.
                val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                if (gps || network) {
                    val present = manager.allProviders
                    val states = LocationSettingsStates(
                        gps, network, false,
                        LocationManager.GPS_PROVIDER in present, LocationManager.NETWORK_PROVIDER in present, false,
                    )
                    Tasks.forResult(LocationSettingsResponse(LocationSettingsResult(Status.RESULT_SUCCESS, states)))
                } else {
                    val settings = PendingIntent.getActivity(
                        activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE,
                    )
                    Tasks.forException(
                        ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings)),
                    )
                }
            }
        }

        /** Answers only the members that [body] knows; the interfaces declare many more. */
        private fun <T> answer(type: Class<T>, body: (String, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                body(method.name, args ?: emptyArray())
            })
    }
}
