/*
 * Downloads a zipped Russian speech model over HTTPS, checks its size and SHA-256 digest, then
 * unpacks it into a staging folder under noBackupFilesDir. After that, the model folder is moved
 * into place and a .complete marker is written. install blocks while it runs and calls the
 * caller's check callback before every buffer, so check can abort the work by throwing. progress
 * goes from 0 to 0.8 during the download and is set to 1.0 only at the end. Failures throw
 * IllegalArgumentException with a short message or an I/O exception. The temporary archive and the
 * staging folder are always deleted.
 */
package app.msgapp.messenger

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipInputStream
import javax.net.ssl.HttpsURLConnection

internal class OfflineVoiceModel(context: Context) {
    private val root = File(context.noBackupFilesDir, "offline_voice_ru_v1")
    val directory = File(root, NAME)
    /**
     * The marker is written last, so a model that was only partly moved or unpacked never counts
     * as ready.
     */
    val ready: Boolean get() = File(directory, ".complete").isFile &&
        File(directory, "am/final.mdl").isFile && File(directory, "conf/model.conf").isFile

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun install(
        check: () -> Unit,
        progress: (Double) -> Unit,
    ) {
        // An installed model returns at once, with no progress call.
        if (ready) return
        root.mkdirs()
        // More than 250 MiB (262,144,000 bytes) must be free; exactly that amount still throws.
        if (root.usableSpace <= 250L * 1024L * 1024L) throw IllegalArgumentException("space")
        val archive = File(root, "download.zip")
        // Staging is wiped first, so files left by an aborted run cannot mix into this one.
        val staging = File(root, "staging").apply {
            deleteRecursively()
            mkdirs()
        }
        try {
            val connection = URL(MODEL_URL).openConnection() as HttpsURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx response fails the 200 check and throws
            // "download".
            connection.instanceFollowRedirects = false
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                    throw IllegalArgumentException("download")
                }
                // contentLengthLong is -1 when the length is unknown. The size check then passes,
                // and progress stays 0.0 during the download.
                val total = connection.contentLengthLong
                if (total > 65L * 1024L * 1024L) throw IllegalArgumentException("size")
                connection.inputStream.use { input ->
                    archive.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        var written = 0L
                        while (true) {
                            check()
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // The 65 MiB limit (68,157,440 bytes) is also enforced on the bytes
                            // actually read, because the header may be missing or wrong.
                            if (written > 65L * 1024L * 1024L) {
                                throw IllegalArgumentException("size")
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // For example, 20 MiB read of 40 MiB total reports 0.5 × 0.8 = 0.4.
                            // Unpacking reports no progress.
                            progress(if (total > 0) written.toDouble() / total * 0.8 else 0.0)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // The digest is rendered as lowercase two-digit hex per byte and compared with SHA256.
            // A mismatch throws before anything is unpacked.
            if (digest.digest().joinToString("") { "%02x".format(it) } != SHA256) {
                throw IllegalArgumentException("checksum")
            }
            ZipInputStream(archive.inputStream().buffered()).use { zip ->
                var entryNumber = 0
                var uncompressed = 0L
                while (true) {
                    check()
                    val entry = zip.nextEntry ?: break
                    entryNumber += 1
                    // An archive with more than 500 entries is rejected.
                    if (entryNumber > 500) throw IllegalArgumentException("archive")
                    // The canonical path must lie strictly inside staging. Entries like "../x",
                    // absolute paths or the staging folder itself are rejected. The separator
                    // suffix also stops a sibling such as "staging2" from matching.
                    val destination = File(staging, entry.name).canonicalFile
                    if (!destination.path.startsWith(staging.canonicalPath + File.separator)) {
                        throw IllegalArgumentException("archive")
                    }
                    if (entry.isDirectory) {
                        destination.mkdirs()
                    } else {
                        destination.parentFile!!.mkdirs()
                        destination.outputStream().use { output ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                check()
                                val read = zip.read(buffer)
                                if (read < 0) break
                                // The uncompressed size is summed across all entries against one
                                // 180 MiB total, not per file.
                                uncompressed += read
                                if (uncompressed > 180L * 1024L * 1024L) {
                                    throw IllegalArgumentException("archive")
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    zip.closeEntry()
                }
            }
            check()
            val extracted = File(staging, NAME)
            // The archive must hold a NAME folder with both required files.
            if (!File(extracted, "am/final.mdl").isFile || !File(extracted, "conf/model.conf").isFile) {
                throw IllegalArgumentException("archive")
            }
            // The old directory is deleted before the rename. If the rename then fails, "storage"
            // is thrown and no model is left.
            directory.deleteRecursively()
            if (!extracted.renameTo(directory)) throw IllegalArgumentException("storage")
            // ready turns true only here, after the move has finished.
            File(directory, ".complete").writeText("1")
            progress(1.0)
        } finally {
            archive.delete()
            // This runs on success and failure alike. On success, the extracted folder has already
            // been moved out of staging.
            staging.deleteRecursively()
        }
    }

    companion object {
        /**
         * NAME is both the folder expected inside the archive and the name of the installed
         * directory.
         */
        const val NAME = "vosk-model-small-ru-0.22"
        private const val MODEL_URL =
            "https://alphacephei.com/vosk/models/vosk-model-small-ru-0.22.zip"
        const val SHA256 =
            "961d5ff98a17f4aa6de69864d0aa71fa5bac682301d2b5d17a3f24c5c99a46d4"
    }
}
