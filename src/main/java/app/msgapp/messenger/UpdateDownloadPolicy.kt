/*
 * Checks update metadata, then streams the download while enforcing its exact size and SHA-256
 * hash, optionally saving it to a file. Every failure throws IllegalArgumentException from
 * require.
 */
package app.msgapp.messenger

import java.io.File
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest

object UpdateDownloadPolicy {
  fun validate(url: String, digest: String, size: Long, code: Long) {
    val uri = URI(url)
    require(uri.scheme == "https" && uri.host == "messenger.example" && (uri.port == -1 || uri.port == 443) && uri.userInfo == null && uri.fragment == null)
    // normalize resolves dot segments, so /downloads/../x no longer passes.
    require(uri.normalize().path.startsWith("/downloads/"))
    require(digest.matches(Regex("[a-f0-9]{64}")))
    // The size must be between 1 byte and 400 MiB (419,430,400 bytes).
    require(size in 1..(400L * 1024 * 1024))
    require(code > 0)
  }

  fun verify(input: InputStream, expectedSize: Long, expectedHash: String, output: File? = null) {
    val digest = MessageDigest.getInstance("SHA-256")
    var copied = 0L
    // If output is null the stream is null and writes are skipped, but hashing still runs.
    output?.outputStream().use { stream ->
      val buffer = ByteArray(65536)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        copied += read
        // Checked on every chunk, so an oversized stream fails as soon as it passes the limit.
        require(copied <= expectedSize) { "size" }
        digest.update(buffer, 0, read)
        stream?.write(buffer, 0, read)
      }
    }
    require(copied == expectedSize) { "size" }
    // Compared as lowercase hex, the form that validate accepts.
    require(digest.digest().joinToString("") { "%02x".format(it) } == expectedHash) { "checksum" }
  }
}
