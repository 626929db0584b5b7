/*
 * Connects Flutter method and event channels to SharedUploadService and to local file staging.
 * "begin", "update" and "stop" drive the service, while "prepare" copies a content URI into app
 * files on a worker thread and streams byte counts to whatever event sink the progress channel's
 * listener registered. The shared cancelled set links "cancelCopy" to the copy loop, and each
 * prepare clears its own id before it starts and again when it finishes. "begin" answers only
 * after the service instance reports the new begin id, found by polling on the main looper.
 */
package app.msgapp.messenger

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Flutter bridge for shared uploads: progress events, service updates and stop,
 * and staging of content URIs into app storage.
 */
class SharedUploadBridge(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "app.msgapp.messenger/shared_upload")
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by onListen and cleared by onCancel; progress posts read it on the main thread and are
     * dropped while it is null.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * Concurrent set because "cancelCopy" adds ids on the main thread while copy threads read
     * them.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()

    init {
        EventChannel(
            messenger,
            "app.msgapp.messenger/shared_upload_progress"
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                sink = events
            }

            override fun onCancel(arguments: Any?) {
                sink = null
            }
        })
        // Registered at construction and registered again on each "begin"; the callback is posted
        // to the main looper before the channel call.
        SharedUploadService.onStopped = {
            main.post { channel.invokeMethod("stopped", null) }
        }
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "prepare" -> {
                    val id = call.argument<String>("id").orEmpty()
                    val uri = call.argument<String>("uri").orEmpty()
                    val size = call.argument<Number>("size")?.toLong()
                    // Clearing the id first means a cancel sent before this prepare does not abort
                    // it; only a cancel that arrives during the copy does.
                    cancelled.remove(id)
                    // The copy runs on its own thread; both success and error replies are posted
                    // back to the main looper, where Flutter expects results.
                    Thread {
                        try {
                            val path = prepare(id, uri, size)
                            main.post { result.success(path) }
                        } catch (e: Exception) {
                            // Only NoSpaceException maps to share_no_space; failed require or
                            // check calls, cancellation and stream errors all map to
                            // share_prepare_failed.
                            val code = if (e is NoSpaceException) {
                                "share_no_space"
                            } else {
                                "share_prepare_failed"
                            }
                            main.post { result.error(code, "File unavailable, cancelled, or insufficient storage", null) }
                        }
                    }.start()
                }
                "begin" -> {
                    try {
                        val rawUris = call.argument<List<String>>("uris").orEmpty()
                        val uris = rawUris.map(Uri::parse)
                        // Any non-content scheme throws before the service is touched, and the
                        // catch below turns it into share_background_unavailable.
                        if (uris.any { it.scheme != "content" }) {
                            throw IllegalArgumentException("Unsupported source")
                        }
                        // A fresh id lets awaitService tell this start apart from a service
                        // instance left over from an earlier begin.
                        val beginId = UUID.randomUUID().toString()
                        SharedUploadService.onStopped = {
                            main.post { channel.invokeMethod("stopped", null) }
                        }
                        val intent = Intent(activity, SharedUploadService::class.java)
                            .putExtra("beginId", beginId)
                            .putExtra("chatId", call.argument<String>("chatId"))
                        if (uris.isNotEmpty()) {
                            // Every URI rides in the intent's ClipData with a read grant, so the
                            // service can open them.
                            val clip = ClipData.newUri(
                                activity.contentResolver,
                                "upload",
                                uris.first()
                            )
                            uris.drop(1).forEach { uri ->
                                clip.addItem(ClipData.Item(uri))
                            }
                            intent.clipData = clip
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // A persistable grant is tried for each URI, and any failure is ignored.
                        uris.forEach { uri ->
                            runCatching {
                                activity.contentResolver.takePersistableUriPermission(
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            }
                        }
                        // A running instance gets the intent through startService; otherwise the
                        // service is started as a foreground service.
                        if (SharedUploadService.instance != null) {
                            activity.startService(intent)
                        } else {
                            ContextCompat.startForegroundService(activity, intent)
                        }
                        // The deadline is 4.5 s ahead; with 25 ms polling that allows about 180
                        // checks.
                        awaitService(
                            beginId,
                            result,
                            SystemClock.elapsedRealtime() + 4_500
                        )
                    } catch (_: Exception) {
                        result.error(
                            "share_background_unavailable",
                            "Could not start file transfer",
                            null
                        )
                    }
                }
                "update" -> {
                    // Missing arguments fall back to defaults; with no service instance nothing is
                    // updated, but the call still succeeds.
                    SharedUploadService.instance?.update(
                        call.argument<String>("chatId"),
                        call.argument<String>("state") ?: "queued",
                        call.argument<Int>("percent") ?: 0,
                        call.argument<Int>("total") ?: 0,
                        call.argument<Int>("done") ?: 0,
                        call.argument<Int>("failed") ?: 0
                    )
                    result.success(null)
                }
                "stop" -> {
                    activity.stopService(Intent(activity, SharedUploadService::class.java))
                    // The notification under SharedUploadService.ID is also cancelled directly
                    // after stopping the service.
                    activity.getSystemService(NotificationManager::class.java).cancel(SharedUploadService.ID)
                    result.success(null)
                }
                "cancelCopy" -> {
                    val cancelledId = call.argument<String>("id").orEmpty()
                    // The copy loop sees this at its next check, before its next read.
                    cancelled.add(cancelledId)
                    result.success(null)
                }
                "probeForeground" -> result.notImplemented()
                "probeBackground" -> result.notImplemented()
                "probeStatus" -> result.notImplemented()
                "probeIncomingShare" -> result.notImplemented()
                "probeSource" -> Thread { writeProbeFile(result) }.start()
                else -> result.notImplemented()
            }
        }
    }

    /** Writes a 32 MiB test file to the cache and reports its content URI, path and size. */
    private fun writeProbeFile(result: MethodChannel.Result) {
        val file = File(activity.cacheDir, "shared/upload_probe.bin")
        try {
            file.parentFile!!.mkdirs()
            file.outputStream().use { output ->
                val block = ByteArray(1024 * 1024) { (it % 251).toByte() }
                repeat(32) { output.write(block) }
            }
            // The authority is the package name plus ".fileprovider"; if it cannot map the file,
            // the exception is caught and reported as "probe".
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )
            main.post {
                result.success(mapOf("uri" to uri.toString(), "path" to file.path, "size" to file.length()))
            }
        } catch (_: Exception) {
            main.post { result.error("probe", "Probe failed", null) }
        }
    }

    /** Polls until the service reports this begin id or the deadline passes. */
    private fun awaitService(
        beginId: String,
        result: MethodChannel.Result,
        deadline: Long
    ) {
        // Each call checks once and then reschedules itself on the main looper, so the main thread
        // never blocks while waiting.
        val service = SharedUploadService.instance
        if (service?.beginId == beginId) {
            result.success(null)
            return
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            result.error(
                "share_background_unavailable",
                "Transfer service unavailable",
                null
            )
            return
        }
        main.postDelayed({ awaitService(beginId, result, deadline) }, 25)
    }

    /**
     * Returns the path of a complete copy under filesDir/shared_uploads, reusing an existing one
     * when its size fits.
     */
    private fun prepare(id: String, source: String, expected: Long?): String {
        // The id must be "tmp-share-" plus 1 to 160 letters, digits, underscores or hyphens, so it
        // cannot carry a path separator.
        require(id.matches(Regex("""tmp-share-[a-zA-Z0-9_-]{1,160}""")))
        val uri = Uri.parse(source)
        require(uri.scheme == "content")
        val root = File(activity.filesDir, "shared_uploads")
        // A folder that can't be made throws IllegalStateException, which the caller reports as
        // share_prepare_failed.
        check(root.isDirectory || root.mkdirs())
        val target = File(root, id)
        // With expected 1000 and an existing 1000-byte target, the path is returned without
        // copying; a null expected size accepts any existing file.
        if (target.isFile && (expected == null || target.length() == expected)) {
            return target.path
        }
        // A 16 MiB margin is kept: an expected size of 100 MiB needs more than 116 MiB of usable
        // space, and an unknown size needs more than 16 MiB.
        if (root.usableSpace <= (expected ?: 0L) + 16L * 1024 * 1024) {
            throw NoSpaceException()
        }
        // Data goes to a ".part" file and is renamed only once complete, so the target never holds
        // a partial copy.
        val part = File(root, "$id.part")
        try {
            var copied = 0L
            var lastUi = 0L
            activity.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        // Cancellation throws IllegalStateException here, before each read.
                        check(id !in cancelled)
                        val n = input.read(buffer)
                        if (n < 0) break
                        // Each chunk must leave more than the 16 MiB margin after writing its n
                        // bytes.
                        if (root.usableSpace <= 16L * 1024 * 1024 + n) throw NoSpaceException()
                        output.write(buffer, 0, n)
                        copied += n
                        val now = SystemClock.elapsedRealtime()
                        // Progress is throttled to one event per 300 ms; lastUi starts at 0, so
                        // the first chunk posts once the clock reads at least 300.
                        if (now - lastUi >= 300) {
                            lastUi = now
                            // The count is copied into a val so the posted lambda reports this
                            // moment's value, not a later one.
                            val bytes = copied
                            main.post {
                                sink?.success(mapOf("id" to id, "bytes" to bytes))
                            }
                        }
                    }
                    // Syncing pushes the bytes to storage before the rename publishes the file.
                    output.fd.sync()
                }
            } ?: error("Source unavailable")
            check(id !in cancelled)
            // Empty copies fail, as does a size mismatch, such as expected 2048 with 2000 copied.
            check(copied > 0 && (expected == null || expected == copied))
            check(part.renameTo(target))
            return target.path
        } finally {
            // After a successful rename the part file is gone, so this delete only cleans up
            // failed copies; the id is cleared either way.
            part.delete()
            cancelled.remove(id)
        }
    }

    /**
     * A private IOException subtype, so the "prepare" handler can tell low space apart from other
     * failures.
     */
    private class NoSpaceException : IOException()
}
