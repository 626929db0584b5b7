/*
 * Builds and parses a recovery record that binds a bundle id, a 32-byte bundle hash and a 32-byte
 * secret to an owner, who is stored only as a SHA-256 digest after a fixed magic prefix. decode
 * reads the fields in the same order encode writes them. It rejects the record with
 * IllegalArgumentException if the prefix, the owner digest, the id pattern or any trailing bytes
 * do not match. password turns the secret into a hex string.
 */
package app.msgapp.messenger.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

object DriveRecoveryRecord {
    private val magic = "LMRECOV1".toByteArray(Charsets.US_ASCII)
    /**
     * Kotlin's toByteArray() encodes as UTF-8, so encode and decode hash the same owner to the
     * same digest.
     */
    private fun ownerHash(owner: String) = owner.let { require(it.isNotBlank() && it.length <= 256); MessageDigest.getInstance("SHA-256").digest(it.toByteArray()) }
    // Layout: magic, SHA-256 of owner, bundle id (modified UTF-8), 32-byte bundle hash, 32-byte secret.
    fun encode(owner: String, bundleId: String, bundleHash: ByteArray, secret: ByteArray): ByteArray {
        require(Regex("[A-Za-z0-9_-]{1,256}").matches(bundleId) && bundleHash.size == 32 && secret.size == 32)
        return ByteArrayOutputStream().also { out -> DataOutputStream(out).use { output -> output.write(magic); output.write(ownerHash(owner)); output.writeUTF(bundleId); output.write(bundleHash); output.write(secret) } }.toByteArray()
    }
    fun decode(bytes: ByteArray, owner: String): Opened {
        // The lower bound is the smallest valid record: 8 magic + 32 digest + 2 UTF length + 1 id
        // char + 32 hash + 32 secret = 107.
        require(bytes.size in 107..512)
        return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            val prefix = ByteArray(8).also(input::readFully); require(prefix.contentEquals(magic))
            // The comparison takes constant time, and a different owner fails here before any
            // field is read.
            val digest = ByteArray(32).also(input::readFully); require(MessageDigest.isEqual(digest, ownerHash(owner)))
            val id = input.readUTF(); require(Regex("[A-Za-z0-9_-]{1,256}").matches(id))
            val hash = ByteArray(32).also(input::readFully)
            val secret = ByteArray(32).also(input::readFully)
            // The stream must be empty at this point, so any extra trailing bytes invalidate the
            // record.
            require(input.read() == -1); Opened(id, hash, secret)
        }
    }
    fun password(secret: ByteArray): CharArray {
        require(secret.size == 32)
        val hex = "0123456789abcdef"
        // Each byte gives two lowercase characters, high nibble first, so 0xA7 becomes "a7".
        return CharArray(64) { index -> val value = secret[index / 2].toInt() and 0xff; hex[if (index % 2 == 0) value ushr 4 else value and 0x0f] }
    }

    data class Opened(val bundleId: String, val bundleHash: ByteArray, val secret: ByteArray)
}
