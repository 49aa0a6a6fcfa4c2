/*
 * Posts one notification per download task on "download_channel" and holds a keep-alive foreground
 * notification with id 1. Every onStartCommand first calls startForeground with the keep-alive
 * notification, then dispatches on the action and takes the notification id and text from the
 * intent extras. Pause, resume and stop buttons are broadcast PendingIntents limited to this
 * package. They reach the ActionReceiver that is registered in onCreate and unregistered in
 * onDestroy. A task id serves both as the notification id and as the PendingIntent request code.
 */
package com.welterel.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import io.flutter.plugin.common.MethodChannel

import receivers.ActionReceiver

class DownloadNotificationService : Service() {

    companion object {
        var channel: MethodChannel? = null
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var notificationManager: NotificationManager

    // 广播接收器
    private val actionReceiver = ActionReceiver(this, 4)

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "download_channel", "下载通知", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "显示下载进度和状态"
                setShowBadge(false)
                enableVibration(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // 注册广播接收器
        val filter = IntentFilter().apply {
            // These three actions must match the strings passed to createActionIntent, or button
            // taps reach no receiver.
            addAction("com.welterel.helper.PAUSE")
            addAction("com.welterel.helper.RESUME")
            addAction("com.welterel.helper.STOP")
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app on API 33 and
            // above. The button intents still arrive because createActionIntent sets the package.
            registerReceiver(actionReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(actionReceiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // and that exception is swallowed here.
        try {
            unregisterReceiver(actionReceiver)
        } catch (e: Exception) {
            // 忽略
        }
    }

    /**
     * The request code is the task id, so a rebuild for the same task and action overwrites the
     * extras through FLAG_UPDATE_CURRENT. Pause and stop for the same task stay separate because
     * their intent actions differ.
     */
    private fun createActionIntent(taskId: Int, action: String): PendingIntent {
        val intent = Intent(action).apply {
            setPackage(packageName)
            putExtra("task_id", taskId)
        }
        return PendingIntent.getBroadcast(
            this, taskId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * startForeground runs first on every command, including a null-intent restart, so the service
     * enters the foreground before any other work.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 立即启动前台服务
        startForeground(1, buildKeepAliveNotification())
        
        when (intent?.action) {
            "SHOW_DOWNLOAD_NOTIFICATION" -> {
                // A missing id defaults to 0, so such notifications all share slot 0.
                val id = intent.getIntExtra("id", 0)
                val fileName = intent.getStringExtra("fileName") ?: ""
                val progress = intent.getIntExtra("progress", 0)
                val speed = intent.getStringExtra("speed") ?: ""
                val downloadedSize = intent.getStringExtra("downloaded") ?: ""
                val totalSize = intent.getStringExtra("total") ?: ""
                val isPaused = intent.getBooleanExtra("isPaused", false)

                val contentText = when {
                    // For example, the paused text is "45% | 12MB / 100MB | 已暂停", while a running
                    // task shows only the total size and the speed.
                    isPaused -> "$progress% | $downloadedSize / $totalSize | 已暂停"
                    else -> "$progress% | $totalSize | $speed"
                }

                val notification = NotificationCompat.Builder(this, "download_channel")
                    .setContentTitle(fileName)
                    .setContentText(contentText)
                    .setSmallIcon(R.mipmap.logo_1)
                    .setProgress(100, progress, false)
                    .setOngoing(!isPaused)
                    .setNotificationSilent()
                    .apply {
                        // A paused task gets only a resume button, while a running task gets pause
                        // and stop.
                        if (isPaused) {
                            addAction(
                                R.drawable.ic_resume, "恢复", createActionIntent(id, "com.welterel.helper.RESUME")
                            )
                        } else {
                            addAction(R.drawable.ic_pause, "暂停", createActionIntent(id, "com.welterel.helper.PAUSE"))
                            addAction(R.drawable.ic_stop, "停止", createActionIntent(id, "com.welterel.helper.STOP"))
                        }
                    }.build()

                // Posting the same id again updates the notification in place. A task id of 1
                // would overwrite the keep-alive notification.
                notificationManager.notify(id, notification)
            }

            "SHOW_COMPLETED_NOTIFICATION" -> {
                val id = intent.getIntExtra("id", 0)
                val fileName = intent.getStringExtra("fileName") ?: ""

                val notification = NotificationCompat.Builder(this, "download_channel")
                    .setContentTitle("下载完成")
                    .setContentText(fileName)
                    .setSmallIcon(R.mipmap.logo_1)
                    .setAutoCancel(true)
                    .build()

                // This reuses the task's id, so it replaces the progress notification, and
                // auto-cancel removes it once tapped.
                notificationManager.notify(id, notification)
            }

            "SHOW_FAILED_NOTIFICATION" -> {
                val id = intent.getIntExtra("id", 0)
                val fileName = intent.getStringExtra("fileName") ?: ""
                val error = intent.getStringExtra("error") ?: ""

                val notification = NotificationCompat.Builder(this, "download_channel")
                    .setContentTitle("下载失败")
                    .setContentText("$fileName\n$error")
                    .setSmallIcon(R.mipmap.logo_1)
                    .setAutoCancel(true)
                    .build()

                notificationManager.notify(id, notification)
            }

            "CANCEL_NOTIFICATION" -> {
                val id = intent.getIntExtra("id", 0)
                // Cancelling an id that is not shown does nothing.
                notificationManager.cancel(id)
            }

            "SHOW_KEEP_ALIVE_NOTIFICATION" -> {
                // 显示保持激活的通知
                val notification = buildKeepAliveNotification()
                // This reposts under id 1, the same slot the foreground notification already uses.
                notificationManager.notify(1, notification)
            }

            "HIDE_KEEP_ALIVE_NOTIFICATION" -> {
                // 隐藏保持激活的通知
                stopForeground(STOP_FOREGROUND_REMOVE)
                notificationManager.cancel(1)
            }
        }

        // After a restart with a null intent, only the keep-alive startForeground step runs.
        return START_STICKY
    }

    /**
     * Used both by the startForeground call in every command and by the
     * SHOW_KEEP_ALIVE_NOTIFICATION branch.
     */
    private fun buildKeepAliveNotification(): Notification {
        return NotificationCompat.Builder(this, "download_channel")
            .setContentTitle("萌娘助手")
            .setContentText("后台保活中")
            .setSmallIcon(R.mipmap.logo_1)
            .setOngoing(true)
            .setNotificationSilent()
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
