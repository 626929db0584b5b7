/*
 * Keeps one recurring cloud-backup plan for the current owner in shared preferences and mirrors it
 * as a single persisted JobScheduler job under JOB_ID. activate switches owners or restores a
 * missing job. configure checks options and consent, stores a plan with a fresh revision and
 * schedules it, restoring the previous plan if scheduling throws. The job carries that revision in
 * its extras, and state and advance act only while it still matches the stored plan. Methods that
 * change the plan hold one lock shared by every instance in the process.
 */
package app.msgapp.messenger.backup

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PersistableBundle
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class CloudBackupSchedule(private val context: Context) {
    companion object {
        const val JOB_ID = 91730
        val transferLock = AtomicReference<String?>(null)
        /**
         * While true, active() returns false for every revision.
         */
        @Volatile var callActive = false
        private val lock = Any()
    }

    private val prefs = context.getSharedPreferences("linmes_backup_schedule_v1", Context.MODE_PRIVATE)
    private val scheduler get() = context.getSystemService(JobScheduler::class.java)

    fun owner() = prefs.getString("owner", "").orEmpty()
    fun plan(): JSONObject? = prefs.getString("plan", null)?.let(::JSONObject)

    /**
     * A missing plan gives null, and a plan without a revision gives "", so neither matches a real
     * revision.
     */
    fun active(revision: String): Boolean = plan()?.optString("revision") == revision && owner().isNotEmpty() && !callActive

    fun activate(owner: String) = synchronized(lock) {
        // An empty owner is accepted and clears the owner; otherwise 1 to 128 letters, digits,
        // underscores or hyphens.
        require(owner.isEmpty() || Regex("[A-Za-z0-9_-]{1,128}").matches(owner))
        if (owner != this.owner()) {
            // A new owner receives no inherited grant or recurring consent.
            scheduler.cancel(JOB_ID)
            // commit() writes synchronously, so a failed write throws here after the job is
            // already cancelled.
            check(prefs.edit().putString("owner", owner).remove("plan").remove("status").commit())
        } else if (owner.isNotEmpty() && scheduler.getPendingJob(JOB_ID) == null) {
            plan()?.let(::enqueue)
        }
    }

    fun configure(owner: String, options: Map<String, Any?>, consent: Boolean) {
        synchronized(lock) {
            // Only the current, non-empty owner may change the plan.
            require(owner == this.owner() && owner.isNotEmpty())
            // A missing or non-String frequency counts as "manual", which turns scheduling off.
            val frequency = options["frequency"] as? String ?: "manual"
            if (frequency == "manual") {
                scheduler.cancel(JOB_ID)
                // Other status fields are kept; only "state" is overwritten.
                val status = JSONObject(prefs.getString("status", "{}") ?: "{}").put("state", "disabled")
                check(prefs.edit().remove("plan").putString("status", status.toString()).commit())
                return
            }
            require(consent && frequency in listOf("daily", "weekly", "monthly"))
            // Recurring backups require a Drive account saved for this owner.
            val account = DriveAccountSelection(
                    context.getSharedPreferences(
                            "linmes_drive_accounts_v1",
                            Context.MODE_PRIVATE,
                    ) .let { p -> { k: String -> p.getString(k, null) } },
                    { _, _ -> false },
            ).get(owner)
            // The account is read only; the writer passed above always reports failure.
            require(account != null)
            val previous = plan()
            // Example: weekly to weekly keeps the stored due time, while weekly to daily
            // recomputes it from now.
            val preserveDue =
                    previous?.optString("frequency") == frequency
            val due = if (preserveDue) previous!!.getLong("due") else BackupSchedulePolicy.next(System.currentTimeMillis(), frequency)
            val requested = listOf("wifiOnly", "chargingOnly", "messages", "photos", "videos", "audio", "files")
            val selected = JSONObject().put("frequency", frequency)
            // Non-Boolean values fall back to defaults: true for every option except chargingOnly,
            // which defaults to false.
            requested.forEach { selected.put(it, options[it] as? Boolean ?: (it != "chargingOnly")) }
            // At least one content type must be selected.
            require(listOf("messages", "photos", "videos", "audio", "files").any(selected::getBoolean))
            // Exact include/exclude choices are part of the grant.
            // A new revision is issued with every new grant.
            val newPlan =
                    JSONObject()
                            .put("owner", owner)
                            .put("frequency", frequency)
                            .put("options", selected)
                            .put("revision", UUID.randomUUID().toString())
                            .put("due", due)
            // The plan is saved before scheduling so that the rollback below has a stored plan to
            // replace.
            check(prefs.edit().putString("plan", newPlan.toString()).commit())
            try {
                enqueue(newPlan) // If this rejects, do not keep an unexecutable grant.
            } catch (error: Exception) {
                val rollback = prefs.edit()
                if (previous == null) rollback.remove("plan") else rollback.putString("plan", previous.toString())
                check(rollback.commit())
                // Restoring the previous job is best effort; its failure is ignored, and the
                // original error is rethrown.
                if (previous == null) scheduler.cancel(JOB_ID) else try { enqueue(previous) } catch (_: Exception) {}
                throw error
            }
        }
    }

    private fun enqueue(value: JSONObject) {
        val options = value.getJSONObject("options")
        val builder =
                JobInfo.Builder(JOB_ID, ComponentName(context, CloudBackupJobService::class.java))
                        .setPersisted(true)
                        .setMinimumLatency(maxOf(0L, value.getLong("due") - System.currentTimeMillis()))
                        .setRequiredNetworkType(
                                if (options.getBoolean("wifiOnly")) JobInfo.NETWORK_TYPE_UNMETERED
                                else JobInfo.NETWORK_TYPE_ANY
                        )
                        .setRequiresCharging(options.getBoolean("chargingOnly"))
                        .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .setExtras(PersistableBundle().apply { putString("revision", value.getString("revision")) })
        // On API 28 and later, setRequiredNetwork replaces the network type set above and narrows
        // it to Wi-Fi with internet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && options.getBoolean("wifiOnly")) {
            builder.setRequiredNetwork(
                    NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build()
            )
        }
        // A non-success result throws IllegalStateException, which configure catches to roll back.
        check(scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
            "Scheduling failed"
        }
    }

    fun status(owner: String): Map<String, Any?> {
        // Any owner other than the current one gets an empty map.
        if (owner != this.owner()) return emptyMap()
        val out = mutableMapOf<String, Any?>("scheduled" to (plan() != null))
        plan()?.let { out["nextAt"] = it.getLong("due") }
        // Stored status keys are copied last, so a key with the same name would overwrite
        // scheduled or nextAt.
        prefs.getString("status", null)?.let { JSONObject(it).keys().forEach { key -> out[key] = JSONObject(it).get(key) } }
        return out
    }

    fun state(revision: String, state: String, count: Int? = null) = synchronized(lock) {
        // Reports from a job whose revision was replaced are ignored.
        val same = plan()?.optString("revision") == revision
        if (same) {
            val value = JSONObject(prefs.getString("status", "{}") ?: "{}").put("state", state).put("updatedAt", System.currentTimeMillis())
            count?.let { value.put("messages", it) }
            if (state == "success") value.put("lastSuccess", System.currentTimeMillis())
            check(prefs.edit().putString("status", value.toString()).commit())
        }
    }

    fun advance(revision: String): Unit = synchronized(lock) {
        // The next due time counts from now, not from the old due time; if rescheduling throws,
        // the advanced plan stays saved.
        plan()?.let { if (it.optString("revision") == revision) { it.put("due", BackupSchedulePolicy.next(System.currentTimeMillis(), it.getString("frequency"))); check(prefs.edit().putString("plan", it.toString()).commit()); enqueue(it) } }
    }
}
