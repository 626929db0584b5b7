/*
 * Robolectric tests of four method channels of the launched app: attachment network state, offline
 * voice, shared upload and incoming share. Each test launches the app, talks over its messenger
 * and arranges platform state through Robolectric shadows. The shadowed state covers network
 * capabilities, content-resolver streams, the system clock, started services, notifications and
 * launch intents. Background work is awaited with idleUntil before replies or events are read.
 */
package app.msgapp.messenger

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import app.msgapp.messenger.start.call
import app.msgapp.messenger.start.idleUntil
import app.msgapp.messenger.start.launchApp
import app.msgapp.messenger.start.messenger
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class StartBridgesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Replaces the active network's capabilities with the given transports and adds
     * NET_CAPABILITY_NOT_ROAMING unless roaming, so roaming shows as that capability's absence.
     */
    private fun network(vararg transports: Int, roaming: Boolean = false) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        if (!roaming) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    @Test
    fun attachmentNetworkReportsTheActiveNetworkAndItsChanges() {
        val messenger = launchApp().messenger
        val channel = "app.msgapp.messenger/attachment_network"
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // Wi-Fi, cellular, and cellular without the not-roaming capability report "wifi", "mobile"
        // and "roaming".
        assertEquals("wifi", messenger.call(channel, "current").value)
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("mobile", messenger.call(channel, "current").value)
        network(NetworkCapabilities.TRANSPORT_CELLULAR, roaming = true)
        assertEquals("roaming", messenger.call(channel, "current").value)

        // Subscribing first emits the current state.
        val events = messenger.listen("$channel/events")
        assertEquals(listOf<Any?>("roaming"), events.toList())
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // After three toggles the stream holds two new states, "unknown" then "offline", and
        // current agrees with the last.
        manager.setDefaultNetworkActive(false)
        manager.setDefaultNetworkActive(true)
        manager.setDefaultNetworkActive(false)
        idleUntil { events.size == 3 }
        assertEquals(listOf<Any?>("roaming", "unknown", "offline"), events.toList())
        assertEquals("offline", messenger.call(channel, "current").value)
    }

    @Test
    fun offlineVoiceInstallEndsInDownloadWithoutLeftoversAndTranscribeNeedsTheModel() {
        val messenger = launchApp().messenger
        val channel = "app.msgapp.messenger/offline_voice"
        // A fresh app has no model and no job running.
        assertEquals(mapOf("ready" to false, "busy" to false), messenger.call(channel, "status").value)
        // Install ends with error code "download", and neither the staging folder nor download.zip
        // is left under offline_voice_ru_v1.
        assertEquals("download", messenger.call(channel, "install", mapOf("id" to "job-1")).code)
        val root = File(app.noBackupFilesDir, "offline_voice_ru_v1")
        assertFalse(File(root, "staging").exists() || File(root, "download.zip").exists())
        val audio = File(app.filesDir, "voice.m4a").apply { writeBytes(ByteArray(16)) }
        // With no model installed, transcribing an existing audio file fails with "model".
        assertEquals("model", messenger.call(channel, "transcribe", mapOf("id" to "job-2", "path" to audio.path)).code)
    }

    /**
     * Registers the stream under a content uri so the app's ContentResolver can open it, and
     * returns the uri string.
     */
    private fun source(name: String, stream: InputStream): String {
        val uri = Uri.parse("content://media.example/$name")
        shadowOf(app.contentResolver).registerInputStream(uri, stream)
        return uri.toString()
    }

    @Test
    fun sharedUploadPreparesRunsTheServiceAndProbes() {
        val messenger = launchApp().messenger
        val channel = "app.msgapp.messenger/shared_upload"
        // A device's uptime is well past the 300 ms between progress events.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        // 600,000 bytes is over two 262,144-byte (256 KiB) steps; the first progress event reports
        // the first step.
        val bytes = ByteArray(600_000) { (it % 7).toByte() }
        val progress = messenger.listen("app.msgapp.messenger/shared_upload_progress")
        val prepared = messenger.call(channel, "prepare", mapOf("id" to "tmp-share-a1", "uri" to source("a", ByteArrayInputStream(bytes)), "size" to bytes.size))
        // The copy lands in shared_uploads under its id and matches the source byte for byte.
        assertEquals(File(app.filesDir, "shared_uploads/tmp-share-a1").path, prepared.value)
        assertTrue(File(prepared.value as String).readBytes().contentEquals(bytes))
        assertEquals(mapOf("id" to "tmp-share-a1", "bytes" to 262_144L), progress.first())
        // The same request with id "a1" and no size is refused with share_prepare_failed.
        assertEquals("share_prepare_failed", messenger.call(channel, "prepare", mapOf("id" to "a1", "uri" to source("b", ByteArrayInputStream(bytes)))).code)

        // The copy waits in its second read until cancelCopy has arrived.
        val cancelled = CountDownLatch(1)
        // The array read returns len for three reads and -1 after that, and the second read blocks
        // on the latch; the single-byte read throws, so only the array read may be used.
        val slow = object : InputStream() {
            var reads = 0
            override fun read() = throw UnsupportedOperationException()
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (++reads == 2) cancelled.await()
                return if (reads > 3) -1 else len
            }
        }
        var reply: BinaryMessenger.Reply? = null
        messenger.invoke(channel, "prepare", mapOf("id" to "tmp-share-c", "uri" to source("c", slow))) { reply = it }
        // cancelCopy arrives while the copy is blocked; releasing the latch lets the copy see the
        // cancellation, fail and delete its partial file.
        messenger.call(channel, "cancelCopy", mapOf("id" to "tmp-share-c"))
        cancelled.countDown()
        idleUntil { reply != null }
        assertEquals("share_prepare_failed", reply!!.code)
        assertFalse(File(app.filesDir, "shared_uploads/tmp-share-c").exists())

        reply = null
        messenger.invoke(channel, "begin", mapOf("uris" to listOf(source("d", ByteArrayInputStream(bytes))), "chatId" to "chat-1")) { reply = it }
        // begin starts SharedUploadService; the test builds the service from the recorded start
        // intent and runs it, so that begin can reply.
        val service = Robolectric.buildService(SharedUploadService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        idleUntil { reply != null }
        assertNull(reply!!.code)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        messenger.call(channel, "update", mapOf("chatId" to "chat-1", "state" to "queued", "percent" to 0, "total" to 3, "done" to 0))
        // The queued text shows done + 1 of total and the percent; the sent text shows done/total
        // with no percent.
        assertEquals("Queued · 1/3 · 0%", notifications.getNotification(SharedUploadService.ID).extras.getString("android.text"))
        messenger.call(channel, "update", mapOf("chatId" to "chat-1", "state" to "sent", "percent" to 100, "total" to 3, "done" to 3))
        assertEquals("Sent · 3/3", notifications.getNotification(SharedUploadService.ID).extras.getString("android.text"))
        // After the sent update the service has stopped itself, and stop still answers without an
        // error.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(messenger.call(channel, "stop").code)

        // probeSource writes a 32 MiB (33,554,432-byte) file and returns its FileProvider uri, its
        // size and its path.
        val probe = messenger.call(channel, "probeSource").value as Map<*, *>
        assertEquals("content://app.msgapp.messenger.fileprovider/shared/upload_probe.bin", probe["uri"])
        assertEquals(32L * 1024 * 1024, probe["size"])
        val source = File(probe["path"] as String)
        assertEquals(32L * 1024 * 1024, source.length())
        // The FileProvider serves it through a file descriptor, as another app's provider would.
        val copied = messenger.call(channel, "prepare", mapOf("id" to "tmp-share-probe", "uri" to probe["uri"], "size" to probe["size"])).value
        // The copy made through the provider matches the probe file byte for byte.
        assertTrue(File(copied as String).readBytes().contentEquals(source.readBytes()))
    }

    @Test
    fun incomingShareIsCapturedAtLaunchMaterializedAndCleared() {
        // The file sits where the fileprovider "shared" uri below resolves, so the stream reads as
        // 1,234 bytes.
        File(app.cacheDir, "shared").mkdirs()
        File(app.cacheDir, "shared/photo.jpg").writeBytes(ByteArray(1234) { 1 })
        val stream = "content://app.msgapp.messenger.fileprovider/shared/photo.jpg"
        val launch = Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, Uri.parse(stream))
        val controller = launchApp(launch)
        val messenger = controller.messenger
        val channel = "app.msgapp.messenger/incoming_share"
        // takeInitial returns the share captured at launch, with its id, text and items.
        val initial = messenger.call(channel, "takeInitial").value as Map<*, *>
        assertEquals("look", initial["text"])
        assertEquals(stream, ((initial["items"] as List<*>).single() as Map<*, *>)["uri"])
        // materialize copies item 0 to a local file and reports its path and size.
        val item = messenger.call(channel, "materialize", mapOf("id" to initial["id"], "index" to 0)).value as Map<*, *>
        val local = File(item["localPath"] as String)
        assertEquals(1234L, item["sizeBytes"])
        assertEquals(1234L, local.length())
        // Clearing with deletePreparedFiles removes the materialized copy, and afterwards there is
        // no initial share.
        messenger.call(channel, "clear", mapOf("id" to initial["id"], "deletePreparedFiles" to true))
        assertFalse(local.exists())
        assertNull(messenger.call(channel, "takeInitial").value)

        // A share that arrives while running goes to Dart; an intent with nothing to share does not.
        val pushed = mutableListOf<Any?>()
        // Records what the app pushes; only the intent carrying EXTRA_TEXT is pushed.
        messenger.setDartHandler(channel) { message, reply -> pushed += message; reply(null) }
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain"))
        assertEquals(1, pushed.size)
        val empty = launchApp(Intent(Intent.ACTION_SEND).setType("text/plain")).messenger
        assertNull(empty.call(channel, "takeInitial").value)
        // A file uri into the app's own data directory is not offered for sending.
        val secret = File(app.filesDir, "secret.db").apply { writeText("private") }
        val leak = launchApp(Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)))
        assertNull(leak.messenger.call(channel, "takeInitial").value)
    }
}
