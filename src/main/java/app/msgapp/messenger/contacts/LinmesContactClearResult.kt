/*
 * Two counts reported after contacts and accounts are removed.
 */
package app.msgapp.messenger.contacts

data class LinmesContactClearResult(
    val removedContacts: Int,
    val removedAccounts: Int
)
