/*
 * Installs the stand-ins that the start and the tests run the app against (see README): each
 * replaces a host or server that Robolectric does not have.
 */
package app.msgapp.messenger.standins

object StandIns {
    fun install() {
        CredentialServiceStandIn.install()
    }

    fun uninstall() {
    }
}
