/*
 * Sync adapter that the Android sync framework calls through its binder; the framework runs
 * onPerformSync on a background thread.
 */
package app.msgapp.messenger.contacts

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle

/**
 * The flags ask the framework to auto-initialize the adapter and not to run syncs for it in
 * parallel.
 */
internal class LinmesContactsSyncAdapter(context: Context) :
    AbstractThreadedSyncAdapter(context, true, false) {

    // Sync requests are accepted but no work is done here.
    override fun onPerformSync(
        account: Account,
        extras: Bundle,
        authority: String,
        provider: ContentProviderClient,
        syncResult: SyncResult
    ) {
    }
}
