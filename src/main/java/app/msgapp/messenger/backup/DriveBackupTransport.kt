/*
 * Abstracts the remote store: bundles move as files, recovery records as byte arrays, and recovery
 * entries are listed per owner, with the synthetic flag passed through.
 */
package app.msgapp.messenger.backup

import java.io.File

internal interface DriveBackupTransport { fun upload(file: File, owner: String, synthetic: Boolean): String; fun download(id: String, destination: File, expectedSize: Long); fun bundleSize(owner: String, id: String, synthetic: Boolean = false): Long; fun uploadRecovery(record: ByteArray, owner: String, bundleId: String, synthetic: Boolean): String; fun downloadRecovery(id: String): ByteArray; fun listRecovery(owner: String, synthetic: Boolean = false): List<DriveRecoveryEntry> }
