/*
 * Checks the plugin end to end through FlutterHost: each test sets providers and grants, attaches
 * with or without an activity, then drives method calls, permission and settings results and
 * simulated fixes. Assertions read the method replies, the events list, the last permission prompt
 * and the LocationManager's registered update listeners, whose emptiness tells whether the plugin
 * is currently receiving updates. Order matters: grants and provider switches must come before the
 * calls they should affect, and a held-back reply is read only after the matching prompt or
 * activity result has been handed on.
 */
package app.location

import android.Manifest
import android.app.Activity
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.location.LocationRequest
import app.location.FlutterHost.Companion.EVENTS
import app.location.FlutterHost.Companion.METHODS
import app.location.FlutterHost.Companion.fix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationPluginTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh host and
     * device.
     */
    private val host = FlutterHost()
    /**
     * The getter re-reads the shadow each time, so an assertion sees the listeners registered at
     * that moment.
     */
    private val updates get() = shadowOf(host.locationManager).locationUpdateListeners
    /**
     * Null until something asks for permissions; it keeps the last request, so assertSame on it
     * shows that no new prompt was made.
     */
    private val prompt get() = shadowOf(host.activity).lastRequestedPermission

    private fun call(method: String, arguments: Any? = null) = host.call(method, arguments).value

    /**
     * Grants and providers are set before attach and listen, so the stream can start updates at
     * once.
     */
    private fun listeningWithGpsOn() {
        host.grant(FINE, COARSE)
        host.setProviders(gps = true, network = false)
        host.attach().listen()
    }

    @Test
    fun attachRegistersListenersAndHandlersThatDetachRemoves() {
        listeningWithGpsOn()
        assertEquals(setOf(METHODS, EVENTS), host.messenger.handlers.keys)
        // Hands a settings result and a permission result to the binding; each element tells
        // whether some listener handled it.
        val heard = {
            listOf(
                host.answerActivityResult(SETTINGS, Activity.RESULT_CANCELED),
                host.activityBinding.onRequestPermissionsResult(PERMISSIONS, arrayOf(FINE), intArrayOf(0)),
            )
        }
        // Both are handled while attached, dropped after a config-change detach, handled again
        // after reattach and dropped after a full detach.
        assertEquals(listOf(true, true), heard())
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals(listOf(false, false), heard())
        host.plugin.onReattachedToActivityForConfigChanges(host.activityBinding)
        assertEquals(listOf(true, true), heard())
        host.plugin.onDetachedFromActivity()
        assertEquals(listOf(false, false), heard())

        // Updates run while listening; detaching from the engine alone stops them and clears both
        // channel handlers.
        assertFalse(updates.isEmpty())
        host.plugin.onDetachedFromEngine(host.pluginBinding)
        assertTrue(updates.isEmpty())
        assertTrue(host.messenger.handlers.isEmpty())
    }

    @Test
    fun hasPermissionIsDeniedForeverOnlyAfterAskingWithNoRationale() {
        host.attach()
        assertEquals("denied", call("hasPermission"))
        val reply = host.call("requestPermission")
        // Nothing allowed: every result is -1 and no rationale is set, which the plugin is
        // expected to report as deniedForever.
        host.answerPermissionPrompt()
        assertEquals("deniedForever", reply.value)
        assertEquals("deniedForever", call("hasPermission"))
        // Once the rationale would be shown, the same refused state counts as denied again.
        shadowOf(host.activity.packageManager).setShouldShowRequestPermissionRationale(FINE, true)
        assertEquals("denied", call("hasPermission"))
    }

    @Test
    fun requestPermissionPromptsOnlyWithAnActivityAndWithoutTheGrant() {
        host.setProviders(gps = true, network = false)
        host.attach(withActivity = false).listen()
        // Without an activity there is nothing to prompt from, so the answer comes at once and no
        // prompt is recorded.
        assertEquals("denied", call("requestPermission"))
        assertNull(prompt)
        host.plugin.onAttachedToActivity(host.activityBinding)
        val reply = host.call("requestPermission")
        assertFalse(reply.answered)
        assertEquals(listOf(FINE, COARSE), prompt.requestedPermissions.toList())
        assertTrue(host.answerPermissionPrompt(FINE, COARSE))
        assertEquals("granted", reply.value)
        // Granting while listening starts the updates that could not start before.
        assertFalse(updates.isEmpty())
        val answered = prompt
        // With the grant in place the answer is granted and the last prompt is still the same
        // object, so no new prompt was shown.
        assertEquals("granted", call("requestPermission"))
        assertSame(answered, prompt)
    }

    @Test
    fun backgroundModeNeedsBackgroundPermissionAskedAloneAndRestartsUpdates() {
        host.grant(FINE, COARSE)
        host.setProviders(gps = true, network = false)
        host.attach(withActivity = false).listen()
        // Without an activity the call still answers true but prompts for nothing; with background
        // permission missing, hasPermission reports denied and no updates start although fine and
        // coarse are granted.
        assertEquals(true, call("enableBackgroundMode", mapOf("enable" to true)))
        assertNull(prompt)
        assertEquals("denied", call("hasPermission"))
        assertTrue(updates.isEmpty())

        host.plugin.onAttachedToActivity(host.activityBinding)
        call("enableBackgroundMode", mapOf("enable" to true))
        // Background permission is asked for alone, never in one prompt with fine and coarse.
        assertEquals(listOf(BACKGROUND), prompt.requestedPermissions.toList())
        val partly = host.call("requestPermission")
        assertEquals(listOf(BACKGROUND), prompt.requestedPermissions.toList())
        // With fine and coarse already granted, only background is asked for, and refusing it
        // answers deniedForever.
        host.answerPermissionPrompt()
        assertEquals("deniedForever", partly.value)
        shadowOf(host.activity.application).denyPermissions(FINE, COARSE)
        // With fine and coarse now denied, the request takes two prompts: fine and coarse first,
        // then background alone once those are allowed; the reply waits across both and answers
        // granted at the end.
        val reply = host.call("requestPermission")
        assertEquals(listOf(FINE, COARSE), prompt.requestedPermissions.toList())
        host.answerPermissionPrompt(FINE, COARSE)
        assertFalse(reply.answered)
        assertEquals(listOf(BACKGROUND), prompt.requestedPermissions.toList())
        host.answerPermissionPrompt(BACKGROUND)
        assertEquals("granted", reply.value)

        val answered = prompt
        // With all three granted, enabling background mode shows no new prompt and updates run.
        call("enableBackgroundMode", mapOf("enable" to true))
        assertSame(answered, prompt)
        assertFalse(updates.isEmpty())
    }

    @Test
    fun serviceIsEnabledWhenGpsOrNetworkIsOn() {
        host.attach()
        // Network alone is enough for the service to count as enabled.
        host.setProviders(gps = false, network = true)
        assertEquals(true, call("serviceEnabled"))
        host.setProviders(gps = false, network = false)
        assertEquals(false, call("serviceEnabled"))
    }

    @Test
    fun requestServiceResolvesTheSettingsThroughTheActivity() {
        host.grant(FINE, COARSE)
        host.setProviders(gps = false, network = false)
        host.attach(withActivity = false).listen()
        // Without an activity the settings cannot be resolved, so the answer is false at once.
        assertEquals(false, call("requestService"))

        host.plugin.onAttachedToActivity(host.activityBinding)
        val reply = host.call("requestService")
        // The resolution goes through the activity for result under request code SETTINGS.
        assertEquals(SETTINGS, shadowOf(host.activity).lastIntentSenderRequest.requestCode)
        assertFalse(reply.answered)
        assertTrue(updates.isEmpty())
        // GPS is switched on before the OK result is handed on; the reply then answers true and
        // updates start.
        host.setProviders(gps = true, network = false)
        host.answerActivityResult(SETTINGS, Activity.RESULT_OK)
        assertEquals(true, reply.value)
        assertFalse(updates.isEmpty())
        assertEquals(true, call("requestService"))

        host.setProviders(gps = false, network = false)
        val cancelled = host.call("requestService")
        // A cancelled resolution answers false.
        host.answerActivityResult(SETTINGS, Activity.RESULT_CANCELED)
        assertEquals(false, cancelled.value)
    }

    @Test
    fun getLocationAnswersTheNewestFixOnlyWithPermissionAndService() {
        host.setProviders(gps = true, network = true)
        host.attach()
        shadowOf(host.locationManager).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 1.0, 2.0, 1_000))
        // Without permission the answer is null even though a last fix exists.
        assertNull(call("getLocation"))
        host.grant(FINE, COARSE)
        shadowOf(host.locationManager).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 3.0, 4.0, 2_000))
        // Of the GPS fix at time 1000 and the network fix at 2000, the newer network one is
        // answered, and timestamp comes back as the Double 2000.0.
        val location = call("getLocation") as Map<*, *>
        assertEquals(KEYS, location.keys)
        assertEquals(listOf(3.0, 4.0, 2_000.0), listOf(location["latitude"], location["longitude"], location["timestamp"]))

        call("changeSettings", mapOf("distanceFilter" to 25))
        // After changeSettings the map carries distanceFilter, the Int 25 given back as the Float
        // 25f.
        assertEquals(25f, (call("getLocation") as Map<*, *>)["distanceFilter"])
        host.setProviders(gps = false, network = false)
        // With both providers off the answer is null even with permission.
        assertNull(call("getLocation"))
    }

    @Test
    fun streamForwardsTheNewestFixOfEachBatchUntilCancelled() {
        listeningWithGpsOn()
        // Two fixes reported as one batch give a single event, for the newer fix at latitude 2.0.
        host.report(GPS_PROVIDER, fix(GPS_PROVIDER, 1.0, 1.0, 1_000), fix(GPS_PROVIDER, 2.0, 2.0, 2_000))
        assertEquals(listOf(2.0), host.events.map { (it as Map<*, *>)["latitude"] })
        host.cancel()
        // After cancel a new fix adds no event and no update listener is left.
        host.report(GPS_PROVIDER, fix(GPS_PROVIDER, 3.0, 3.0, 3_000))
        assertEquals(1, host.events.size)
        assertTrue(updates.isEmpty())
    }

    @Test
    fun changeSettingsRestartsUpdatesWithTheNewRequest() {
        listeningWithGpsOn()
        assertEquals(true, call("changeSettings", mapOf("accuracy" to "low", "interval" to 5_000, "distanceFilter" to 10)))
        assertRequest(5_000, 10f, LocationRequest.QUALITY_LOW_POWER)
        // Only accuracy given: interval 5000 and distance 10 stay from the previous call while
        // quality becomes balanced.
        call("changeSettings", mapOf("accuracy" to "balanced"))
        assertRequest(5_000, 10f, LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
        // No accuracy given: quality goes back to high accuracy while the new interval and
        // distance apply.
        call("changeSettings", mapOf("interval" to 2_000, "distanceFilter" to 0))
        assertRequest(2_000, 0f, LocationRequest.QUALITY_HIGH_ACCURACY)
    }

    @Test
    fun notificationOptionsAnswerTrueAndOtherMethodsAreNotImplemented() {
        host.attach()
        assertEquals(true, call("changeNotificationOptions", mapOf("channelName" to "Location", "title" to "On")))
        // getHeading has no case in the plugin's handler, so the reply is notImplemented.
        assertEquals("notImplemented", call("getHeading"))
    }

    private fun assertRequest(interval: Long, distance: Float, quality: Int) {
        // Exactly one update listener must be registered after a restart.
        assertEquals(1, updates.size)
        // last() is the newest GPS request, the one made by the latest changeSettings.
        val request = shadowOf(host.locationManager).getLocationRequests(GPS_PROVIDER).last()
        assertEquals(listOf(interval, distance, quality), listOf(request.intervalMillis, request.minUpdateDistanceMeters, request.quality))
    }

    companion object {
        const val FINE = Manifest.permission.ACCESS_FINE_LOCATION
        const val COARSE = Manifest.permission.ACCESS_COARSE_LOCATION
        const val BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        /**
         * Request codes the binding's listeners are expected to claim: PERMISSIONS for permission
         * prompts and SETTINGS for the settings resolution.
         */
        const val PERMISSIONS = 4097
        const val SETTINGS = 8193
        /**
         * The exact keys of a location map: each field besides latitude, longitude, accuracy,
         * altitude, speed, heading, time and timestamp comes in both snake_case and camelCase
         * spelling.
         */
        val KEYS = setOf(
            "latitude", "longitude", "accuracy", "altitude", "speed", "heading", "time", "timestamp", "is_mock", "isMock",
            "vertical_accuracy", "verticalAccuracy", "speed_accuracy", "speedAccuracy", "heading_accuracy", "headingAccuracy",
        )
    }
}
