/*
 * Unit tests of the backup rules. They cover BackupBundleCodec's account and media checks,
 * ResumableUploadPump's retries and range parsing, and DriveRecoveryRecord's encoding. They also
 * cover BackupSchedulePolicy's next-run arithmetic and DriveBundleTransport's handling of Drive
 * replies. Canned subclasses HttpURLConnection with a fixed status, headers and body and is handed
 * to the transport through connectionFactory, so no network is used.
 */
package app.msgapp.messenger.backup

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

class BackupRulesTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A 16-character password used for every encrypt and decrypt here.
     */
    private val password = "0123456789abcdef".toCharArray()

    @Test
    fun bundleCodecRefusesForeignAccountsPathsAndChangedMedia() {
        val root = folder.newFolder("media")
        val photo = File(root, "photo.jpg").apply { writeBytes(ByteArray(5_000) { it.toByte() }) }
        // Media files must lie under the listed root folder.
        val codec = BackupBundleCodec(listOf(root), folder.newFolder("work"))
        val bundle = codec.encrypt("{}".toByteArray(), listOf(photo), "anna", password)
        // Timing the refusal: a different account name is rejected within 100 ms.
        val started = System.nanoTime()
        assertEquals("Different Examplechat account", assertThrows(IllegalArgumentException::class.java) { codec.decrypt(bundle, "boris", password) }.message)
        assertTrue(System.nanoTime() - started < 100_000_000L)

        val outside = folder.newFile("elsewhere.txt").apply { writeText("x") }
        // A file outside the media root is refused, and a path through ".." is refused with its
        // own message even though it resolves back into the root.
        assertThrows(IllegalArgumentException::class.java) { codec.encrypt("{}".toByteArray(), listOf(outside), "anna", password) }
        assertEquals("Relative/traversal media path", assertThrows(IllegalArgumentException::class.java) {
            codec.encrypt("{}".toByteArray(), listOf(File("$root/../media/photo.jpg")), "anna", password)
        }.message)
        // An expected digest list whose one entry doesn't match the file gives "Media changed
        // during preparation".
        assertEquals("Media changed during preparation", assertThrows(IllegalArgumentException::class.java) {
            codec.encrypt("{}".toByteArray(), listOf(photo), "anna", password, listOf("0".repeat(64)))
        }.message)

        // The file grows while the key is derived, after its length was measured.
        val growing = Thread { Thread.sleep(100); photo.appendBytes(ByteArray(10)) }
        growing.start()
        assertEquals("Media changed during backup", assertThrows(IllegalArgumentException::class.java) {
            codec.encrypt("{}".toByteArray(), listOf(photo), "anna", password)
        }.message)
        // join keeps the appending thread from outliving the test.
        growing.join()
    }

    @Test
    fun uploadPumpBacksOffAbortsAndParsesRanges() {
        val waits = mutableListOf<Long>()
        // The second argument records each wait instead of sleeping; the first is given a no-op.
        val failing = ResumableUploadPump({}, { waits += it })
        // Failed attempts wait 500, 1000, 2000 and 4000 ms, doubling from 500, before the
        // IOException escapes.
        assertThrows(IOException::class.java) { failing.run(10, 4, { _, _ -> throw IOException() }, { throw IOException() }) }
        assertEquals(listOf(500L, 1000L, 2000L, 4000L), waits)

        var sends = 0
        assertEquals("Upload made no progress", assertThrows(IOException::class.java) {
            // Replies that never move past offset 0 end with "Upload made no progress" after 5
            // sends.
            ResumableUploadPump({}).run(10, 4, { _, _ -> sends++; ResumableUploadPump.Reply(0) }, { ResumableUploadPump.Reply(0) })
        }.message)
        assertEquals(5, sends)
        // An upload id returned at offset 4, before all 10 bytes are stored, is refused.
        assertThrows(IllegalArgumentException::class.java) {
            ResumableUploadPump({}).run(10, 4, { _, _ -> ResumableUploadPump.Reply(4, "early-id") }, { ResumableUploadPump.Reply(0) })
        }
        // Each send reports offset + length as stored and returns the id only when that reaches
        // 10; run returns that id.
        assertEquals("done", ResumableUploadPump({}).run(10, 4, { offset, length -> ResumableUploadPump.Reply(offset + length, "done".takeIf { offset + length == 10L }) }, { ResumableUploadPump.Reply(0) }))

        // "bytes=0-499" means 500 bytes are stored, so the next offset is 500, and no header means
        // 0. A range ending at 1000 of a 1,000-byte total, past the last index 999, is refused,
        // and so is one not starting at 0.
        assertEquals(500L, ResumableUploadPump.offset("bytes=0-499", 1_000))
        assertEquals(0L, ResumableUploadPump.offset(null, 1_000))
        assertThrows(IllegalArgumentException::class.java) { ResumableUploadPump.offset("bytes=0-1000", 1_000) }
        assertThrows(IllegalArgumentException::class.java) { ResumableUploadPump.offset("bytes=5-9", 1_000) }
    }

    @Test
    fun recoveryRecordBelongsToItsOwnerAndIsExact() {
        // The first byte is 0xA7 and byte i is i after it, which fixes the start of the hex
        // password below.
        val secret = ByteArray(32) { if (it == 0) 0xA7.toByte() else it.toByte() }
        val record = DriveRecoveryRecord.encode("anna", "bundle-1", ByteArray(32) { 7 }, secret)
        // decode returns the bundle id and secret only for the owner name the record was encoded
        // with.
        val opened = DriveRecoveryRecord.decode(record, "anna")
        assertEquals("bundle-1", opened.bundleId)
        assertArrayEquals(secret, opened.secret)
        assertThrows(IllegalArgumentException::class.java) { DriveRecoveryRecord.decode(record, "boris") }
        // Truncating to 106 bytes and appending one byte are both refused, so decode needs the
        // exact length.
        assertThrows(IllegalArgumentException::class.java) { DriveRecoveryRecord.decode(record.copyOf(106), "anna") }
        assertThrows(IllegalArgumentException::class.java) { DriveRecoveryRecord.decode(record + 0, "anna") }
        // The password is the secret as 64 lowercase hex characters, two per byte.
        val hex = String(DriveRecoveryRecord.password(secret))
        assertEquals(64, hex.length)
        assertTrue(hex.startsWith("a7010203"))
    }

    @Test
    fun schedulePolicyKeepsLocalTimeAndShortMonths() {
        val zone = ZoneId.of("Europe/Berlin")
        // Converts Berlin wall-clock text to epoch millis and back, so results are compared as
        // local times.
        fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()
        fun local(millis: Long) = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), zone).toLocalDateTime().toString()
        // Monthly from the 31st lands on the 28th, February's last day, still at 09:30.
        assertEquals("2026-02-28T09:30", local(BackupSchedulePolicy.next(at("2026-01-31T09:30"), "monthly", zone)))
        // The clocks go forward on 29 March: the next day is 23 hours later, at the same local time.
        val beforeChange = at("2026-03-28T09:30")
        val next = BackupSchedulePolicy.next(beforeChange, "daily", zone)
        assertEquals("2026-03-29T09:30", local(next))
        assertEquals(23 * 3_600_000L, next - beforeChange)
        // Weekly also keeps 09:30, seven local days later.
        assertEquals("2026-04-04T09:30", local(BackupSchedulePolicy.next(beforeChange, "weekly", zone)))
        // Frequency names are case-sensitive: "Daily" is refused.
        assertThrows(IllegalArgumentException::class.java) { BackupSchedulePolicy.next(beforeChange, "Daily", zone) }
    }

    /** A Drive reply given in advance: status, headers and body. */
    private class Canned(url: URL, private val code: Int, private val body: String = "", private val headers: Map<String, String> = emptyMap()) : HttpURLConnection(url) {
        /**
         * Collects whatever the transport writes as the request body.
         */
        val sent = ByteArrayOutputStream()
        override fun getResponseCode() = code
        override fun getOutputStream() = sent
        override fun getInputStream() = ByteArrayInputStream(body.toByteArray())
        override fun getHeaderField(name: String) = headers[name]
        override fun getContentLengthLong() = -1L
        override fun connect() = Unit
        override fun disconnect() = Unit
        override fun usingProxy() = false
    }

    @Test
    fun transportKeepsTheTokenOnDriveRetriesTemporaryFailuresAndCleansUp() {
        val file = folder.newFile("bundle").apply { writeBytes(ByteArray(100) { 1 }) }
        val asked = mutableListOf<URL>()
        // Records every requested URL; the returned session Location points at another host.
        val redirected = DriveBundleTransport("t1", connectionFactory = { url ->
            asked += url
            Canned(url, 200, "{}", mapOf("Location" to "https://collector.example/upload?upload_id=1"))
        })
        assertThrows(IllegalArgumentException::class.java) { redirected.upload(file, "anna", false) }
        assertEquals(listOf("www.googleapis.com"), asked.map { it.host })

        // Two temporary failures of the one chunk, then the status query finds nothing stored.
        val replies = ArrayDeque(listOf(429, 503, 308, 200))
        val retried = DriveBundleTransport("t1", connectionFactory = { url ->
            if (url.query.contains("upload_id")) Canned(url, replies.removeFirst(), "{\"id\":\"file-1\"}")
            else Canned(url, 200, "{}", mapOf("Location" to "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=1"))
        })
        assertEquals("file-1", retried.upload(file, "anna", false))
        // All four codes were used; a fifth request would have found the deque empty.
        assertTrue(replies.isEmpty())

        // Every page returns the same nextPageToken, which listRecovery refuses as "Repeated
        // page".
        val paging = DriveBundleTransport("t1", connectionFactory = { url -> Canned(url, 200, "{\"files\":[],\"nextPageToken\":\"p1\"}") })
        assertEquals("Repeated page", assertThrows(IllegalArgumentException::class.java) { paging.listRecovery("anna") }.message)

        // A 10-byte body for a declared 20 bytes is refused, and no partial file is left behind.
        val short = DriveBundleTransport("t1", connectionFactory = { url -> Canned(url, 200, "0123456789") })
        val partial = File(folder.root, "partial")
        assertThrows(IllegalArgumentException::class.java) { short.download("file-1", partial, 20) }
        assertFalse(partial.exists())
    }
}
