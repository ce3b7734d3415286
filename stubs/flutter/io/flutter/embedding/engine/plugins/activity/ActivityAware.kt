// Stands in for Flutter's ActivityAware and ActivityPluginBinding, which no registry here serves.
// The binding keeps the plugin's listeners, so that the host's side hands them permission and
// activity results as Flutter's activity does.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()
    private val resultListeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.remove(listener)
    }

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.remove(listener)
    }

    /** The host's side: every listener is told; true when one of them handled the result. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        permissionListeners.toList().map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.any { it }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.toList().map { it.onActivityResult(requestCode, resultCode, data) }.any { it }
}
