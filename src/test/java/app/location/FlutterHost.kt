/*
 * Drives the location plugin from the test side, as the app's Dart side would: the host builds a
 * Robolectric activity, a messenger and both bindings, attaches the plugin, and then fetches the
 * handlers registered under METHODS and EVENTS from the messenger to invoke them directly. Every
 * call, listen, cancel, report and result hand-off ends by running the main looper until idle, so
 * work the plugin posted there is done before a test reads a Reply or the events list. Answers and
 * events are kept as plain values, with errors flattened to "ERROR code" strings. attach must come
 * before call, listen or cancel, because those cast whatever the messenger holds under the channel
 * name and fail when nothing is registered there.
 */
package app.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter host's part under Robolectric: attaches the real LocationPlugin through the
 * Flutter stand-in and talks to it by channel name, as the app's Dart side would.
 */
class FlutterHost {
    /**
     * setup() takes the activity through create, start and resume, so the plugin is handed a
     * resumed activity.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val messenger = BinaryMessenger()
    val pluginBinding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)
    val activityBinding = ActivityPluginBinding(activity)
    val plugin = LocationPlugin()
    /** What the event channel sent: location maps, and errors as "ERROR code". */
    val events = ArrayList<Any?>()

    /**
     * Appends each event in arrival order; an error keeps only its code and drops the message and
     * details.
     */
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            events.add(event)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            events.add("ERROR $errorCode")
        }
    }

    /** One method call's answer; [value] holds "ERROR code" or "notImplemented" for those. */
    class Reply : MethodChannel.Result {
        /**
         * Stays false when the plugin has not answered by the time call returns, which tests read
         * as the answer being held back until a prompt or activity result is handed on.
         */
        var answered = false
        var value: Any? = null

        override fun success(result: Any?) = answer(result)

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("ERROR $errorCode")

        override fun notImplemented() = answer("notImplemented")

        /**
         * A second answer overwrites the first.
         */
        private fun answer(result: Any?) {
            answered = true
            value = result
        }
    }

    fun attach(withActivity: Boolean = true): FlutterHost {
        plugin.onAttachedToEngine(pluginBinding)
        // With false the plugin is attached to the engine only and gets no activity binding.
        if (withActivity) plugin.onAttachedToActivity(activityBinding)
        return this
    }

    fun setProviders(gps: Boolean, network: Boolean) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
    }

    /**
     * Only changes the recorded grant: no prompt is shown and no listener is told.
     */
    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        (messenger.handlers[METHODS] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), reply)
        idle()
        return reply
    }

    fun listen() {
        (messenger.handlers[EVENTS] as EventChannel.StreamHandler).onListen(null, sink)
        idle()
    }

    fun cancel() {
        (messenger.handlers[EVENTS] as EventChannel.StreamHandler).onCancel(null)
        idle()
    }

    /** The device takes fixes of one provider a minute apart and reports them in one batch. */
    fun report(provider: String, vararg fixes: Location) {
        // Each fix first moves the clock one minute ahead and takes the new elapsed realtime, so
        // in a batch of two the second fix is 60,000,000,000 ns newer than the first.
        for (fix in fixes) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // All fixes go out in one simulateLocation call, so listeners receive them as a single
        // batch.
        shadowOf(locationManager).simulateLocation(provider, *fixes)
        idle()
    }

    /** The user allows some of the last prompt's permissions; Flutter's activity hands the result on. */
    fun answerPermissionPrompt(vararg allowed: String): Boolean {
        // A prompt must have been requested before this is called; lastRequestedPermission holds
        // the most recent one.
        val request = shadowOf(activity).lastRequestedPermission
        grant(*allowed)
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED: a prompt for [FINE, COARSE] with
        // only FINE allowed gives [0, -1], and no arguments give all -1.
        val results = request.requestedPermissions.map { if (it in allowed) 0 else -1 }.toIntArray()
        // True when some listener registered in the binding claimed the request code.
        val handled = activityBinding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        idle()
        return handled
    }

    fun answerActivityResult(requestCode: Int, resultCode: Int): Boolean {
        val handled = activityBinding.onActivityResult(requestCode, resultCode, Intent())
        idle()
        return handled
    }

    /**
     * Runs the tasks due now on the main looper without moving its clock forward.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val METHODS = "com.example.app/native_location/methods"
        const val EVENTS = "com.example.app/native_location"

        // Each fix has 5 m accuracy; time is the wall-clock millis given, apart from the elapsed
        // realtime that report sets.
        fun fix(provider: String, latitude: Double, longitude: Double, time: Long) = Location(provider).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.time = time
            accuracy = 5f
        }
    }
}
