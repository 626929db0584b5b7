/*
 * Holds one listed recovery record, linking its id to a bundle id.
 */
package app.msgapp.messenger.backup

data class DriveRecoveryEntry(val id: String, val bundleId: String, val createdAt: String)
