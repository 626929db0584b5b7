/*
 * Stores and reads a Drive account email for each owner through injected read and write functions.
 * The storage key is derived from the owner, and values are accepted only if they look like
 * emails.
 */
package app.msgapp.messenger.backup

import java.security.MessageDigest

class DriveAccountSelection(
    private val read: (String) -> String?,
    private val write: (String, String) -> Boolean,
) {
    private fun key(owner: String): String {
        require(owner.matches(Regex("[A-Za-z0-9_-]{1,128}"))) { "Invalid Linmes account" }
        val digest =
                MessageDigest.getInstance("SHA-256")
                        .digest(owner.toByteArray())
        // Example: "drive-account-v1-" followed by 64 lowercase hex characters of the owner's
        // SHA-256 digest.
        return "drive-account-v1-${digest.joinToString(separator = "") { byte -> "%02x".format(byte) } }"
    }

    private fun validEmail(value: String): Boolean =
            value.length in 3..320 && value == value.trim() && value.contains('@') &&
                    value.none { it.isISOControl() }

    /**
     * Stored values that fail validEmail read as null.
     */
    fun get(owner: String): String? = read(key(owner))?.takeIf(::validEmail)
    fun save(owner: String, email: String) {
        require(validEmail(email))
        if (!write(key(owner), email)) error("Selection could not be saved")
    }
}
