/*
 * Smoke run that starts MainActivity under Robolectric and, acting as the Dart side, sends one
 * call to each listed channel. It prints each answer instead of asserting, then subscribes to the
 * ambient light stream. Calls go in list order to the same activity, so side effects such as a
 * started service or enabled anti-capture stay in place for later calls.
 */
package com.welterel.helper

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: launches MainActivity under Robolectric and, as the Dart side, calls every channel once. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Shared namespace for the app's channels; the download engine's channel keeps its own
        // name.
        val p = "com.welterel.helper/"
        val calls = listOf(
            Triple(p + "directory_picker", "pickDirectory", null),
            Triple(p + "app_checker", "isAppInstalled", mapOf("packageName" to activity.packageName)),
            Triple(p + "permissions", "checkNotificationPermission", null),
            Triple(p + "foreground_service", "startService", null),
            Triple(p + "file_operations", "deleteFile", mapOf("path" to "/no/such/file")),
            Triple(p + "shell_exec", "executeShellCommand", mapOf("command" to listOf("uname", "-a"))),
            Triple(p + "brightness", "getBrightness", null),
            Triple(p + "battery_info", "getBatteryLevel", null),
            Triple(p + "video_refresh_rate", "getSupportedVideoRefreshRates", null),
            Triple(p + "video_window_mode", "enterVideoWindowMode", null),
            Triple(p + "anti_capture", "enableAntiCapture", null),
            Triple(p + "video_intent", "getPendingVideoIntent", null),
            Triple(p + "download_notification", "showKeepAliveNotification", null),
            Triple(p + "device_fingerprint", "checkRootEnvironment", null),
            Triple(p + "lan_transfer_file", "closeAllLanTransferStreams", null),
            Triple("gopeed.com/libgopeed", "start", mapOf("config" to "{}")),
            Triple("gopeed.com/libgopeed", "stop", null)
        )
        for ((channel, method, args) in calls) {
            val reply = messenger.send(channel, method, args)
            // Each reply gets up to 100 rounds of looper idling with 10 ms sleeps, about one
            // second, and idling stops once it is answered.
            repeat(100) { if (!reply.answered) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
            // A call still open after the wait, such as a picker awaiting its result, is printed
            // as waiting for the user instead of failing the run.
            println("$channel $method -> ${if (reply.answered) reply else "(waits for the user)"}")
        }
        // No light sensor is registered here, so the listener is expected to print an error rather
        // than readings.
        messenger.listen(p + "ambient_light", object : EventChannel.EventSink {
            override fun success(event: Any?) = println("ambient_light -> $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("ambient_light -> error $errorCode: $errorMessage")
        })
    }
}
