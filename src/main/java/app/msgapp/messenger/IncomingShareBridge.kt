/*
 * Turns an Android send or send-multiple intent into one pending payload, hands it out as plain
 * maps, and copies its items into the app cache on demand. capture gathers uris, filters them, and
 * replaces any earlier payload, deleting that payload's copied files. takeInitial returns the
 * payload until markDelivered flags its id. After that, materialize copies one item by id and
 * index, and clear drops the payload. Every public method is synchronized because they all read or
 * replace the shared pending field.
 */
package app.msgapp.messenger

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID

class IncomingShareBridge(private val context: Context) {
    /**
     * localFile holds the finished copy made by materialize, so later calls for the same item
     * reuse it.
     */
    private data class SharedItem(val uri: Uri, val name: String, val mimeType: String, val sizeBytes: Long?, var localFile: File? = null)
    /**
     * delivered affects only takeInitial; materialize and clear still accept the id afterwards.
     */
    private data class SharedPayload(val id: String, val text: String, val mimeType: String, val items: List<SharedItem>, var delivered: Boolean = false)

    private var pending: SharedPayload? = null

    @Synchronized
    fun capture(source: Intent?): Map<String, Any?>? {
        // && binds tighter than ||, so a null intent or any other action returns null.
        if (source == null || source.action != Intent.ACTION_SEND && source.action != Intent.ACTION_SEND_MULTIPLE) return null
        val text = source.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        // A linked set drops a uri seen in both clip data and the stream extra and keeps
        // first-seen order, which fixes each item's index.
        val uriSet = linkedSetOf<Uri>()
        source.clipData?.let { clip -> for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let(uriSet::add) }
        if (source.action == Intent.ACTION_SEND_MULTIPLE) source.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uriSet::addAll)
        else source.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uriSet::add)
        source.data?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT || it.scheme == ContentResolver.SCHEME_FILE }
            ?.let(uriSet::add)
        // A file uri into this app's own data directory would offer its private files for sending.
        val privateDir = File(context.applicationInfo.dataDir).canonicalPath + File.separator
        // Both paths are canonicalized before the prefix test, and the trailing separator keeps a
        // sibling directory such as dataDir plus "2" from matching.
        uriSet.removeAll { it.scheme == ContentResolver.SCHEME_FILE && File(it.path.orEmpty()).canonicalPath.startsWith(privateDir) }
        // An empty share returns here and leaves the previous pending payload untouched.
        if (text.isBlank() && uriSet.isEmpty()) return null

        val mime = source.type.orEmpty()
        val items = uriSet.mapIndexed { index, uri -> readItem(uri, mime, index) }
        // The old payload's copied files are deleted before it is replaced.
        pending?.let { clearPayload(it, deletePreparedFiles = true) }
        val payload = SharedPayload("share_${System.currentTimeMillis()}_${UUID.randomUUID()}", text, mime, items)
        pending = payload
        return payload.toMap()
    }

    @Synchronized
    fun takeInitial(): Map<String, Any?>? = pending?.takeIf { !it.delivered }?.toMap()

    @Synchronized
    fun markDelivered(id: String) { pending?.takeIf { it.id == id }?.delivered = true }

    @Synchronized
    @Throws(IOException::class)
    fun materialize(id: String, index: Int): Map<String, Any?> {
        val payload = pending?.takeIf { it.id == id } ?: throw IllegalStateException("Объект для отправки больше недоступен")
        val item = payload.items.getOrNull(index) ?: throw IllegalArgumentException("Некорректный объект для отправки")
        // A reused copy returns without actualSize, so sizeBytes reports the size queried at
        // capture time.
        item.localFile?.takeIf { it.isFile }?.let { return item.toMap(localPath = it.path) }

        val dir = File(context.cacheDir, "incoming_share/${safeName(id)}")
        if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException("Не удалось подготовить временный файл")
        // The index prefix keeps two items with the same display name from overwriting each other.
        val target = File(dir, "${index}_${safeName(item.name)}")
        var bytesWritten = 0L
        try {
            context.contentResolver.openInputStream(item.uri)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytesWritten += read
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            } ?: throw IllegalStateException("Файл недоступен или был удалён")
        } catch (error: Exception) {
            // A failed or null stream removes the partial copy, and the original error is
            // rethrown.
            target.delete()
            throw error
        }
        // localFile is set only after a complete copy.
        item.localFile = target
        // The counted bytes replace the provider-reported size.
        return item.toMap(localPath = target.path, actualSize = bytesWritten)
    }

    @Synchronized
    fun clear(id: String, deletePreparedFiles: Boolean) {
        // A non-matching id is ignored, so a stale id cannot clear a newer payload.
        val payload = pending?.takeIf { it.id == id } ?: return
        clearPayload(payload, deletePreparedFiles)
        pending = null
    }

    private fun clearPayload(payload: SharedPayload, deletePreparedFiles: Boolean) {
        if (deletePreparedFiles) payload.items.mapNotNull { it.localFile }.forEach { file ->
            runCatching { file.delete() }
            // The parent directory is removed only once it is empty; failures are swallowed.
            runCatching { file.parentFile?.delete() }
        }
    }

    private fun readItem(uri: Uri, fallbackMime: String, index: Int): SharedItem {
        var name = "Файл ${index + 1}"
        var size: Long? = null
        // A failed query keeps the default name, for example "Файл 1" at index 0, and a null size.
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) cursor.getString(nameIndex)?.takeIf { it.isNotBlank() }?.let { name = it }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        }
        val resolvedMime = runCatching { context.contentResolver.getType(uri).orEmpty() }.getOrDefault("")
        // The MIME type falls back from the provider type to the intent type and then to
        // application/octet-stream.
        return SharedItem(uri, name, resolvedMime.ifBlank { fallbackMime }.ifBlank { "application/octet-stream" }, size)
    }

    private fun SharedPayload.toMap() = mapOf("id" to id, "text" to text, "mimeType" to mimeType, "items" to items.map { it.toMap() })
    private fun SharedItem.toMap(localPath: String? = null, actualSize: Long? = null) = mapOf(
        "uri" to uri.toString(), "name" to name, "mimeType" to mimeType,
        "sizeBytes" to (actualSize ?: sizeBytes), "localPath" to localPath
    )
    /**
     * Path separators, reserved characters and control characters become underscores, so
     * "a/b:c.txt" becomes "a_b_c.txt"; a blank result becomes "file".
     */
    private fun safeName(value: String) = value.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_").trim().ifBlank { "file" }
}
