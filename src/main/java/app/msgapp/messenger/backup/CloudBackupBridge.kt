package app.msgapp.messenger.backup

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Flutter bridge for cloud backup: the schedule and its Drive account, and the Drive transfers.
 * Transfers run one at a time under CloudBackupSchedule.transferLock, off the main thread, and
 * reply on main.
 */
class CloudBackupBridge(
    private val context: Context,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "app.msgapp.messenger/cloud_backup")
    private val main = Handler(Looper.getMainLooper())
    private val schedule = CloudBackupSchedule(context)
    private val prefs = context.getSharedPreferences("linmes_drive_accounts_v1", Context.MODE_PRIVATE)
    // Read the way CloudBackupSchedule.configure reads it; written with a committed edit.
    private val accounts = DriveAccountSelection(
        { key -> prefs.getString(key, null) },
        { key, value -> prefs.edit().putString(key, value).commit() }
    )
    @Volatile private var running: DriveBundleTransport? = null
    @Volatile private var cancelled = false

    init {
        channel.setMethodCallHandler(::onMethodCall)
        instance = this
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val owner = call.argument<String>("owner").orEmpty()
        val token = call.argument<String>("token").orEmpty()
        try {
            when (call.method) {
                "activate" -> { schedule.activate(owner); result.success(null) }
                "configure" -> {
                    schedule.configure(owner, call.argument<Map<String, Any?>>("options").orEmpty(), call.argument<Boolean>("consent") == true)
                    result.success(null)
                }
                "status" -> result.success(schedule.status(owner))
                "saveAccount" -> { accounts.save(owner, call.argument<String>("email").orEmpty()); result.success(null) }
                "account" -> result.success(accounts.get(owner))
                "create" -> transfer(token, result) {
                    create(it, owner, call.argument<ByteArray>("snapshot") ?: ByteArray(0), call.argument<List<String>>("media").orEmpty(), call.argument<List<String>>("expectedHashes"))
                }
                "list" -> transfer(token, result) { transport ->
                    transport.listRecovery(owner).map { mapOf("id" to it.id, "bundleId" to it.bundleId, "createdAt" to it.createdAt) }
                }
                "restore" -> transfer(token, result) { transport ->
                    val restored = repository(transport).restore(owner, call.argument<String>("recoveryId").orEmpty())
                    mapOf("snapshot" to restored.snapshot, "media" to restored.media.map { it.path }, "directory" to restored.directory.path)
                }
                "probe" -> transfer(token, result) { BackupSyntheticProbe(context.cacheDir).run(it) }
                "cancel" -> { cancel(); result.success(null) }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            result.error("failed", error.message, null)
        }
    }

    private fun repository(transport: DriveBundleTransport) = DriveBackupRepository(
        transport,
        listOf(context.filesDir, context.cacheDir),
        File(context.cacheDir, "cloud_backup_work"),
        File(context.filesDir, "cloud_backup_restore")
    )

    /** The create that the "create" call and the scheduled job both run. */
    fun create(transport: DriveBundleTransport, owner: String, snapshot: ByteArray, media: List<String>, expectedHashes: List<String>?): Map<String, Any> {
        val uploaded = repository(transport).create(owner, snapshot, media.map(::File), expectedHashes)
        return mapOf("recoveryId" to uploaded.recoveryId, "bytes" to uploaded.bytes)
    }

    /** Takes the transfer lock for holder; false while another transfer holds it. */
    fun lock(holder: String) = CloudBackupSchedule.transferLock.compareAndSet(null, holder)

    /** A channel's transfer: it takes the lock, or replies "busy" while another transfer holds it. */
    private fun transfer(token: String, result: MethodChannel.Result, work: (DriveBundleTransport) -> Any?) {
        val holder = UUID.randomUUID().toString()
        if (!lock(holder)) return result.error("busy", "Another backup transfer is running", null)
        transfer(token, holder, result::success, result, work)
    }

    /**
     * Runs one transfer whose lock holder holds, on a worker thread, and answers on main: done
     * with its value, or result with its error. The lock is released in every case.
     */
    fun transfer(token: String, holder: String, done: (Any?) -> Unit, result: MethodChannel.Result, work: (DriveBundleTransport) -> Any?) {
        cancelled = false
        val transport = DriveBundleTransport(token, { cancelled }, ::connect)
        running = transport
        Thread {
            val outcome = runCatching { work(transport) }
            running = null
            CloudBackupSchedule.transferLock.compareAndSet(holder, null)
            main.post {
                outcome.fold(done) { error ->
                    when {
                        error is BackupSyntheticProbe.Failure -> result.error(error.stage, error.message, null)
                        cancelled -> result.error("cancelled", "Backup transfer cancelled", null)
                        else -> result.error("failed", error.message, null)
                    }
                }
            }
        }.start()
    }

    /** Stops the running transfer. */
    fun cancel() {
        cancelled = true
        running?.cancel()
    }

    /** Asks the Dart side, which holds the message store, for a scheduled backup's content. */
    fun requestScheduled(revision: String, options: Map<String, Any?>, reply: MethodChannel.Result) =
        channel.invokeMethod("scheduledBackup", mapOf("revision" to revision, "options" to options), reply)

    fun dispose() {
        cancel()
        channel.setMethodCallHandler(null)
        if (instance === this) instance = null
    }

    companion object {
        /** The setting that points Drive at another endpoint (scheme, host and port). */
        const val DRIVE_ENDPOINT = "linmes.drive.endpoint"

        /** The bridge of the running engine, which the scheduled job asks for content. */
        @Volatile
        var instance: CloudBackupBridge? = null

        /** The real network, unless the setting points Drive elsewhere. */
        private fun connect(url: URL): HttpURLConnection =
            (System.getProperty(DRIVE_ENDPOINT)?.let { URL(it + url.file) } ?: url).openConnection() as HttpURLConnection
    }
}
