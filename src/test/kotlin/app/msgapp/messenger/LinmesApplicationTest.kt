/*
 * Robolectric test of what LinmesApplication.onCreate does to the scheduled notifications kept in
 * shared preferences. Entries with an oversized body on the app's channels are removed and their
 * pending alarms cancelled, while the other entries stay.
 */
package app.msgapp.messenger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinmesApplicationTest {
    @Test
    fun startDropsOversizedRemindersOnItsChannelsAndCancelsTheirAlarms() {
        val app = RuntimeEnvironment.getApplication() as LinmesApplication
        // 32,001 characters, one more than 32,000; ids 1 and 4 keep short bodies.
        val big = "x".repeat(32_001)
        val entries = JSONArray()
            .put(JSONObject().put("id", 1).put("channelId", "linmes_messages").put("body", "short"))
            .put(JSONObject().put("id", 2).put("channelId", "linmes_groups").put("body", big))
            .put(JSONObject().put("id", 3).put("channelId", "other_channel").put("body", big))
            .put(JSONObject().put("id", 4).put("channelId", "linmes_messages_silent").put("body", "short"))
        val prefs = app.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE)
        prefs.edit().putString("scheduled_notifications", entries.toString()).commit()
        // A broadcast with request code 2, the id of the entry that gets dropped, aimed at the
        // notification plugin's receiver class; scheduling it lets the test see it cancelled.
        val alarm = PendingIntent.getBroadcast(
            app, 2,
            Intent().setClassName(app, "com.dexterous.flutterlocalnotifications.ScheduledNotificationReceiver"),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val alarms = app.getSystemService(AlarmManager::class.java)
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000, alarm)

        // onCreate runs again after the preferences and alarm are in place, so its cleanup sees
        // them.
        app.onCreate()

        val kept = JSONArray(prefs.getString("scheduled_notifications", null))
        // Only id 2 is gone, and the remaining entries keep their order.
        assertEquals(listOf(1, 3, 4), (0 until kept.length()).map { kept.getJSONObject(it).getInt("id") })
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
    }
}
