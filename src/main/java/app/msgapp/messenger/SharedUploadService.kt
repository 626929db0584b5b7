/*
 * Keeps a file-sending job alive as a foreground service and shows its progress in one
 * notification. onCreate creates the low-importance channel and takes a partial wake lock.
 * onStartCommand promotes the service to foreground once and publishes it through the companion
 * instance, so callers can reach update. Each update redraws the same notification id, releases or
 * re-acquires the wake lock depending on the state, and on "sent" or "failed" detaches the
 * notification and stops the service. onStopped runs when the system times out the service or the
 * task is removed, and onDestroy clears both companion fields.
 */
package app.msgapp.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat

class SharedUploadService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards against a second startForeground call; update clears it again on a terminal state.
     */
    private var foreground = false

    /**
     * Every start intent overwrites this, even once the service is already foreground, and it
     * becomes null if the extra is absent.
     */
    var beginId: String? = null
        private set

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL,
                "Linmes · files",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Linmes:shared-upload").apply {
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock lapses after six hours even if no
            // terminal state ever arrives.
            acquire(6 * 60 * 60 * 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        beginId = intent?.getStringExtra("beginId")
        // A repeated start only refreshes beginId; the notification is left as the last update
        // drew it.
        if (foreground) return START_NOT_STICKY
        val notification = notification(intent?.getStringExtra("chatId"), "queued", 0, 0, 0, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID, notification)
        }
        foreground = true
        // Published only after startForeground, so callers never see a service that is not yet
        // foreground.
        instance = this
        return START_NOT_STICKY
    }

    fun update(chatId: String?, state: String, percent: Int, total: Int, done: Int, failed: Int) {
        val held = wakeLock
        if (held != null) {
            // Release the CPU while idle or finished, re-acquire once work resumes
            if (state in listOf("offline", "paused", "sent", "failed")) {
                if (held.isHeld) held.release()
            } else if (!held.isHeld) {
                held.acquire(6 * 60 * 60 * 1000L)
            }
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(ID, notification(chatId, state, percent, total, done, failed))
        if (state == "sent" || state == "failed") {
            foreground = false
            // DETACH leaves the final notification on screen after the service stops; because it
            // is auto-cancel, a tap dismisses it.
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

    private fun notification(
        chatId: String?,
        state: String,
        percent: Int,
        total: Int,
        done: Int,
        failed: Int
    ): Notification {
        // Notification text is localized by the system locale
        val languageHint = resources.configuration.locales[0].language
        // The state mapping picks entries by index, so every language list must keep the same
        // eight entries in the same order: title, preparing, queued, waiting, confirming, sent,
        // failed, fallback.
        val copy = when (languageHint) {
            "ru" -> listOf("Отправка файлов", "Подготовка файла", "В очереди", "Ожидание сети", "Подтверждение отправки", "Отправлено", "Не удалось отправить", "Отправка")
            "uz" -> listOf("Fayllarni yuborish", "Fayl tayyorlanmoqda", "Navbatda", "Tarmoq kutilmoqda", "Yuborish tasdiqlanmoqda", "Yuborildi", "Yuborib bo‘lmadi", "Yuborish")
            "tg" -> listOf("Фиристодани файлҳо", "Омодасозии файл", "Дар навбат", "Интизори шабака", "Тасдиқи фиристодан", "Фиристода шуд", "Фиристодан муяссар нашуд", "Фиристодан")
            else -> listOf("Sending files", "Preparing file", "Queued", "Waiting for network", "Confirming delivery", "Sent", "Could not send", "Sending")
        }
        // "offline" and "paused" share the waiting text, and any unknown state falls back to the
        // generic sending text.
        val base = when (state) {
            "queued" -> copy[2]
            "offline" -> copy[3]
            "preparing" -> copy[1]
            "paused" -> copy[3]
            "processing" -> copy[4]
            "sent" -> copy[5]
            "failed" -> copy[6]
            else -> copy[7]
        }
        val terminal = state == "sent" || state == "failed"
        val text = if (terminal) {
            "$base · $done/$total"
        } else {
            // The shown file number is one past done, capped at total. For example, done=2 and
            // total=5 gives 3/5, done=5 and total=5 stays at 5/5, and total=0 gives 1/1.
            val current = (done + 1).coerceAtMost(total.coerceAtLeast(1))
            "$base · $current/${total.coerceAtLeast(1)} · ${percent.coerceIn(0, 100)}%"
        }
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!chatId.isNullOrBlank()) putExtra("chat_id", chatId)
        }
        // Using the fixed request code with FLAG_UPDATE_CURRENT means each rebuild replaces the
        // extras of the same pending intent, so the most recent chatId wins.
        val pending = PendingIntent.getActivity(
            this,
            ID,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_linmes)
            .setContentTitle(copy[0])
            .setContentText(text)
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setOngoing(!terminal)
            .setAutoCancel(terminal)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // The bar is indeterminate while queued, offline or processing; terminal notifications
        // carry no bar.
        if (!terminal) builder.setProgress(100, percent.coerceIn(0, 100), state == "queued" || state == "offline" || state == "processing")
        return builder.build()
    }

    override fun onBind(intent: Intent?) = null

    /**
     * Unlike the terminal path in update, this removes the notification instead of detaching it.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        onStopped?.invoke()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        onStopped?.invoke()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        instance = null
        // Cleared so the callback is not kept beyond this service; it must be set again for the
        // next run.
        onStopped = null
        val held = wakeLock
        if (held != null && held.isHeld) held.release()
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        const val ID = 8403
        const val CHANNEL = "linmes_file_uploads"
        /**
         * Volatile so a write on one thread is seen by readers on other threads.
         */
        @Volatile
        var instance: SharedUploadService? = null
        var onStopped: (() -> Unit)? = null
    }
}
