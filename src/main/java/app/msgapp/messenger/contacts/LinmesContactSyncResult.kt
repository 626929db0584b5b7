/*
 * Five counters reported for one contact sync pass.
 */
package app.msgapp.messenger.contacts

data class LinmesContactSyncResult(
    val inserted: Int,
    val updated: Int,
    val removed: Int,
    val verified: Int,
    val aggregated: Int
)
