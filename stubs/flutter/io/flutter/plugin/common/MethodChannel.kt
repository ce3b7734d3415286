// Stands in for Flutter's channel classes (BinaryMessenger, MethodCall, MethodChannel,
// EventChannel, PluginRegistry), which no registry here serves. There is no message codec: the
// messenger keeps the handler that each channel registers, under the channel's name, and the
// host's side delivers calls and listens through it.
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger {
    val handlers = HashMap<String, Any>()

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler)
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
