/*
 * Robolectric tests for the download services and the signature dialog. Each service is driven by
 * calling onStartCommand directly with action intents, in the order a client would send them.
 * Notifications, broadcasts and stop state are then read back through shadows. A recording
 * BinaryMessenger placed on DownloadNotificationService's static channel captures what
 * notification buttons send to Dart.
 */
package com.welterel.helper

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun foregroundServiceUpdatesAndSendsPauseAll() {
        // Only create() is run; each start is delivered by hand with an increasing start id.
        val controller = Robolectric.buildService(DownloadForegroundService::class.java).create()
        val service = controller.get()
        service.onStartCommand(Intent("START_SERVICE"), 0, 1)
        service.onStartCommand(Intent("UPDATE_NOTIFICATION").putExtra("title", "a.mp4")
            .putExtra("progress", 45).putExtra("hasActiveDownloads", true), 0, 2)
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("a.mp4", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(45, shown.extras.getInt(Notification.EXTRA_PROGRESS))
        // The shown notification must take the title and progress 45 from the update and carry two
        // action buttons.
        assertEquals(2, shown.actions.size)
        service.onStartCommand(Intent("PAUSE_ALL"), 0, 3)
        // PAUSE_ALL is sent on as an app-wide broadcast whose action the activity turns into
        // pauseAll for Dart.
        assertEquals("com.MengNiang.panbaidu.PAUSE_ALL_DOWNLOADS", shadowOf(app).broadcastIntents.last().action)
        service.onStartCommand(Intent("STOP_SERVICE"), 0, 4)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun notificationServicePostsTaskAndHandsButtonToDart() {
        val messenger = BinaryMessenger()
        // The channel is a static field read by ActionReceiver when a button fires, so it is set
        // before the service exists.
        DownloadNotificationService.channel = MethodChannel(messenger, "download")
        val service = Robolectric.buildService(DownloadNotificationService::class.java).create().get()
        service.onStartCommand(Intent("SHOW_DOWNLOAD_NOTIFICATION").putExtra("id", 7).putExtra("fileName", "b.zip")
            .putExtra("progress", 40).putExtra("total", "30 MB").putExtra("speed", "2 MB/s"), 0, 1)
        val posted = shadowOf(manager).getNotification(7)
        // The notification text joins progress percent, total and speed with vertical bars.
        assertEquals("40% | 30 MB | 2 MB/s", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Action 1 must be the stop button. ActionReceiver lowercases the last dotted segment of
        // the action, so STOP arrives as stop, with task id 7.
        posted.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("download stop" to 7, messenger.toDart.single())
        service.onStartCommand(Intent("CANCEL_NOTIFICATION").putExtra("id", 7), 0, 2)
        assertEquals(null, shadowOf(manager).getNotification(7))
        service.onStartCommand(Intent("HIDE_KEEP_ALIVE_NOTIFICATION"), 0, 3)
        // Hiding the keep-alive notification must remove the service's foreground notification.
        assertTrue(shadowOf(service).notificationShouldRemoved)
    }

    @Test
    fun signatureDialogExitEndsTheApp() {
        val activity = Robolectric.buildActivity(SignatureMismatchActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // setup() has shown the dialog; clicking the positive button and idling lets the exit
        // handler run, which must leave the activity finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
