/*
 * Moves encrypted backup bundles and small recovery records to and from the app-data folder of a
 * Google Drive account over HTTPS, authenticating every request with one bearer token. Every
 * connection goes through open(), which checks the URL and cancellation and records it in active
 * so cancel() can break it from another thread. Bundles go up through a resumable session whose
 * chunks are driven by ResumableUploadPump, while recovery records go up in one multipart request.
 * Files are tagged with a hashed owner, a format tag and a synthetic flag, and the listing and
 * size lookups only accept files whose tags match.
 */
package app.msgapp.messenger.backup

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * cancelled is polled by check() before each connection and between read buffers, and every
 * connection is opened through connectionFactory, so a substitute factory sees each request.
 */
class DriveBundleTransport(
    private val token: String,
    private val cancelled: () -> Boolean = { false },
    private val connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) : DriveBackupTransport {
    companion object {
        private const val BASE = "https://www.googleapis.com"
        private const val CHUNK = 1024 * 1024
    }
    // Volatile so that cancel() on another thread sees the latest connection; each cleanup clears
    // it only if it still holds that same connection, so a newer one is not forgotten.
    @Volatile private var active: HttpURLConnection? = null

    // Disconnecting makes a blocked read or write on the current connection fail; later steps stop
    // only when cancelled() reports true, through check().
    fun cancel() { active?.disconnect() }
    // InterruptedIOException is an IOException, so callers handle a cancellation like any other
    // I/O failure.
    private fun check() { if (cancelled() || Thread.currentThread().isInterrupted) throw InterruptedIOException() }
    private fun open(address: String, method: String): HttpURLConnection {
        check()
        val url = URL(address)
        // The bearer token is only ever sent to the Drive file endpoints.
        require(
            url.protocol == "https" && url.host == "www.googleapis.com" &&
                (url.port == -1 || url.port == 443) && url.userInfo == null &&
                (url.path.startsWith("/upload/drive/v3/files") || url.path.startsWith("/drive/v3/files"))
        )
        return connectionFactory(url).apply {
            active = this
            // Redirects are not followed, so a request only reaches the URL checked above, and a
            // 3xx such as the upload's 308 reaches the caller as a plain response code.
            instanceFollowRedirects = false
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $token")
        }
    }

    // Runs body on a fresh connection and always disconnects it, even when body throws.
    private fun <T> request(address: String, method: String, body: (HttpURLConnection) -> T): T {
        val connection = open(address, method)
        return try { body(connection) } finally {
            connection.disconnect()
            if (active === connection) active = null
        }
    }

    // Reads the whole response, calling check() for every 4096-byte buffer and failing once it
    // passes 65,536 bytes, then parses it as one JSON object.
    private fun json(connection: HttpURLConnection): JSONObject {
        val output = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(4096); var total = 0
            while (true) { check(); val read = input.read(buffer); if (read < 0) break; total += read; require(total <= 65_536); output.write(buffer, 0, read) }
        }
        return JSONObject(output.toString(Charsets.UTF_8.name()))
    }

    // Starts a resumable session with the metadata, then sends the file through the pump and
    // returns the file id taken from the final 200 or 201 reply.
    override fun upload(file: File, owner: String, synthetic: Boolean): String {
        require(file.isFile && file.length() > 0L)
        // SHA-256 of the owner as 64 lowercase hex characters; listRecovery and bundleSize compute
        // the same string, so the tags match without storing the raw owner.
        val ownerHash = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        val metadata = JSONObject()
            .put("name", if (synthetic) "Linmes synthetic recovery test" else "Linmes encrypted backup")
            .put("mimeType", "application/octet-stream")
            .put("parents", JSONArray().put("appDataFolder"))
            .put("appProperties", JSONObject().put("linmesOwner", ownerHash).put("format", "LMDRIVE1").put("synthetic", synthetic.toString()))
            .toString().toByteArray(Charsets.UTF_8)
        // The session request carries only the metadata; the declared upload type and length tell
        // the server what the later PUTs will hold.
        val session = open("$BASE/upload/drive/v3/files?uploadType=resumable&fields=id", "POST")
        val uploadUrl = try {
            session.doOutput = true
            session.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            session.setRequestProperty("X-Upload-Content-Type", "application/octet-stream")
            session.setRequestProperty("X-Upload-Content-Length", file.length().toString())
            session.setFixedLengthStreamingMode(metadata.size)
            session.outputStream.use { it.write(metadata) }
            val code = session.responseCode
            // A non-2xx status ends the upload with IllegalArgumentException, and a missing
            // Location header with IOException; either way no chunk is sent.
            if (code !in 200..299) throw IllegalArgumentException("Drive session failed")
            session.getHeaderField("Location") ?: throw IOException("Missing upload session")
        } finally {
            session.disconnect(); if (active === session) active = null
        }

        // One RandomAccessFile stays open across all chunks, so each chunk only seeks to its
        // offset and reads exactly length bytes.
        RandomAccessFile(file, "r").use { raf ->
            return ResumableUploadPump({ check() }).run(file.length(), CHUNK, { offset, length ->
                val bytes = ByteArray(length)
                raf.seek(offset); raf.readFully(bytes)
                val connection = open(uploadUrl, "PUT")
                try {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/octet-stream")
                    // For a 3,000,000-byte file, a chunk at offset 0 with length 1,048,576 sends
                    // "bytes 0-1048575/3000000".
                    connection.setRequestProperty("Content-Range", "bytes $offset-${offset + length - 1L}/${file.length()}")
                    connection.setFixedLengthStreamingMode(length)
                    connection.outputStream.use { it.write(bytes) }
                    // The offset the server reports may not pass the end of the bytes just sent.
                    uploadResponse(file, connection).also { require(it.offset <= offset + length) }
                } finally {
                    connection.disconnect(); if (active === connection) active = null
                }
            }, {
                val connection = open(uploadUrl, "PUT")
                try {
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(0)
                    connection.setRequestProperty("Content-Range", "bytes */${file.length()}")
                    connection.outputStream.close()
                    uploadResponse(file, connection)
                } finally {
                    connection.disconnect(); if (active === connection) active = null
                }
            })
        }
    }

    // 200 or 201 means done, reporting the full length and the new id; 308 means incomplete, with
    // the next offset read from the Range header; 429 and 5xx throw IOException; any other code
    // throws IllegalStateException.
    private fun uploadResponse(file: File, connection: HttpURLConnection): ResumableUploadPump.Reply {
        return when (val code = connection.responseCode) {
            200, 201 -> ResumableUploadPump.Reply(file.length(), json(connection).getString("id"))
            308 -> ResumableUploadPump.Reply(ResumableUploadPump.offset(connection.getHeaderField("Range"), file.length()))
            429, in 500..599 -> throw IOException("Temporary Drive failure")
            else -> error("Drive rejected upload")
        }
    }

    override fun download(id: String, destination: File, expectedSize: Long) {
        // The id pattern keeps it from adding path segments or query parameters to the URL, and
        // the destination must not exist yet.
        require(id.matches(Regex("[A-Za-z0-9_-]{1,256}")) && expectedSize > 0L && !destination.exists())
        var copied = 0L
        try {
            request("$BASE/drive/v3/files/$id?alt=media", "GET") { connection ->
                require(connection.responseCode == 200 && (connection.contentLengthLong == -1L || connection.contentLengthLong == expectedSize))
                connection.inputStream.use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            check(); val read = input.read(buffer); if (read < 0) break
                            copied += read; require(copied <= expectedSize); output.write(buffer, 0, read)
                        }
                        // The byte count must equal expectedSize exactly, and the data is synced
                        // to disk before returning.
                        require(copied == expectedSize); output.fd.sync()
                    }
                }
            }
        } catch (error: Exception) {
            // Any failure, including a short or oversized body, deletes the partial file and
            // rethrows.
            destination.delete(); throw error
        }
    }

    // Sends metadata and record together in one multipart/related request and returns the new file
    // id.
    override fun uploadRecovery(record: ByteArray, owner: String, bundleId: String, synthetic: Boolean): String {
        require(record.size <= 512 && bundleId.matches(Regex("[A-Za-z0-9_-]{1,256}")))
        val ownerHash = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        // A fresh random boundary per request; with the 7-character prefix and a 36-character UUID
        // string it is always 43 characters long.
        val boundary = "linmes_${UUID.randomUUID()}"
        val metadata = JSONObject()
            .put("name", if (synthetic) "Linmes synthetic recovery key" else "Linmes recovery key")
            .put("parents", JSONArray().put("appDataFolder"))
            .put("appProperties", JSONObject().put("linmesOwner", ownerHash).put("format", "LMRECOV1")
                .put("bundleId", bundleId).put("synthetic", synthetic.toString()))
        // Metadata part, then the header of the binary part; the record bytes follow directly.
        val first = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n--$boundary\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray(Charsets.UTF_8)
        val last = "\r\n--$boundary--\r\n".toByteArray(Charsets.US_ASCII)
        return request("$BASE/upload/drive/v3/files?uploadType=multipart&fields=id", "POST") { connection ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/related; boundary=$boundary")
            // The closing delimiter is always 51 bytes (4 + 43 + 4), so a 512-byte record with a
            // 300-byte opening section streams 863 bytes.
            connection.setFixedLengthStreamingMode(first.size + record.size + last.size)
            connection.outputStream.use { output -> output.write(first); output.write(record); output.write(last) }
            require(connection.responseCode in 200..299)
            val id = json(connection).getString("id")
            // The returned id must fit the same pattern that downloadRecovery and download
            // require, so it can be passed straight back to them.
            require(id.matches(Regex("[A-Za-z0-9_-]{1,256}")))
            id
        }
    }

    // Reads at most 512 bytes, the same cap uploadRecovery puts on a record.
    override fun downloadRecovery(id: String): ByteArray {
        require(id.matches(Regex("[A-Za-z0-9_-]{1,256}")))
        return request("$BASE/drive/v3/files/$id?alt=media", "GET") { connection ->
            require(connection.responseCode == 200)
            connection.inputStream.use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(512); var total = 0
                    while (true) { check(); val read = input.read(buffer); if (read < 0) break; total += read; require(total <= 512); output.write(buffer, 0, read) }
                    output.toByteArray()
                }
            }
        }
    }

    override fun listRecovery(owner: String, synthetic: Boolean): List<DriveRecoveryEntry> {
        val ownerHash = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        // Only the hex hash and the boolean are placed into the query text, so neither can contain
        // a quote.
        val query = "trashed=false and appProperties has { key='linmesOwner' and value='$ownerHash' } and appProperties has { key='format' and value='LMRECOV1' } and appProperties has { key='synthetic' and value='$synthetic' }"
        var token: String? = null
        val results = mutableListOf<DriveRecoveryEntry>()
        val seen = mutableSetOf<String>()
        do {
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val encodedToken = if (token == null) "" else "&pageToken=${URLEncoder.encode(token, "UTF-8")}"
            // Pages are requested newest first by createdTime, so results stays in that order
            // across pages.
            val page = request("$BASE/drive/v3/files?spaces=appDataFolder&pageSize=100&orderBy=createdTime%20desc&fields=nextPageToken,files(id,createdTime,appProperties)&q=$encodedQuery$encodedToken", "GET") { connection ->
                require(connection.responseCode == 200)
                json(connection)
            }
            val files = page.getJSONArray("files")
            for (index in 0 until files.length()) {
                val item = files.getJSONObject(index)
                val properties = item.getJSONObject("appProperties")
                // A returned file whose tags do not match fails the whole listing instead of being
                // skipped.
                require(properties.getString("linmesOwner") == ownerHash && properties.getString("synthetic") == synthetic.toString() && properties.getString("format") == "LMRECOV1")
                results += DriveRecoveryEntry(item.getString("id"), properties.getString("bundleId"), item.getString("createdTime"))
                // Stops with an error once more than 10,000 entries have been gathered.
                require(results.size <= 10_000) { "Too many backups" }
            }
            // optString yields an empty string when the key is absent, which becomes null and ends
            // the loop.
            token = page.optString("nextPageToken").takeIf { it.isNotEmpty() }
            // A page token seen before would make the listing loop forever.
            if (token != null) require(seen.add(token)) { "Repeated page" }
        } while (token != null)
        return results
    }

    // Returns a bundle's byte size only if it is untrashed, carries this owner's hash and
    // synthetic flag, and has the format tag that upload() writes.
    override fun bundleSize(owner: String, id: String, synthetic: Boolean): Long {
        require(id.matches(Regex("[A-Za-z0-9_-]{1,256}")))
        val ownerHash = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return request("$BASE/drive/v3/files/$id?fields=size,appProperties,trashed", "GET") { connection ->
            require(connection.responseCode == 200)
            val metadata = json(connection)
            val properties = metadata.getJSONObject("appProperties")
            require(!metadata.getBoolean("trashed") && properties.getString("linmesOwner") == ownerHash &&
                properties.getString("synthetic") == synthetic.toString() && properties.getString("format") == "LMDRIVE1")
            // The size arrives as a JSON string; a non-numeric value throws NumberFormatException,
            // and it must be at least 1 and below the fixed upper bound.
            metadata.getString("size").toLong().also { require(it in 1L until 54_760_833_025L) }
        }
    }
}
