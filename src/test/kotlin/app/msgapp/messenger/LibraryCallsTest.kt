/*
 * Unit tests that fix the argument rules of two helpers. UpdateDownloadPolicy's validate and
 * verify check an update download, and AudioExportMime.resolve maps a file name or type string to
 * an audio MIME type. Each test calls the helper directly with literal inputs. It then checks the
 * returned value, or that an IllegalArgumentException is thrown, sometimes with a specific
 * message.
 */
package app.msgapp.messenger

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest

class LibraryCallsTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A 64-character lowercase hex string, the length of a SHA-256 digest written in hex; the
     * checksum cases below build their bad inputs from it.
     */
    private val digest = "ab".repeat(32)

    @Test
    fun updateDownloadValidateAcceptsOnlyTheReleaseHost() {
        // The explicit :443 is accepted like the bare host, and 400 × 1024 × 1024 = 419,430,400
        // bytes is the largest size accepted, as the +1 case further down shows.
        UpdateDownloadPolicy.validate("https://messenger.example/downloads/app.apk", digest, 1, 7)
        UpdateDownloadPolicy.validate("https://messenger.example:443/downloads/app.apk", digest, 400L * 1024 * 1024, 7)
        // Each URL differs from the accepted one in a single respect: plain http, another host, a
        // non-default port, user info, a fragment or a dot-dot segment. The URL is passed as the
        // assertion message so a failure names its case.
        listOf(
            "http://messenger.example/downloads/app.apk",
            "https://other.example/downloads/app.apk",
            "https://messenger.example:8443/downloads/app.apk",
            "https://user@messenger.example/downloads/app.apk",
            "https://messenger.example/downloads/app.apk#x",
            "https://messenger.example/downloads/../secret/app.apk",
        ).forEach { url -> assertThrows(url, IllegalArgumentException::class.java) { UpdateDownloadPolicy.validate(url, digest, 1, 7) } }
        val url = "https://messenger.example/downloads/app.apk"
        // Uppercase hex and a 62-character digest are both refused, so the checksum must be
        // exactly 64 lowercase hex characters.
        assertThrows(IllegalArgumentException::class.java) { UpdateDownloadPolicy.validate(url, digest.uppercase(), 1, 7) }
        assertThrows(IllegalArgumentException::class.java) { UpdateDownloadPolicy.validate(url, digest.drop(2), 1, 7) }
        // A size of 0 or of 400 MiB + 1 is refused, and so is 0 as the fourth argument.
        assertThrows(IllegalArgumentException::class.java) { UpdateDownloadPolicy.validate(url, digest, 0, 7) }
        assertThrows(IllegalArgumentException::class.java) { UpdateDownloadPolicy.validate(url, digest, 400L * 1024 * 1024 + 1, 7) }
        assertThrows(IllegalArgumentException::class.java) { UpdateDownloadPolicy.validate(url, digest, 1, 0) }
    }

    @Test
    fun updateDownloadVerifyCopiesOnlyTheDeclaredBytes() {
        // 100,000 bytes cycling through 0..12, so the content is not one repeated value.
        val bytes = ByteArray(100_000) { (it % 13).toByte() }
        // Lowercase hex SHA-256 of the bytes, the digest form validate accepts.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val output = File(folder.root, "update.apk")
        // Given an output file, the verified bytes are written there; the next call without one
        // only runs the check.
        UpdateDownloadPolicy.verify(ByteArrayInputStream(bytes), bytes.size.toLong(), hash, output)
        assertArrayEquals(bytes, output.readBytes())
        UpdateDownloadPolicy.verify(ByteArrayInputStream(bytes), bytes.size.toLong(), hash)
        fun refusal(input: ByteArray, size: Long, expected: String) =
            assertThrows(IllegalArgumentException::class.java) { UpdateDownloadPolicy.verify(ByteArrayInputStream(input), size, expected) }.message
        // One extra byte and one byte short both fail with "size" even though the digest would
        // differ too, so size is reported over checksum; the right length with the wrong digest
        // fails with "checksum".
        assertEquals("size", refusal(bytes + 0, bytes.size.toLong(), hash))
        assertEquals("size", refusal(bytes.copyOf(bytes.size - 1), bytes.size.toLong(), hash))
        assertEquals("checksum", refusal(bytes, bytes.size.toLong(), digest))
    }

    @Test
    fun audioExportMimeResolvesNamesAliasesAndSubtypes() {
        // Extensions match regardless of case and a query suffix. Type aliases, a bare ".mp3" and
        // a mixed-case type with parameters are normalised, and with application/octet-stream the
        // .m4a name decides.
        assertEquals("audio/ogg", AudioExportMime.resolve("Clip.OPUS?x=1", ""))
        assertEquals("audio/mp4", AudioExportMime.resolve("voice.m4a", "application/octet-stream"))
        assertEquals("audio/mpeg", AudioExportMime.resolve("voice", ".mp3"))
        assertEquals("audio/mpeg", AudioExportMime.resolve("voice", "audio/x-mp3"))
        assertEquals("audio/ogg", AudioExportMime.resolve("voice", "application/ogg"))
        assertEquals("audio/amr", AudioExportMime.resolve("voice", "Audio/AMR; rate=8000"))
        // Non-audio inputs and a type with an empty subtype resolve to null.
        assertNull(AudioExportMime.resolve("notes.txt", "text/plain"))
        assertNull(AudioExportMime.resolve("x", "audio/"))
    }
}
