package app.msgapp.messenger.backup

import android.app.job.JobParameters
import android.app.job.JobService
import io.flutter.plugin.common.MethodChannel

/**
 * Runs a due backup plan: only the plan's current revision, outside a call, one transfer at a
 * time. The content comes from the Dart side, which holds the message store.
 */
class CloudBackupJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val revision = params.extras.getString("revision").orEmpty()
        val schedule = CloudBackupSchedule(this)
        // An older grant, nobody signed in, or a call in progress: nothing to do.
        if (!schedule.active(revision)) return false
        val bridge = CloudBackupBridge.instance
        if (bridge == null) {
            schedule.state(revision, "waiting")
            jobFinished(params, true)
            return true
        }
        if (!bridge.lock(HOLDER)) {
            jobFinished(params, true)
            return true
        }
        schedule.state(revision, "running")
        val options = schedule.plan()!!.getJSONObject("options").let { o -> o.keys().asSequence().associateWith { o.get(it) } }
        // The lock is released and a retry asked for, whichever step fails.
        fun fail() {
            CloudBackupSchedule.transferLock.compareAndSet(HOLDER, null)
            schedule.state(revision, "failed")
            jobFinished(params, true)
        }
        val failed = object : MethodChannel.Result {
            override fun success(result: Any?) = Unit
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = fail()
            override fun notImplemented() = fail()
        }
        bridge.requestScheduled(revision, options, object : MethodChannel.Result by failed {
            override fun success(result: Any?) {
                val content = result as? Map<*, *> ?: return fail()
                val count = (content["messages"] as? Number)?.toInt()
                @Suppress("UNCHECKED_CAST")
                bridge.transfer(content["token"] as? String ?: "", HOLDER, {
                    schedule.state(revision, "success", count)
                    schedule.advance(revision)
                    jobFinished(params, false)
                }, failed) {
                    bridge.create(it, schedule.owner(), content["snapshot"] as? ByteArray ?: ByteArray(0),
                        content["media"] as? List<String> ?: emptyList(), content["expectedHashes"] as? List<String>)
                }
            }
        })
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        CloudBackupBridge.instance?.cancel()
        return true
    }

    private companion object {
        const val HOLDER = "scheduled"
    }
}
