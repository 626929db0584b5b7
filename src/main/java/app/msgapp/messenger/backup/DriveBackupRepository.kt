/*
 * Creates and restores cloud backups as two uploads: an encrypted bundle and a recovery record
 * holding the bundle id, its SHA-256 hash and a random 32-byte secret. create encrypts into a
 * fresh temporary directory under workRoot, uploads both pieces and reads the record back to
 * confirm it. restore checks the listing, record and hash before it decrypts into restoreRoot.
 * Secrets and record bytes are zero-filled in finally blocks, and each temporary directory is
 * deleted only after confirming it sits directly under workRoot.
 */
package app.msgapp.messenger.backup

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

internal class DriveBackupRepository(private val transport: DriveBackupTransport, private val inputRoots: List<File>, private val workRoot: File, private val restoreRoot: File, private val synthetic: Boolean = false) {
    data class Uploaded(val recoveryId: String, val bytes: Long)
    fun create(owner: String, snapshot: ByteArray, media: List<File>, expectedHashes: List<String>?=null): Uploaded {
        workRoot.mkdirs(); val temp=File(workRoot, "cloud-create-${UUID.randomUUID()}"); require(temp.mkdir())
        /**
         * The password is derived from the secret, so the stored record alone lets restore rebuild
         * it.
         */
        val secret=ByteArray(32).also(SecureRandom()::nextBytes); val password=DriveRecoveryRecord.password(secret)
        try {
            val bundle=BackupBundleCodec(inputRoots,temp).encrypt(snapshot,media,owner,password,expectedHashes)
            val bundleId=transport.upload(bundle,owner,synthetic)
            val record=DriveRecoveryRecord.encode(owner,bundleId,hash(bundle),secret)
            // The record buffer is wiped even if the upload throws.
            val id=try { transport.uploadRecovery(record,owner,bundleId,synthetic) } finally { record.fill(0) }
            val stored=transport.downloadRecovery(id)
            // Read the stored record back and check it matches what was uploaded.
            val parsed=try { DriveRecoveryRecord.decode(stored,owner) } finally { stored.fill(0) }
            try { require(parsed.bundleId==bundleId && MessageDigest.isEqual(parsed.bundleHash,hash(bundle)) && MessageDigest.isEqual(parsed.secret,secret)) } finally { parsed.secret.fill(0) }
            return Uploaded(id,bundle.length())
        } finally { secret.fill(0); password.fill('\u0000'); require(temp.canonicalFile.parentFile==workRoot.canonicalFile); temp.deleteRecursively() }
    }
    fun restore(owner: String, recoveryId: String): BackupBundleCodec.Restored {
        // Only ids in this owner's listing are accepted, and the entry supplies the bundle id that
        // the decoded record must match.
        val entry=transport.listRecovery(owner,synthetic).firstOrNull{it.id==recoveryId} ?: throw IllegalArgumentException("Backup is not listed for this account")
        val recoveryBytes=transport.downloadRecovery(entry.id)
        val record=try { DriveRecoveryRecord.decode(recoveryBytes,owner) } finally { recoveryBytes.fill(0) }
        val password=DriveRecoveryRecord.password(record.secret); record.secret.fill(0); workRoot.mkdirs(); val temp=File(workRoot,"cloud-read-${UUID.randomUUID()}"); require(temp.mkdir())
        try {
            // Requires 16 MiB of headroom beyond the bundle size, so a 100 MiB bundle needs more
            // than 116 MiB free.
            require(record.bundleId==entry.bundleId); val size=transport.bundleSize(owner,entry.bundleId,synthetic); require(temp.usableSpace>16L*1024*1024+size)
            val bundle=File(temp,"download.linmescloud"); transport.download(entry.bundleId,bundle,size); require(MessageDigest.isEqual(hash(bundle),record.bundleHash))
            return BackupBundleCodec(emptyList(),restoreRoot).decrypt(bundle,owner,password)
        } finally { password.fill('\u0000'); require(temp.canonicalFile.parentFile==workRoot.canonicalFile); temp.deleteRecursively() }
    }
    /**
     * Reads in 64 KiB chunks, so a bundle of any size is hashed without loading it whole.
     */
    private fun hash(file: File) = MessageDigest.getInstance("SHA-256").let { d -> FileInputStream(file).use { val b=ByteArray(64*1024); while(true){ val n=it.read(b); if(n<0) break; d.update(b,0,n)}}; d.digest()}
}
