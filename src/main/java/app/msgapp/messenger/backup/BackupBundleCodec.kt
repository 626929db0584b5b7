/*
 * Packs a snapshot byte array and a list of media files into one encrypted bundle file, and
 * unpacks such a bundle into a fresh restore directory. encrypt makes a new Tink streaming-AEAD
 * keyset and wraps it with AES-GCM under a PBKDF2 key derived from the password. It then writes a
 * plain header and the wrapped keyset, followed by a stream holding the snapshot and each media
 * file's length and bytes. decrypt reads the same layout in the same order. The header and wrapped
 * keyset are also the stream's associated data, so any change to them makes decryption fail.
 */
package app.msgapp.messenger.backup

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.StreamingAead
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.streamingaead.StreamingAeadConfig
import com.google.crypto.tink.streamingaead.StreamingAeadKeyTemplates
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class BackupBundleCodec(
    private val inputRoots: List<File>,
    private val workRoot: File
) {
    /**
     * media holds files named media-index inside directory, in the order they were packed.
     */
    data class Restored(val snapshot: ByteArray, val media: List<File>, val directory: File)

    /**
     * Registers the streaming AEAD key types that generateNew and getPrimitive below depend on.
     */
    init { StreamingAeadConfig.register() }

    /**
     * Gives a 32-byte digest that is stored in the header, so decrypt can reject a bundle made for
     * another account before the costly key derivation; blank accounts and accounts over 256
     * characters are refused.
     */
    private fun accountHash(account: String): ByteArray {
        require(account.isNotBlank() && account.length <= 256)
        return MessageDigest.getInstance("SHA-256").digest(account.toByteArray(Charsets.UTF_8))
    }

    /**
     * Derives a 256-bit AES key with ROUNDS iterations of PBKDF2; the password copy inside the
     * spec and the raw derived bytes are cleared in finally blocks, and SecretKeySpec keeps its
     * own copy of the key.
     */
    private fun kek(password: CharArray, salt: ByteArray): SecretKeySpec {
        require(password.size in 12..256) { "Backup password must contain 12-256 characters" }
        val spec = PBEKeySpec(password, salt, ROUNDS, 256)
        return try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            try { SecretKeySpec(bytes, "AES") } finally { bytes.fill(0) }
        } finally { spec.clearPassword() }
    }

    private fun primitive(key: KeysetHandle): StreamingAead =
        key.getPrimitive(RegistryConfiguration.get(), StreamingAead::class.java)

    /**
     * Accepts only absolute paths with no "." or ".." segments whose canonical form lies inside a
     * root and is a regular file; appending the separator keeps /x/root2 from matching root
     * /x/root.
     */
    private fun allowed(file: File): File {
        val canonical = file.canonicalFile
        require(file.isAbsolute && file.path.split(File.separatorChar).none { it == ".." || it == "." }) { "Relative/traversal media path" }
        require(inputRoots.any { canonical.path.startsWith(it.canonicalPath + File.separator) })
        require(canonical.isFile)
        return canonical
    }

    fun encrypt(
        snapshot: ByteArray,
        media: List<File>,
        account: String,
        password: CharArray,
        expectedHashes: List<String>? = null
    ): File {
        require(snapshot.size in 1..MAX_SNAPSHOT && media.size <= MAX_FILES)
        if (expectedHashes != null) {
            // One lowercase hex SHA-256 per media file, in the same order as media.
            require(expectedHashes.size == media.size && expectedHashes.all { it.matches(Regex("[a-f0-9]{64}")) })
        }
        val sources = media.map(::allowed)
        val lengths = sources.map { it.length() }
        var total = snapshot.size.toLong()
        // Each length is checked against the budget left before it is added, so total never passes
        // MAX_BYTES; for example, a 1 GiB snapshot leaves 49 GiB for media.
        lengths.forEach { require(it in 0..(MAX_BYTES - total)); total += it }
        require(total <= MAX_BYTES)
        workRoot.mkdirs()
        // Requires free space beyond the plaintext size plus a 16 MiB margin.
        require(workRoot.usableSpace > total + 16L * 1024 * 1024) { "Not enough storage" }
        // Any exception below deletes this partial file before it is rethrown.
        val output = File.createTempFile("encrypted-", ".examplechatcloud", workRoot)
        try {
            // A new keyset for each bundle, encrypting in 1 MiB segments.
            val datasetKey = KeysetHandle.generateNew(StreamingAeadKeyTemplates.AES256_GCM_HKDF_1MB)
            val keysetBytes = TinkJsonProtoKeysetFormat.serializeKeyset(
                datasetKey, InsecureSecretKeyAccess.get()
            ).toByteArray(Charsets.UTF_8)
            val salt = ByteArray(16).also(random::nextBytes)
            val nonce = ByteArray(12).also(random::nextBytes)
            val account = accountHash(account)
            val header = run {
                val raw = ByteArrayOutputStream()
                // Header is 8 magic + 4 rounds + 16 salt + 12 nonce + 32 account hash = 72 bytes.
                DataOutputStream(raw).apply { write(MAGIC); writeInt(ROUNDS); write(salt); write(nonce); write(account) }
                raw.toByteArray()
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, kek(password, salt), GCMParameterSpec(128, nonce))
                // The header is AAD for the keyset wrap, so the salt, nonce or account hash can't
                // be swapped without the tag failing.
                updateAAD(header)
            }
            // The GCM output adds a 16-byte tag to the keyset JSON; the plaintext keyset is zeroed
            // after wrapping.
            val protected = try { cipher.doFinal(keysetBytes) } finally { keysetBytes.fill(0) }
            val payloadAad = run {
                val raw = ByteArrayOutputStream()
                DataOutputStream(raw).apply { write(header); writeInt(protected.size); write(protected) }
                raw.toByteArray()
            }
            FileOutputStream(output).use { file ->
                file.write(payloadAad)
                // Inside the stream: int snapshot length, snapshot, int file count, then a long
                // length and the bytes for each file. Closing the stream finishes the last
                // segment.
                DataOutputStream(primitive(datasetKey).newEncryptingStream(file, payloadAad)).use { encrypted ->
                    encrypted.writeInt(snapshot.size); encrypted.write(snapshot)
                    encrypted.writeInt(sources.size)
                    sources.forEachIndexed { index, source ->
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        encrypted.writeLong(lengths[index])
                        val digest = MessageDigest.getInstance("SHA-256")
                        DigestInputStream(source.inputStream(), digest).use { input ->
                            copyExactly(input, encrypted, lengths[index])
                            // If the file shrank, copyExactly throws EOFException; one extra byte
                            // here means it grew after its length was taken.
                            if (input.read() != -1) throw IllegalArgumentException("Media changed during backup")
                        }
                        expectedHashes?.let {
                            // Two-digit lowercase hex, matching the format checked at the start.
                            val hash = digest.digest().joinToString("") { value -> "%02x".format(value) }
                            if (hash != it[index]) throw IllegalArgumentException("Media changed during preparation")
                        }
                    }
                }
            }
            return output
        } catch (exception: Exception) { output.delete(); throw exception }
    }

    fun decrypt(input: File, account: String, password: CharArray): Restored {
        // The upper bound allows MAX_BYTES plus 128 MiB for the header and the per-segment stream
        // overhead.
        require(input.isFile && input.length() in 1L..(MAX_BYTES + 128L * 1024 * 1024))
        workRoot.mkdirs()
        val directory = File(workRoot, "restore-${UUID.randomUUID()}")
        // The random name and a mkdir that must succeed ensure an existing directory is never
        // reused.
        require(directory.mkdir())
        try {
            return FileInputStream(input).use { raw ->
                val header = DataInputStream(raw)
                val magic = ByteArray(MAGIC.size); header.readFully(magic)
                require(magic.contentEquals(MAGIC))
                require(header.readInt() == ROUNDS)
                val salt = ByteArray(16).also(header::readFully)
                val nonce = ByteArray(12).also(header::readFully)
                val wrappedAccount = ByteArray(32).also(header::readFully)
                // A constant-time compare, done before any password work.
                require(MessageDigest.isEqual(wrappedAccount, accountHash(account))) { "Different Examplechat account" }
                val headerBytes = ByteArrayOutputStream().also {
                    // Rebuilt from the bytes just read, so it equals the header encrypt used as
                    // AAD.
                    DataOutputStream(it).apply { write(magic); writeInt(ROUNDS); write(salt); write(nonce); write(wrappedAccount) }
                }.toByteArray()
                val keysetLength = header.readInt()
                // 17 is the smallest wrap: one byte of keyset plus the 16-byte tag.
                require(keysetLength in 17..MAX_KEYSET)
                val keyset = ByteArray(keysetLength).also(header::readFully)
                val aad = ByteArrayOutputStream().also {
                    DataOutputStream(it).apply { write(headerBytes); writeInt(keysetLength); write(keyset) }
                }.toByteArray()
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, kek(password, salt), GCMParameterSpec(128, nonce))
                    updateAAD(headerBytes)
                }
                // A wrong password or a changed header makes the tag check throw here.
                val keysetJson = cipher.doFinal(keyset)
                val datasetKey = try {
                    TinkJsonProtoKeysetFormat.parseKeyset(keysetJson.toString(Charsets.UTF_8), InsecureSecretKeyAccess.get())
                } finally { keysetJson.fill(0) }
                // The stream continues from raw's position right after the wrapped keyset.
                DataInputStream(primitive(datasetKey).newDecryptingStream(raw, aad)).use { payload ->
                    val snapshotLength = payload.readInt()
                    require(snapshotLength in 1..MAX_SNAPSHOT)
                    val snapshot = ByteArray(snapshotLength); payload.readFully(snapshot)
                    val count = payload.readInt()
                    require(count in 0..MAX_FILES)
                    var total = snapshot.size.toLong()
                    val restoredMedia = ArrayList<File>()
                    for (index in 0 until count) {
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        // Uses the same running budget as encrypt, so a forged length can't exceed
                        // MAX_BYTES overall.
                        val length = payload.readLong(); require(length in 0..(MAX_BYTES - total)); total += length
                        // Free space is checked for each file against its own length only.
                        require(directory.usableSpace > length + 16L * 1024 * 1024)
                        val destination = File(directory, "media-$index")
                        FileOutputStream(destination).use { out -> copyExactly(payload, out, length) }
                        restoredMedia.add(destination)
                    }
                    // After the declared records, any further byte makes the whole restore fail.
                    require(payload.read() == -1) { "Trailing data" }
                    Restored(snapshot, restoredMedia, directory)
                }
            }
        } catch (exception: Exception) {
            // The restore directory is deleted only after confirming it sits directly under
            // workRoot; if not, IllegalArgumentException replaces the original exception.
            require(directory.canonicalFile.parentFile == workRoot.canonicalFile)
            directory.deleteRecursively(); throw exception
        }
    }

    /**
     * Each read asks for at most remaining bytes, so it never consumes the next record from a
     * shared stream; reads of zero bytes are retried.
     */
    private fun copyExactly(input: InputStream, output: OutputStream, length: Long) {
        val buffer = ByteArray(64 * 1024)
        var remaining = length
        while (remaining > 0) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
            val count = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (count < 0) throw EOFException()
            if (count == 0) continue
            output.write(buffer, 0, count); remaining -= count
        }
    }

    companion object {
        private val MAGIC = "LMDRIVE1".toByteArray(Charsets.US_ASCII)
        private const val ROUNDS = 600_000
        /**
         * One shared generator for salts and nonces.
         */
        private val random = SecureRandom()
        private const val MAX_SNAPSHOT = 32 * 1024 * 1024
        private const val MAX_FILES = 100_000
        /**
         * 50 GiB cap on snapshot plus media.
         */
        private const val MAX_BYTES = 50L * 1024 * 1024 * 1024
        private const val MAX_KEYSET = 16 * 1024
    }
}
