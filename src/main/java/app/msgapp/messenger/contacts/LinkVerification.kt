/*
 * Holds two flags from checking one contact link: whether provider rows exist and whether they are
 * aggregated.
 */
package app.msgapp.messenger.contacts

internal data class LinkVerification(
    val providerRowsExist: Boolean,
    val aggregated: Boolean
)
