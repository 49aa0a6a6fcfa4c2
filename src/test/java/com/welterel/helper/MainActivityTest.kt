/*
 * Robolectric tests that play the Dart side of MainActivity's platform channels. Each test sends a
 * method call through the engine's messenger and pumps the main looper until the Reply is
 * answered. It then checks the reply or the Android side effect the call left, such as started
 * intents, window flags or services. Calls the activity makes toward Dart are read back from
 * messenger.toDart. JUnit builds a fresh instance per test, so each test gets its own set-up
 * activity, engine and recorded calls.
 */
package com.welterel.helper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.view.Display
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through onCreate to resumed; onCreate builds the engine and hands
     * it to configureFlutterEngine, so channel handlers exist before any test body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * Prefixes the channel with the app's namespace and sends the call. A handler that answers
     * later is waited for by idling the main looper up to 200 times with 10 ms sleeps, about two
     * seconds at most. An unanswered Reply comes back as is, with a null value.
     */
    private fun call(channel: String, method: String, args: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.send("com.welterel.helper/$channel", method, args)
        for (n in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.answered) break
            Thread.sleep(10)
        }
        return reply
    }

    @Test
    fun pickDirectoryAnswersWithThePickedPath() {
        val reply = call("directory_picker", "pickDirectory")
        // The picker launch is read back from the shadow so that the result can be delivered
        // against that same intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")
        // Delivering RESULT_OK with a tree URI for primary:Download answers the pending reply.
        // Only the path's ending is asserted, so the storage root prefix is left open.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertTrue(reply.value.toString().endsWith("/Download"))
    }

    @Test
    fun appCheckerFindsOwnPackageAndItsIcon() {
        // The own package must be found and a made-up name must not; an APK path that does not
        // exist yields file_not_found in the reply value.
        assertEquals(true, call("app_checker", "isAppInstalled", mapOf("packageName" to activity.packageName)).value)
        assertEquals(false, call("app_checker", "isAppInstalled", mapOf("packageName" to "no.such.app")).value)
        assertTrue((call("app_checker", "getApkIcon", mapOf("packageName" to activity.packageName)).value as String).isNotEmpty())
        assertEquals("file_not_found", call("app_checker", "installApk", mapOf("apkPath" to "/nope.apk")).value)
    }

    @Test
    fun notificationPermissionRequestIsAnswered() {
        val reply = call("permissions", "requestNotificationPermission")
        // The last permission request is answered by hand with a grant, as the system dialog would
        // answer it; the pending reply must then carry true.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, reply.value)
    }

    @Test
    fun foregroundServiceStartsAndPauseAllReachesDart() {
        assertEquals(true, call("foreground_service", "startService").value)
        assertEquals("START_SERVICE", shadowOf(activity).nextStartedService.action)
        // The pause-all broadcast uses its own action prefix rather than the channel namespace;
        // after idling, the activity must have passed it to Dart as pauseAll on
        // foreground_service.
        activity.sendBroadcast(Intent("com.MengNiang.panbaidu.PAUSE_ALL_DOWNLOADS"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.welterel.helper/foreground_service pauseAll", messenger.toDart.last().first)
    }

    @Test
    fun deleteFileRemovesIt() {
        val file = File.createTempFile("del", ".txt")
        assertEquals(true, call("file_operations", "deleteFile", mapOf("path" to file.path)).value)
        assertTrue(!file.exists())
        // Calling without a path argument must answer with error code ERROR rather than success.
        assertEquals("ERROR", call("file_operations", "deleteFile").errorCode)
    }

    @Test
    fun openFileWithChooserSharesTheFileThroughTheProvider() {
        // The file lives in the app's files directory; the chooser's wrapped EXTRA_INTENT must
        // carry a content URI, not a file path.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "a.mp4").apply { writeText("x") }
        assertEquals(true, call("file_operations", "openFileWithChooser", mapOf("path" to file.path, "mimeType" to "video/mp4")).value)
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content", view.data!!.scheme)
    }

    @Test
    fun shellCommandReturnsExitCodeAndOutput() {
        // The command goes as an argv list; echo adds a trailing newline, so the expected output
        // is hi followed by a newline.
        val reply = call("shell_exec", "executeShellCommand", mapOf("command" to listOf("echo", "hi")))
        assertEquals(mapOf("exitCode" to 0, "output" to "hi\n"), reply.value)
    }

    @Test
    fun brightnessIsSetOnTheWindow() {
        call("brightness", "setBrightness", mapOf("brightness" to 0.25))
        // Read back through getBrightness and compared with a small tolerance, so a float round
        // trip does not fail the check.
        assertEquals(0.25, call("brightness", "getBrightness").value as Double, 1e-6)
    }

    @Test
    fun batteryLevelComesFromBatteryManager() {
        val manager = activity.getSystemService(BatteryManager::class.java)
        // The shadow BatteryManager reports capacity 77, which getBatteryLevel must pass through
        // unchanged.
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
        assertEquals(77, call("battery_info", "getBatteryLevel").value)
    }

    @Test
    fun refreshRatesComeFromTheDisplay() {
        ShadowDisplayManager.setSupportedModes(
            Display.DEFAULT_DISPLAY, Display.Mode(1080, 1920, 120f), Display.Mode(1080, 1920, 60f)
        )
        // Modes are registered as 120 and then 60 Hz, but the rates must come back ascending and
        // as Doubles: 60.0, 120.0.
        assertEquals(listOf(60.0, 120.0), call("video_refresh_rate", "getSupportedVideoRefreshRates").value)
        // A 90 Hz minimum is accepted because the 120 Hz mode meets it; 1000 Hz exceeds every
        // registered mode and must answer false.
        assertEquals(true, call("video_refresh_rate", "setVideoRefreshRateLimit", mapOf("minHz" to 90.0)).value)
        assertEquals(false, call("video_refresh_rate", "setVideoRefreshRateLimit", mapOf("minHz" to 1000.0)).value)
    }

    @Test
    fun pipActionReachesDart() {
        call("video_window_mode", "enterVideoWindowMode")
        // The broadcast is limited to the own package. After window mode is entered, it must reach
        // Dart as onPipAction with the argument forward.
        activity.sendBroadcast(Intent("com.welterel.helper.PIP_FORWARD_15").setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.welterel.helper/video_window_mode onPipAction" to "forward", messenger.toDart.last())
    }

    @Test
    fun antiCaptureTogglesFlagSecure() {
        val secure = WindowManager.LayoutParams.FLAG_SECURE
        call("anti_capture", "enableAntiCapture")
        // Masking with FLAG_SECURE checks only that bit, so other window flags do not affect the
        // result.
        assertEquals(secure, activity.window.attributes.flags and secure)
        call("anti_capture", "disableAntiCapture")
        assertEquals(0, activity.window.attributes.flags and secure)
    }

    @Test
    fun videoIntentIsPendingThenSentOnNewIntent() {
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.mp4"), "video/mp4")
        // A second activity is launched with a VIEW intent for a video file. Its URI must wait as
        // a pending map until Dart asks for it. That messenger is queried without pumping the
        // looper, so this answer is expected at once.
        val opened = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
        val pending = opened.flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.welterel.helper/video_intent", "getPendingVideoIntent").value as Map<*, *>
        assertEquals("file:///sdcard/a.mp4", pending["uri"])
        // Delivering the same intent to the first activity as a new intent must push onVideoIntent
        // to Dart instead of leaving it pending.
        controller.newIntent(view)
        assertEquals("com.welterel.helper/video_intent onVideoIntent", messenger.toDart.last().first)
    }

    @Test
    fun downloadNotificationCallStartsTheServiceWithExtras() {
        call("download_notification", "showFailedNotification", mapOf("id" to 5, "fileName" to "a", "error" to "x"))
        // The notification call is turned into a service start whose action and id extra carry the
        // call's arguments.
        val intent = shadowOf(activity).nextStartedService
        assertEquals("SHOW_FAILED_NOTIFICATION", intent.action)
        assertEquals(5, intent.getIntExtra("id", 0))
    }

    @Test
    fun fingerprintChecksAnswerWithCheckResults() {
        // Setting http.proxyHost makes the proxy check report detected; isDetected is true only
        // when the status is RISK.
        System.setProperty("http.proxyHost", "proxy.test")
        val proxy = call("device_fingerprint", "checkProxyEnvironment").value as Map<*, *>
        // The property is cleared before the assertions run, so a failed assertion cannot leave it
        // set for later tests in the same JVM.
        System.clearProperty("http.proxyHost")
        assertEquals(true, proxy["isDetected"])
        assertEquals("SAFE", (call("device_fingerprint", "checkVPNConnection").value as Map<*, *>)["status"])
    }

    @Test
    fun ambientLightWithoutSensorAnswersWithError() {
        var error: String? = null
        // No light sensor is registered in this test, so listening must fail at once through the
        // sink's error with code NO_SENSOR.
        messenger.listen("com.welterel.helper/ambient_light", object : EventChannel.EventSink {
            override fun success(event: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode }
        })
        assertEquals("NO_SENSOR", error)
    }

    @Test
    fun ambientLightFollowsListenPauseResumeAndCancel() {
        val manager = shadowOf(activity.getSystemService(SensorManager::class.java))
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        manager.addSensor(light)
        val events = ArrayList<Any?>()
        messenger.listen("com.welterel.helper/ambient_light", object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        })
        // Four readings are sent: while listening, while paused, after resume, and after cancel.
        val send = { manager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(light, floatArrayOf(120.5f)).build()) }
        send()
        controller.pause()
        send()
        controller.resume()
        send()
        messenger.cancel("com.welterel.helper/ambient_light")
        send()
        // Only the first and third readings may arrive, so nothing reaches the sink while paused
        // or after cancel. Each 120.5f arrives as the Double 120.5.
        assertEquals(listOf(120.5, 120.5), events)
    }

    @Test
    fun lanTransferFileIsPickedAndReadInChunks() {
        val file = File.createTempFile("lan", ".bin").apply { writeText("hello") }
        val reply = call("lan_transfer_file", "pickLanTransferFile")
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val id = (reply.value as Map<*, *>)["id"]
        // The picked file is registered under an id; a 3-byte read of the text hello yields hel.
        assertEquals("hel", String(call("lan_transfer_file", "readLanTransferChunk", mapOf("id" to id, "size" to 3)).value as ByteArray))
        call("lan_transfer_file", "closeLanTransferStream", mapOf("id" to id))
        // After the stream is closed, reading the same id must answer NO_STREAM.
        assertEquals("NO_STREAM", call("lan_transfer_file", "readLanTransferChunk", mapOf("id" to id)).errorCode)
    }

    @Test
    fun gopeedEngineStartsOnLoopbackAndStops() {
        // The empty config has no port key, and the reply must be a positive port number as a
        // Long.
        val port = messenger.send("gopeed.com/libgopeed", "start", mapOf("config" to "{}")).value as Long
        assertTrue(port > 0)
        messenger.send("gopeed.com/libgopeed", "stop")
        // Binding a ServerSocket to that loopback port throws if the port is still held, so
        // success here shows that stop released it.
        ServerSocket(port.toInt(), 1, InetAddress.getLoopbackAddress()).close()
    }
}
