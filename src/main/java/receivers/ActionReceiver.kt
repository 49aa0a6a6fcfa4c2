package receivers

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welterel.helper.DownloadNotificationService

/**
 * Hands a notification button (com.welterel.helper.PAUSE / RESUME / STOP with task_id) to Dart
 * as "pause" / "resume" / "stop" with the task id.
 */
class ActionReceiver(private val service: Service, private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action?.substringAfterLast('.')?.lowercase() ?: return
        DownloadNotificationService.channel?.invokeMethod(action, intent.getIntExtra("task_id", -1))
    }
}
