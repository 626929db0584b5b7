/*
 * Runs once per process start and trims the stored list of scheduled notifications. Entries are
 * removed when they are on one of four message or group channels, have an id and serialize to more
 * than 32,000 characters. Their pending alarm broadcasts are also cancelled. The list is rewritten
 * only when at least one entry was dropped. Any exception abandons the whole pass before the
 * write, so the stored list stays as it was.
 */
package app.msgapp.messenger

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class LinmesApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        removeOversizedLegacyReminders()
    }

    private fun removeOversizedLegacyReminders() {
        try {
            val preferences = getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE)
            // When nothing has been stored yet, there is nothing to clean up.
            val raw = preferences.getString("scheduled_notifications", null) ?: return
            val source = JSONArray(raw)
            val retained = JSONArray()
            val channels = setOf(
                "linmes_messages",
                "linmes_messages_silent",
                "linmes_groups",
                "linmes_groups_silent"
            )
            var removed = 0
            for (index in 0 until source.length()) {
                val item: JSONObject = source.getJSONObject(index)
                // All three conditions must hold. For example, a 40,000-character entry on
                // linmes_groups with id 7 is removed, but the same entry on another channel, or
                // one with no id, is kept.
                val oversized = item.optString("channelId") in channels &&
                    item.toString().length > 32_000 &&
                    item.has("id")
                if (oversized) {
                    // The intent names only the receiver class and uses the entry id as request
                    // code, so it can match the broadcast already registered for that reminder.
                    val intent = Intent().setClassName(
                        this,
                        "com.dexterous.flutterlocalnotifications.ScheduledNotificationReceiver"
                    )
                    // FLAG_NO_CREATE makes getBroadcast return null instead of creating a new
                    // PendingIntent when none matches.
                    val flags = PendingIntent.FLAG_NO_CREATE or
                        PendingIntent.FLAG_IMMUTABLE
                    val pending = PendingIntent.getBroadcast(
                        this,
                        item.getInt("id"),
                        intent,
                        flags
                    )
                    if (pending != null) {
                        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
                        pending.cancel()
                    }
                    // An entry counts as removed even when no pending broadcast was found, because
                    // it is still left out of the rewritten list.
                    removed += 1
                } else {
                    retained.put(item)
                }
            }
            // commit writes synchronously and returns whether it succeeded, so the log line
            // appears only after a successful write.
            if (removed > 0 && preferences.edit()
                    .putString("scheduled_notifications", retained.toString())
                    .commit()) {
                Log.i("LinmesNotifications", "Removed $removed oversized legacy reminders")
            }
        } catch (error: Exception) {
            Log.w("LinmesNotifications", "Legacy reminder cleanup failed: ${error.javaClass.simpleName}")
        }
    }
}
