/*
 * Pairs a contact's identifiers with a user id and display name, and builds a combined source id
 * from them.
 */
package app.msgapp.messenger.contacts

data class LinmesContactLink(
    val contactId: Long,
    val rawContactId: Long,
    val lookupKey: String,
    val userId: String,
    val displayName: String
) {
    /**
     * The user id, a bar, then the lookup key, or the contact id if the key is blank; for example,
     * user "u1", a blank key and contact 42 give "u1|42".
     */
    val sourceId: String
        get() = "${userId}|${lookupKey.ifBlank { contactId.toString() }}"
}
