/*
 * Keeps the app in the foreground with one ongoing notification (id 1001) that other components
 * update by sending start intents. onCreate creates the silent low-importance channel, and
 * onStartCommand then dispatches on the intent action. Updates merge their extras with four cached
 * fields, so any extra left out keeps its last value. When hasActiveDownloads is true, the
 * notification carries pause and resume buttons that start this same service. The service then
 * relays those button presses as app-wide broadcasts, and STOP_SERVICE removes the notification
 * and ends the service.
 */
package com.welterel.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * 下载服务，使用系统级 ForegroundService 保持后台运行
 */
class DownloadForegroundService : Service() {

    /**
     * Assigned in onCreate; any use before onCreate throws because the property is lateinit.
     */
    private lateinit var notificationManager: NotificationManager

    // 状态标记，决定显示什么内容
    private var hasActiveDownloads: Boolean = false

    // 当前显示的文本内容
    private var currentTitle: String = "萌娘助手"
    private var currentContent: String = "下载服务运行中"
    /**
     * -1 means no progress bar, because buildForegroundNotification draws the bar only for values
     * of 0 or more.
     */
    private var currentProgress: Int = -1

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "download_service_channel",
                "下载服务",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "用于保持后台下载任务运行"
                setShowBadge(false)
                enableVibration(false)
                // A null sound together with disabled vibration keeps frequent progress updates
                // quiet.
                setSound(null, null)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * A START_STICKY restart delivers a null intent, which matches no branch, so the service just
     * returns without calling startForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START_SERVICE" -> {
                // 初始启动
                startForeground(
                    1001,
                    buildForegroundNotification(
                        currentProgress,
                        currentTitle,
                        currentContent,
                        hasActiveDownloads
                    )
                )
            }
            "UPDATE_NOTIFICATION" -> {
                // 动态更新通知栏
                val title = intent.getStringExtra("title") ?: currentTitle
                // Missing extras fall back to the cached values. For example, an intent carrying
                // only progress=40 keeps the old title and text and shows the bar at 40.
                val content = intent.getStringExtra("content") ?: currentContent
                val progress = intent.getIntExtra("progress", currentProgress)
                // 如果传递了 hasActiveDownloads，则更新状态，否则保持现状
                val active = intent.getBooleanExtra("hasActiveDownloads", hasActiveDownloads)

                currentTitle = title
                currentContent = content
                // Sending progress=-1 hides the bar again on the next rebuild.
                currentProgress = progress
                hasActiveDownloads = active

                // Calling startForeground again with the same id 1001 replaces the shown
                // notification in place.
                startForeground(
                    1001,
                    buildForegroundNotification(progress, title, content, active)
                )
            }
            "PAUSE_ALL" -> {
                // 处理点击"暂停全部"事件
                sendBroadcast(Intent("com.MengNiang.panbaidu.PAUSE_ALL_DOWNLOADS"))
            }
            "RESUME_ALL" -> {
                // 处理点击"恢复全部"事件
                sendBroadcast(Intent("com.MengNiang.panbaidu.RESUME_ALL_DOWNLOADS"))
            }
            "STOP_SERVICE" -> {
                // The true argument also removes the notification before the service stops itself.
                stopForeground(true)
                stopSelf()
            }
        }

        // START_STICKY 表示系统杀后台会尝试重启服务
        return START_STICKY
    }

    private fun buildForegroundNotification(progress: Int, title: String, content: String, hasActive: Boolean): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across rebuilds,
        // and FLAG_IMMUTABLE is required on API 31 and above.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, "download_service_channel")
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            // 将通知分类为 service
            .setCategory(NotificationCompat.CATEGORY_SERVICE)

        // 仅当进度有效(>=0)时显示进度条
        if (progress >= 0) {
            // The maximum is 100, so progress is read as a percentage; for example, 40 fills 40%
            // of the bar.
            builder.setProgress(100, progress, false)
        }

        // 当存在活跃下载任务时，显示暂停/恢复按钮
        if (hasActive) {
            // 按钮 1：暂停
            val pauseFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // This is an explicit intent back to this service, whose PAUSE_ALL branch turns the
            // tap into a broadcast.
            val pauseIntent = Intent(this, DownloadForegroundService::class.java).apply {
                action = "PAUSE_ALL"
            }
            // Request codes 1 and 2 keep the pause and resume PendingIntents distinct from each
            // other and from the content intent.
            val pausePendingIntent = PendingIntent.getService(this, 1, pauseIntent, pauseFlags)

            // 按钮 2：恢复
            val resumeFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val resumeIntent = Intent(this, DownloadForegroundService::class.java).apply {
                action = "RESUME_ALL"
            }
            val resumePendingIntent = PendingIntent.getService(this, 2, resumeIntent, resumeFlags)

            // 添加系统标准的 ic_media_pause 和 ic_media_play 样式 Action:
            builder.addAction(android.R.drawable.ic_media_pause, "暂停", pausePendingIntent)
            builder.addAction(android.R.drawable.ic_media_play, "恢复", resumePendingIntent)
        }

        return builder.build()
    }

    /**
     * Binding is not supported, so the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
