/*
 * Bridges Android location services to Flutter through two channels. The method channel answers
 * one-shot queries and prompts: permission status and requests, location-service state and
 * requests, the last known fix, request settings and background mode. The event channel streams
 * continuous fixes from the fused provider as maps. Calls that need the user park their
 * MethodChannel.Result in a field, and onRequestPermissionsResult or onActivityResult answers it
 * later, once the activity binding routes the result here. The method handlers and
 * startLocationUpdates share the current LocationRequest, distanceFilter, backgroundModeEnabled
 * and isListening, so a settings change restarts a running stream. onAttachedToEngine must run
 * before any call because it sets appContext and the client.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry

/**
 * LocationPlugin — Android实现
 *
 * 使用Google Play Services的FusedLocationProviderClient
 * 提供定位相关的Native Platform Channels接口
 */
class LocationPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Assigned in onAttachedToEngine; reading it earlier throws because it is lateinit.
     */
    private lateinit var methodChannel: MethodChannel
    private var eventChannel: EventChannel? = null
    private lateinit var appContext: Context

    /**
     * Null between detach and reattach; every prompt path checks it and answers with a fallback
     * value instead of prompting.
     */
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Set to null when the engine detaches, after which startLocationUpdates and
     * stopLocationUpdates return early and getLocation answers NO_CLIENT.
     */
    private var fusedClient: FusedLocationProviderClient? = null
    /**
     * Created once and reused across restarts, so removeLocationUpdates always targets the same
     * object that was registered.
     */
    private var locationCallback: LocationCallback? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * True only between onListen and onCancel; decides whether settings changes, permission grants
     * and service resolution (re)start updates.
     */
    private var isListening = false

    // 权限请求结果回调
    private var pendingPermissionResult: MethodChannel.Result? = null
    // 单次位置请求回调
    private var pendingLocationResult: MethodChannel.Result? = null
    // 服务请求回调
    private var pendingServiceResult: MethodChannel.Result? = null
    // 是否已请求过前台权限
    private var fineLocationRequested = false
    // 是否已请求过后台权限
    private var backgroundLocationRequested = false
    // 位置更新间隔(毫秒)
    private var intervalMillis: Long = 1000
    // 位置请求实例
    private var locationRequest: LocationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY, intervalMillis
    ).setMinUpdateIntervalMillis(500).build()
    // 距离过滤
    private var distanceFilter: Float = 0f
    // 后台模式是否启用
    private var backgroundModeEnabled: Boolean = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, CHANNEL_METHODS)
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, CHANNEL_EVENTS)
        eventChannel?.setStreamHandler(this)
        // Needs appContext, so it must follow the assignment above.
        fusedClient = LocationServices.getFusedLocationProviderClient(appContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cleared before stopping so stopLocationUpdates also drops the callback object.
        isListening = false
        stopLocationUpdates()
        methodChannel.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        fusedClient = null
    }

    // ── ActivityAware ──

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // Registering both listeners lets permission and settings-dialog results reach this
        // plugin; without them parked results would never be answered.
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    /**
     * Listeners are removed, but any parked Result stays unanswered until a later result with the
     * matching code arrives.
     */
    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding?.removeActivityResultListener(this)
        activity = null
        activityBinding = null
    }

    /**
     * Same wiring as onAttachedToActivity, because the previous activity binding was dropped for
     * the configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding?.removeActivityResultListener(this)
        activity = null
        activityBinding = null
    }

    // ── MethodChannel ──

    @SuppressLint("MissingPermission")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "hasPermission" -> {
                // In background mode on Android 10 and above, a foreground-only grant reports
                // denied or deniedForever, not granted.
                result.success(getPermissionStatusName())
            }

            "requestPermission" -> {
                if (getPermissionStatus() == PermissionStatus.GRANTED) {
                    result.success("granted")
                    return
                }
                val act = activity
                // Without an activity no prompt can be shown, so the call answers denied at once.
                if (act == null) {
                    result.success("denied")
                    return
                }
                // Answered later in onRequestPermissionsResult, possibly after a second,
                // background-only prompt.
                pendingPermissionResult = result
                val permissions = mutableListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
                // Background permission is added to the same prompt only on Android 10 with
                // background mode on. Below Q it is granted with the foreground permissions. From
                // Android 11 the system ignores a prompt that holds both, so it is asked alone:
                // here when they are held, else in onRequestPermissionsResult once they are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && backgroundModeEnabled) {
                    // Examples: Android 10 asks fine, coarse and background together; Android 11
                    // with fine already held clears the list and asks background alone; Android 11
                    // without fine asks only fine and coarse.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(
                            appContext, Manifest.permission.ACCESS_FINE_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED) permissions.clear()
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || permissions.isEmpty()) {
                        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                }
                // getPermissionStatus needs this flag because the rationale check is false both
                // before any prompt and after a permanent denial.
                fineLocationRequested = true
                // 如果请求了后台权限，标记backgroundLocationRequested
                if (permissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    backgroundLocationRequested = true
                }
                // Shares its request code with the background prompt in enableBackgroundMode, so
                // onRequestPermissionsResult handles both.
                ActivityCompat.requestPermissions(
                    act, permissions.toTypedArray(), REQUEST_LOCATION_PERMISSION,
                )
            }

            "serviceEnabled" -> {
                // True when either the GPS or the network provider is enabled.
                result.success(isLocationEnabled())
            }

            "requestService" -> {
                // 如果定位服务已开启则直接返回true
                if (isLocationEnabled()) {
                    result.success(true)
                    return
                }

                // 弹系统定位设置弹窗，用户确认后调 GPS
                val act = activity
                if (act == null) {
                    result.success(false)
                    return
                }

                // 弹出系统对话框请求开启定位服务
                val settingsRequest = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true)  // 始终显示系统对话框
                    .build()

                // The check uses the current locationRequest, so the priority chosen in
                // changeSettings decides which settings must be on.
                LocationServices
                    .getSettingsClient(act)
                    .checkLocationSettings(settingsRequest)
                    .addOnSuccessListener {
                        // 定位设置已满足
                        result.success(true)
                    }
                    .addOnFailureListener { exception ->
                        // 弹出系统对话框让用户开启定位
                        try {
                            if (exception is ResolvableApiException) {
                                // Opens the system dialog; its outcome comes back through
                                // onActivityResult with REQUEST_LOCATION_SETTINGS, which answers
                                // the parked result.
                                exception.startResolutionForResult(act, REQUEST_LOCATION_SETTINGS)
                                pendingServiceResult = result
                            } else {
                                // 无法解决，返回当前状态
                                result.success(isLocationEnabled())
                            }
                        } catch (e: Exception) {
                            // If the dialog cannot be started, the call answers with the current
                            // service state rather than failing.
                            result.success(isLocationEnabled())
                        }
                    }
            }

            "getLocation" -> {
                // Missing permission or a disabled service yields null, not an error; in
                // background mode a foreground-only grant also yields null.
                if (getPermissionStatus() != PermissionStatus.GRANTED) {
                    result.success(null)
                    return
                }
                if (!isLocationEnabled()) {
                    result.success(null)
                    return
                }
                val client = fusedClient
                if (client == null) {
                    result.error("NO_CLIENT", "FusedLocationProviderClient not ready", null)
                    return
                }
                // Returns the provider's cached fix without requesting a fresh one, so it can be
                // null even with permission and service on.
                client.lastLocation
                    .addOnSuccessListener { loc ->
                        result.success(if (loc != null) locationToMap(loc) else null)
                    }
                    .addOnFailureListener { e ->
                        result.error("LOCATION_ERROR", e.localizedMessage, null)
                    }
            }

            "changeSettings" -> {
                // A missing or non-map argument makes every option null, which keeps the interval
                // and distance filter unchanged.
                val options = call.arguments as? Map<*, *>
                val accuracyString = options?.get("accuracy") as? String
                val newInterval = (options?.get("interval") as? Number)?.toLong()
                val newDistanceFilter = (options?.get("distanceFilter") as? Number)?.toFloat()

                // 应用新设置到locationRequest
                intervalMillis = newInterval ?: intervalMillis

                // Accuracy is not stored, so omitting it resets priority to high accuracy.
                // Example: accuracy "low", interval 5000 and distanceFilter 10 build a low-power
                // request every 5000 ms with a 5000 ms minimum and a 10 m minimum distance.
                val priority = when (accuracyString) {
                    "navigation" -> Priority.PRIORITY_HIGH_ACCURACY
                    "balanced", "reduced" -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
                    "low" -> Priority.PRIORITY_LOW_POWER
                    "powerSave" -> Priority.PRIORITY_PASSIVE
                    else -> Priority.PRIORITY_HIGH_ACCURACY
                }

                // minUpdateIntervalMillis: 尊重用户设置的间隔
                locationRequest = LocationRequest.Builder(priority, intervalMillis).apply {
                    // 最短更新间隔与设置的间隔一致
                    setMinUpdateIntervalMillis(intervalMillis)
                    setMaxUpdates(Int.MAX_VALUE)         // 无限次更新（直到removeLocationUpdates）
                    // 后台模式下不等待精确位置
                    setWaitForAccurateLocation(!backgroundModeEnabled)
                    // Stored so later calls without distanceFilter keep it; a value of 0 or below
                    // skips the minimum distance, leaving the builder default.
                    if (newDistanceFilter != null) distanceFilter = newDistanceFilter
                    if (distanceFilter > 0f) setMinUpdateDistanceMeters(distanceFilter)
                }.build()
                // 如果正在监听，重启位置更新以应用新设置
                if (isListening) {
                    // The request is only read when updates are registered, so a running stream
                    // must re-register to pick up the new one.
                    stopLocationUpdates()
                    startLocationUpdates()
                }
                result.success(true)
            }

            "enableBackgroundMode" -> {
                // 后台模式：记录状态
                // Android 10+ 后台定位需要 ACCESS_BACKGROUND_LOCATION
                val options = call.arguments as? Map<*, *>
                // A missing or non-boolean enable turns background mode off.
                val enable = options?.get("enable") as? Boolean ?: false

                backgroundModeEnabled = enable  // 记录后台模式状态

                // 如果开启后台模式且权限不足，尝试请求后台权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && enable) {
                    // No Result is parked for this prompt, so the call answers true before the
                    // user decides; the grant only reaches a running stream through
                    // onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED) {
                        // 需要请求后台位置权限
                        val act = activity
                        if (act != null) {
                            // Lets getPermissionStatus report deniedForever once this background
                            // prompt has been declined.
                            backgroundLocationRequested = true
                            ActivityCompat.requestPermissions(
                                act,
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                REQUEST_LOCATION_PERMISSION,
                            )
                        }
                    }
                }

                // 如果正在监听，重新启动以应用新配置
                if (isListening) {
                    // Required even without new settings: turning background mode on can make
                    // getPermissionStatus report denied, and then startLocationUpdates returns
                    // without registering.
                    stopLocationUpdates()
                    startLocationUpdates()
                }
                result.success(true)
            }

            "changeNotificationOptions" -> {
                // The native side keeps no notification options and answers true.
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    // ── EventChannel (位置持续更新流) ──

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // The sink must be set before starting so the first fix has somewhere to go.
        eventSink = events
        isListening = true
        startLocationUpdates()
    }

    override fun onCancel(arguments: Any?) {
        // The callback checks the sink for null, so fixes delivered after cancel are dropped.
        eventSink = null
        isListening = false
        stopLocationUpdates()
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // This returns silently when permission or the location service is missing.
        // onActivityResult calls it again once the user enables the service, and
        // onRequestPermissionsResult once the user grants permission.
        if (getPermissionStatus() != PermissionStatus.GRANTED) return
        if (!isLocationEnabled()) return
        val client = fusedClient ?: return

        // Keeps one callback instance so the removal in stopLocationUpdates matches the registered
        // one.
        if (locationCallback == null) {
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Only the newest location of each delivered batch is forwarded.
                    val loc = locationResult.lastLocation ?: return
                    eventSink?.success(locationToMap(loc))
                }
            }
        }

        try {
            // Callbacks run on the main looper, the thread Flutter's event sink is used from.
            client.requestLocationUpdates(locationRequest, locationCallback as LocationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // 权限可能被撤销，通知上层
            eventSink?.error("PERMISSION_DENIED", e.localizedMessage, null)
        }
    }

    private fun stopLocationUpdates() {
        val client = fusedClient ?: return
        locationCallback?.let {
            client.removeLocationUpdates(it)
            // While listening, the callback is kept so an immediate restart reuses it.
            if (!isListening) locationCallback = null
        }
    }

    // ── 权限 ──

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // 所有请求的权限（含BACKGROUND_LOCATION）都授予后才返回"granted"，
            // 否则按当前权限状态返回
            val allGranted = grantResults.isNotEmpty() && grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            }
            // A granted foreground prompt that still leaves background permission missing
            // (Android 11+) is followed by the background prompt, whose result answers the call.
            val act = activity
            // Example: Android 11 in background mode, the user grants fine and coarse, background
            // is still missing, so a background-only prompt follows and the parked result stays
            // pending. The pending check keeps the prompt from enableBackgroundMode from chaining.
            if (allGranted && act != null && pendingPermissionResult != null &&
                Manifest.permission.ACCESS_BACKGROUND_LOCATION !in permissions &&
                getPermissionStatus() != PermissionStatus.GRANTED) {
                backgroundLocationRequested = true
                ActivityCompat.requestPermissions(
                    act, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_LOCATION_PERMISSION,
                )
                return true
            }
            // A partial or refused grant reports the computed status, which can be deniedForever.
            val status = if (allGranted) "granted" else getPermissionStatusName()
            pendingPermissionResult?.success(status)
            pendingPermissionResult = null
            // A stream that listened before the grant starts its updates now.
            if (isListening) startLocationUpdates()
            return true
        }
        return false
    }

    // ── ActivityResultListener（处理定位设置弹窗结果）──

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            // Only RESULT_OK from the resolution dialog counts as enabled; a cancelled dialog
            // answers false.
            val enabled = resultCode == Activity.RESULT_OK
            pendingServiceResult?.success(enabled)
            pendingServiceResult = null
            // 如果开启了定位且正在监听，重新启动位置更新
            if (enabled && isListening) {
                startLocationUpdates()
            }
            return true
        }
        return false
    }

    companion object {
        private const val CHANNEL_METHODS = "com.example.app/native_location/methods"
        private const val CHANNEL_EVENTS = "com.example.app/native_location"
        /**
         * The two codes differ so each listener ignores results that are not its own and returns
         * false for them.
         */
        private const val REQUEST_LOCATION_PERMISSION = 4097
        private const val REQUEST_LOCATION_SETTINGS = 8193

        /// 权限状态枚举
        enum class PermissionStatus {
            GRANTED, DENIED, DENIED_FOREVER
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so a coarse-only grant counts as denied. On Android 10
     * and above in background mode, background permission is also required.
     */
    private fun getPermissionStatus(): PermissionStatus {
        val fineStatus = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        if (fineStatus == PackageManager.PERMISSION_GRANTED) {
            // 前台已授予，但后台模式下后台权限未授予 → denied / deniedForever
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && backgroundModeEnabled &&
                ContextCompat.checkSelfPermission(
                    appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
                val act = activity
                // deniedForever needs a prior prompt and no rationale; without an activity the
                // status can only be denied.
                if (act != null && backgroundLocationRequested &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    return PermissionStatus.DENIED_FOREVER
                }
                return PermissionStatus.DENIED
            }
            return PermissionStatus.GRANTED
        }
        val act = activity
        if (act != null && fineLocationRequested &&
            !ActivityCompat.shouldShowRequestPermissionRationale(
                act, Manifest.permission.ACCESS_FINE_LOCATION,
            )
        ) {
            return PermissionStatus.DENIED_FOREVER
        }
        return PermissionStatus.DENIED
    }

    /**
     * Maps the enum to the strings the Dart side receives.
     */
    private fun getPermissionStatusName(): String = when (getPermissionStatus()) {
        PermissionStatus.GRANTED -> "granted"
        PermissionStatus.DENIED -> "denied"
        PermissionStatus.DENIED_FOREVER -> "deniedForever"
    }

    private fun isLocationEnabled(): Boolean {
        // A missing LocationManager service reads as disabled.
        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return locationManager?.let {
            it.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } ?: false
    }

    /**
     * 将Android Location对象转换为Map
     */
    private fun locationToMap(loc: Location): HashMap<String, Any> = hashMapOf<String, Any>(
        "latitude" to loc.latitude,
        "longitude" to loc.longitude,
        "accuracy" to loc.accuracy.toDouble(),
        "altitude" to loc.altitude,
        // speed/bearing 为负表示无效，钳为 0
        "speed" to if (loc.speed >= 0) loc.speed.toDouble() else 0.0,
        "heading" to if (loc.bearing >= 0) loc.bearing.toDouble() else 0.0,
        "time" to loc.time.toDouble(),
        "timestamp" to loc.time.toDouble(),
        "is_mock" to loc.isFromMockProvider,
        "isMock" to loc.isFromMockProvider,
    ).apply {
        // 可选字段——Android 位置精度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These accuracy fields exist from Android O; each value is sent under both a
            // snake_case and a camelCase key.
            put("vertical_accuracy", loc.verticalAccuracyMeters.toDouble())
            put("verticalAccuracy", loc.verticalAccuracyMeters.toDouble()) // 驼峰别名兼容
            put("speed_accuracy", loc.speedAccuracyMetersPerSecond.toDouble())
            put("speedAccuracy", loc.speedAccuracyMetersPerSecond.toDouble())
            put("heading_accuracy", loc.bearingAccuracyDegrees.toDouble())
            put("headingAccuracy", loc.bearingAccuracyDegrees.toDouble())
        }
        // 注入当前 distanceFilter
        if (distanceFilter > 0) {
            // Present only when a positive distance filter is set, sent as a Float.
            put("distanceFilter", distanceFilter)
        }
    }
}
