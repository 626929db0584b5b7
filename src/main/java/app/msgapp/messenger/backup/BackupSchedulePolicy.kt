package app.msgapp.messenger.backup

import java.time.Instant
import java.time.ZoneId

internal object BackupSchedulePolicy {
    /**
     * Compute the next wall-clock automatic-backup instant.
     *
     * Daily and weekly advance the same local hour and minute. Monthly advances
     * the same day-of-month and local time; java.time normalizes short months
     * (31 January becomes the last day of February) and keeps the time stable
     * across daylight-saving transitions.
     */
    fun next(
        epochMillis: Long,
        frequency: String,
        zone: ZoneId = ZoneId.systemDefault()
    ): Long {
        // The zone defines which local time is kept; a different zone changes where
        // daylight-saving shifts fall.
        val current = Instant.ofEpochMilli(epochMillis).atZone(zone)
        // Matching is exact and case-sensitive; any other string, e.g. "Daily", throws.
        return when (frequency) {
            "daily" -> current.plusDays(1)
            "weekly" -> current.plusWeeks(1)
            "monthly" -> current.plusMonths(1)
            else -> throw IllegalArgumentException("Invalid automatic frequency")
        }.toInstant().toEpochMilli()
    }
}
