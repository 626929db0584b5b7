package app.msgapp.messenger.backup

import android.app.job.JobScheduler
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.PersistableBundle
import app.msgapp.messenger.standins.StandIns
import app.msgapp.messenger.standins.VideoEncoderStandIn
import app.msgapp.messenger.standins.VideoRetrieverStandIn
import app.msgapp.messenger.start.call
import app.msgapp.messenger.start.idleUntil
import app.msgapp.messenger.start.launchApp
import app.msgapp.messenger.start.messenger
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoEncoderStandIn::class, VideoRetrieverStandIn::class])
class CloudBackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val channel = "app.msgapp.messenger/cloud_backup"
    private lateinit var messenger: BinaryMessenger

    @Before
    fun start() {
        // As in a new process: no call left running by another test's activity.
        CloudBackupSchedule.callActive = false
        StandIns.install()
        messenger = launchApp().messenger
    }

    @After
    fun stop() = StandIns.uninstall()

    private fun media(name: String, size: Int) = File(app.filesDir, name).apply { writeBytes(ByteArray(size) { (it * 31 + name.length).toByte() }) }

    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private fun content(snapshot: ByteArray, files: List<File>) =
        mapOf("snapshot" to snapshot, "media" to files.map { it.path }, "expectedHashes" to files.map(::sha256))

    @Test
    fun createListRestoreOneTransferAtATime() {
        val files = listOf(media("photo.jpg", 1_500_000), media("voice.ogg", 3_000))
        val snapshot = "{\"store\":1}".toByteArray()
        val created = messenger.call(channel, "create", mapOf("owner" to "anna", "token" to "t1") + content(snapshot, files)).value as Map<*, *>
        val listed = messenger.call(channel, "list", mapOf("owner" to "anna", "token" to "t1")).value as List<*>
        assertEquals(listOf(created["recoveryId"]), listed.map { (it as Map<*, *>)["id"] })

        val restored = messenger.call(channel, "restore", mapOf("owner" to "anna", "token" to "t1", "recoveryId" to created["recoveryId"])).value as Map<*, *>
        assertTrue(snapshot.contentEquals(restored["snapshot"] as ByteArray))
        assertEquals(files.map { it.readBytes().toList() }, (restored["media"] as List<*>).map { File(it as String).readBytes().toList() })
        assertEquals("Backup is not listed for this account",
            messenger.call(channel, "restore", mapOf("owner" to "boris", "token" to "t1", "recoveryId" to created["recoveryId"])).message)
        val outside = messenger.call(channel, "create", mapOf("owner" to "anna", "token" to "t1", "snapshot" to snapshot, "media" to listOf("/etc/hostname")))
        assertEquals("failed", outside.code)

        val replies = mutableListOf<BinaryMessenger.Reply?>()
        messenger.invoke(channel, "list", mapOf("owner" to "anna", "token" to "t1")) { replies += it }
        messenger.invoke(channel, "list", mapOf("owner" to "anna", "token" to "t1")) { replies += it }
        assertEquals("busy", replies.single()?.code)
        idleUntil { replies.size == 2 }
        assertEquals("failed", messenger.call(channel, "list", mapOf("owner" to "anna", "token" to "")).code)
    }

    @Test
    fun syntheticProbeRunsWhole() {
        val probe = messenger.call(channel, "probe", mapOf("token" to "t1"), 120_000).value as Map<*, *>
        assertEquals(true, probe["manualPipelineVerified"])
        assertEquals(true, probe["tamperRejected"])
        assertEquals(2, StandIns.drive!!.fileIds.size)
    }

    private fun runJob(revision: String): CloudBackupJobService {
        val params = ReflectionHelpers.callConstructor(
            android.app.job.JobParameters::class.java,
            ClassParameter.from(android.os.IBinder::class.java, null), ClassParameter.from(String::class.java, null),
            ClassParameter.from(Int::class.java, CloudBackupSchedule.JOB_ID),
            ClassParameter.from(PersistableBundle::class.java, PersistableBundle().apply { putString("revision", revision) }),
            ClassParameter.from(Bundle::class.java, Bundle()), ClassParameter.from(android.content.ClipData::class.java, null),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Array<android.net.Uri>::class.java, null), ClassParameter.from(Array<String>::class.java, null),
            ClassParameter.from(android.net.Network::class.java, null),
        )
        return Robolectric.buildService(CloudBackupJobService::class.java).create().get().also { it.onStartJob(params) }
    }

    @Test
    fun scheduleRunsTheCurrentPlanOnlyOutsideCalls() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val owner = mapOf("owner" to "anna")
        messenger.call(channel, "activate", owner)
        val daily = owner + mapOf("options" to mapOf("frequency" to "daily", "wifiOnly" to true, "chargingOnly" to true), "consent" to true)
        assertEquals("failed", messenger.call(channel, "configure", daily).code)
        messenger.call(channel, "saveAccount", owner + ("email" to "anna@example.org"))
        assertEquals("anna@example.org", messenger.call(channel, "account", owner).value)
        assertNull(messenger.call(channel, "configure", daily).code)

        val job = scheduler.getPendingJob(CloudBackupSchedule.JOB_ID)!!
        val revision = job.extras.getString("revision")!!
        assertTrue(job.isRequireCharging)
        assertTrue(job.requiredNetwork!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))

        val asked = mutableListOf<Any?>()
        messenger.setDartHandler(channel) { message, reply ->
            asked += message
            reply(BinaryMessenger.Reply(value = content("{}".toByteArray(), listOf(media("a.png", 10))) + mapOf("token" to "t1", "messages" to 42)))
        }
        assertFalse(shadowOf(runJob("older")).isJobFinished)
        CloudBackupSchedule.callActive = true
        runJob(revision)
        assertTrue(asked.isEmpty())
        CloudBackupSchedule.callActive = false

        val service = runJob(revision)
        idleUntil { shadowOf(service).isJobFinished }
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertEquals(1, asked.size)
        val status = messenger.call(channel, "status", owner).value as Map<*, *>
        assertEquals(listOf("success", 42), listOf(status["state"], status["messages"]))
        val lastSuccess = status["lastSuccess"] as Long
        assertEquals(lastSuccess + 86_400_000.0, (status["nextAt"] as Long).toDouble(), 5_000.0)
        assertEquals(1, (messenger.call(channel, "list", mapOf("owner" to "anna", "token" to "t1")).value as List<*>).size)

        messenger.call(channel, "configure", owner + mapOf("options" to mapOf("frequency" to "manual"), "consent" to false))
        assertNull(scheduler.getPendingJob(CloudBackupSchedule.JOB_ID))
        assertEquals(lastSuccess, (messenger.call(channel, "status", owner).value as Map<*, *>)["lastSuccess"])
        messenger.call(channel, "configure", daily)
        messenger.call(channel, "activate", mapOf("owner" to "boris"))
        assertEquals(mapOf("scheduled" to false), messenger.call(channel, "status", mapOf("owner" to "boris")).value)
    }
}
