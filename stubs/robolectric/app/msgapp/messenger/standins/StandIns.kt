/*
 * Installs the stand-ins that the start and the tests run the app against (see README): each
 * replaces a host or server that Robolectric does not have. The video encoder stand-in is a
 * shadow, named in @Config instead.
 */
package app.msgapp.messenger.standins

import android.provider.ContactsContract
import app.msgapp.messenger.backup.CloudBackupBridge
import org.robolectric.Robolectric

object StandIns {
    var drive: DriveStandIn? = null
        private set

    fun install() {
        CredentialServiceStandIn.install()
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        drive = DriveStandIn().also { System.setProperty(CloudBackupBridge.DRIVE_ENDPOINT, it.endpoint) }
    }

    fun uninstall() {
        drive?.close()
        drive = null
        System.clearProperty(CloudBackupBridge.DRIVE_ENDPOINT)
    }
}
