package app.location

import android.location.LocationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does a Flutter app's part on a simulated device with the GPS on, calling the real
 * plugin by channel name as the Dart side would, and prints each call, answer and event.
 * Run it with: mvn test -Dtest=LocationPluginExample
 */
@RunWith(RobolectricTestRunner::class)
class LocationPluginExample {
    @Test
    fun run() {
        val host = FlutterHost()
        host.setProviders(gps = true, network = false)
        host.attach()
        println("attached to engine and activity")
        show(host, "hasPermission")
        val request = host.call("requestPermission")
        val prompt = shadowOf(host.activity).lastRequestedPermission.requestedPermissions
        println("requestPermission() -> prompt for ${prompt.toList()}")
        host.answerPermissionPrompt(*prompt)
        println("  user allows -> ${request.value}")
        show(host, "serviceEnabled")
        host.listen()
        println("listening on ${FlutterHost.EVENTS}")
        host.report(LocationManager.GPS_PROVIDER, FlutterHost.fix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737, 1_000))
        host.report(LocationManager.GPS_PROVIDER, FlutterHost.fix(LocationManager.GPS_PROVIDER, 39.9042, 116.4074, 2_000))
        host.events.forEach { println("  event: $it") }
        show(host, "changeSettings", mapOf("accuracy" to "balanced", "interval" to 5000, "distanceFilter" to 10.0))
        show(host, "getLocation")
        host.cancel()
        println("cancelled the stream")
        host.plugin.onDetachedFromActivity()
        host.plugin.onDetachedFromEngine(host.pluginBinding)
        println("detached from activity and engine")
    }

    private fun show(host: FlutterHost, method: String, arguments: Any? = null) {
        println("$method(${arguments ?: ""}) -> ${host.call(method, arguments).value}")
    }
}
