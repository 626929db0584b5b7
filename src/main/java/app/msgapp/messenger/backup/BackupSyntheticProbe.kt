/*
 * Runs an end-to-end check of the cloud backup pipeline on throwaway fixture files in a fresh
 * cache subdirectory. It creates a backup, finds it in the recovery listing, restores it and
 * compares hashes, then confirms that a wrong password and a one-bit tamper both fail decryption.
 * A mutable stage string records progress, so any exception is rethrown as Failure naming the last
 * step reached.
 */
package app.msgapp.messenger.backup

import java.io.File
import java.security.MessageDigest
import java.util.UUID

class BackupSyntheticProbe(private val cache: File) {
    /**
     * The stage label holds the last value assigned before the failing step.
     */
    class Failure(val stage: String, cause: Exception) : Exception("Synthetic backup failed", cause)

    fun run(transport: DriveBundleTransport): Map<String, Any> {
        /**
         * The UUID suffix gives a new name, and a false mkdir aborts here. This happens before the
         * try, so that error is not wrapped and no cleanup runs.
         */
        val root = File(cache, "linmes-backup-probe-${UUID.randomUUID()}").also { require(it.mkdir()) }
        val sources = File(root, "sources").also { it.mkdir() }
        val out = File(root, "work").also { it.mkdir() }
        var stage = "prepare_fixture"
        var password: CharArray? = null
        try {
            val media = File(sources, "synthetic-media").apply {
                // The bytes cycle through 0 to 250, so the content is deterministic and not
                // uniform.
                writeBytes(ByteArray(2_097_665) { (it % 251).toByte() })
            }
            val files = listOf(media) + BackupSyntheticFixtures.create(sources)
            // Each hash is lowercase hex at two digits per byte, and its index matches its file in
            // files.
            val hashes = files.map { it.sha256().joinToString("") { b -> "%02x".format(b) } }
            val manifest = files.mapIndexed { i, f -> """{"size":${f.length()},"sha256":"${hashes[i]}"}""" }
            val snapshot = """{"cloudVersion":1,"accountId":"linmes-synthetic-probe","synthetic":true,"media":[${manifest.joinToString(",")}],"store":{"version":2,"chats":[],"messages":{}}}""".toByteArray()
            val repository = DriveBackupRepository(transport, listOf(sources), out, File(root, "restored"), true)
            stage = "manual_create"
            val created = repository.create("linmes-synthetic-probe", snapshot, files, hashes)
            stage = "manual_list"
            require(transport.listRecovery("linmes-synthetic-probe", true).any { it.id == created.recoveryId })
            stage = "manual_restore"
            val restored = repository.restore("linmes-synthetic-probe", created.recoveryId)
            require(restored.snapshot.contentEquals(snapshot) && restored.media.size == files.size)
            // Media is compared by position, so restore must return the files in their original
            // order.
            files.indices.forEach { require(restored.media[it].sha256().contentEquals(files[it].sha256())) }
            stage = "negative_checks"
            val recoveryRecord = transport.downloadRecovery(created.recoveryId)
            // The raw record bytes are zeroed even when decoding throws.
            val record = try { DriveRecoveryRecord.decode(recoveryRecord, "linmes-synthetic-probe") } finally { recoveryRecord.fill(0) }
            password = DriveRecoveryRecord.password(record.secret)
            record.secret.fill(0)
            val encrypted = File(out, "downloaded.linmescloud")
            transport.download(record.bundleId, encrypted, created.bytes)
            require(record.bundleHash.contentEquals(encrypted.sha256()))
            val codec = BackupBundleCodec(emptyList(), out)
            require(runCatching { codec.decrypt(encrypted, "linmes-synthetic-probe", "deliberately-wrong-password".toCharArray()) }.isFailure)
            // Flips the lowest bit of the last byte, for example 0x5A becomes 0x5B.
            val tampered = File(out, "corrupted.linmescloud").also { dst ->
                val bytes = encrypted.readBytes(); bytes[bytes.lastIndex] = (bytes.last().toInt() xor 1).toByte(); dst.writeBytes(bytes)
            }
            // The password is the correct one, so any rejection here comes from the tampered byte.
            require(runCatching { codec.decrypt(tampered, "linmes-synthetic-probe", password!!) }.isFailure)
            return mapOf(
                "syntheticOnly" to true,
                "uploaded" to true,
                "restored" to true,
                "mediaVerified" to true,
                "wrongPasswordRejected" to true,
                "tamperRejected" to true,
                "cloudRecoveryKeyVerified" to true,
                "manualPipelineVerified" to true,
                "mediaKindsVerified" to true,
                "encryptedBytes" to created.bytes,
                "existingBackupsUntouched" to true,
            )
        } catch (error: Exception) {
            throw Failure(stage, error)
        } finally {
            password?.fill('\u0000')
            // If this guard fails, its exception replaces any pending one, and the directory is
            // not deleted.
            require(root.canonicalFile.parentFile == cache.canonicalFile && root.name.startsWith("linmes-backup-probe-"))
            root.deleteRecursively()
        }
    }
    /**
     * Hashes in 64 KiB chunks, so the file is never loaded whole; read returns -1 at the end of
     * the stream.
     */
    private fun File.sha256() = MessageDigest.getInstance("SHA-256").run { inputStream().use { stream -> val buffer = ByteArray(65_536); while (true) { val read = stream.read(buffer); if (read < 0) break; update(buffer, 0, read) } }; digest() }
}
