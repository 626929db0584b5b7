/*
 * Mirrors a list of contact links into the device Contacts provider under a dedicated account
 * type, giving each source id one raw contact with profile, audio-call and video-call data rows
 * plus a name. `sync` is the entry point and runs in a fixed order. It first makes sure exactly
 * one account for the current user exists, then writes the account's settings row. Next it reads
 * the raw contacts that account already owns and removes duplicates and stale entries. Finally it
 * updates or inserts each link, pins it to the matching system raw contact and verifies what the
 * provider stored. Writes use sync-adapter URIs carrying the account name, and `clearAll` removes
 * every raw contact and account of the type without needing an instance.
 */
package app.msgapp.messenger.contacts

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.RemoteException
import android.provider.ContactsContract
import android.util.Log

/**
 * `accountUserId` is saved as account user data and compared in `ensureAccount` to detect an
 * account left by another user; `accountLabel` only shapes the account name.
 */
class LinmesContactIntegration(
    private val context: Context,
    private val accountUserId: String,
    accountLabel: String,
) {
    private val resolver: ContentResolver = context.contentResolver
    /**
     * The label is trimmed, each run of line breaks becomes one space and the result is cut to 48
     * characters; a blank label falls back to the first 24 characters of the user id. For example,
     * "  Anna\r\nK " gives "Anna K". The name is part of the account identity, so a changed label
     * makes `ensureAccount` drop the old account and its rows.
     */
    private val accountName = "Linmes · ${
        accountLabel
            .trim()
            .replace(Regex("[\\r\\n]+"), " ")
            .take(48)
            .ifBlank { accountUserId.take(24) }
    }"

    @Throws(OperationApplicationException::class, RemoteException::class)
    fun sync(rawLinks: List<LinmesContactLink>): LinmesContactSyncResult {
        // Throws `IllegalArgumentException` before anything is written.
        require(accountUserId.isNotBlank()) { "Не указан пользователь аккаунта Linmes" }
        // Links without positive contact and raw contact ids or with a blank user id are dropped;
        // for a repeated `sourceId` only the first link is kept.
        val links = rawLinks
            .filter { it.contactId > 0L && it.rawContactId > 0L && it.userId.isNotBlank() }
            .distinctBy { it.sourceId }
        val account = ensureAccount()
        ensureAccountSettings(account)
        // Groups this account's live raw contact ids by `SOURCE_ID` in cursor order; a null source
        // id is grouped under the empty string.
        val existing = linkedMapOf<String, MutableList<Long>>()
        resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID),
            "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_NAME}=? AND ${ContactsContract.RawContacts.DELETED}=0",
            arrayOf(ACCOUNT_TYPE, accountName),
            null,
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID)
            val sourceColumn = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID)
            while (cursor.moveToNext()) {
                existing.getOrPut(cursor.getString(sourceColumn).orEmpty()) { mutableListOf() }
                    .add(cursor.getLong(idColumn))
            }
        }
        val currentSources = links.mapTo(linkedSetOf()) { it.sourceId }
        var removed = 0
        // The first id of each group is the keeper and every later id is deleted. The keeper is
        // deleted too when its source is no longer listed. Example: existing "a"→[10,14] with
        // links only for "b" deletes 14 as a duplicate and 10 as stale, so `removed` is 2.
        existing.forEach { (sourceId, rawIds) ->
            val keeper = rawIds.firstOrNull()
            rawIds.drop(1).forEach { duplicateId ->
                deleteOwnedRawContact(duplicateId)
                removed++
            }
            if (sourceId !in currentSources && keeper != null) {
                deleteOwnedRawContact(keeper)
                removed++
            }
        }

        var inserted = 0
        var updated = 0
        var verified = 0
        var aggregated = 0
        // A surviving keeper is reused and rewritten in place; only sources with no existing row
        // get a new raw contact.
        links.forEach { link ->
            val linmesRawId = existing[link.sourceId]?.firstOrNull()?.also { rawId ->
                updateActionData(rawId, link)
                updateStructuredName(rawId, link.displayName)
                updated++
            } ?: insertOwnedRawContact(account, link).also { inserted++ }
            // Runs after insert as well as update, so the aggregation exception is written again
            // on every sync.
            keepTogether(linmesRawId, link.rawContactId)
            val result = verifyLink(linmesRawId, link)
            // A failed check throws, so the remaining links are skipped and no result is returned
            // for this call.
            require(result.providerRowsExist) { "ContactsProvider не сохранил действия Linmes" }
            verified++
            if (result.aggregated) aggregated++
        }
        // `verified` counts links whose rows checked out; `aggregated` counts those the provider
        // also merged into the same contact.
        return LinmesContactSyncResult(inserted, updated, removed, verified, aggregated)
    }

    /**
     * Returns the one account for this user and name, creating it when absent.
     */
    private fun ensureAccount(): Account {
        val manager = AccountManager.get(context)
        manager.getAccountsByType(ACCOUNT_TYPE).forEach { account ->
            val ownerId = runCatching { manager.getUserData(account, ACCOUNT_USER_ID) }.getOrNull()
            if (ownerId != accountUserId || account.name != accountName) {
                // Raw contacts are deleted under the old account's own name before the account
                // itself is removed.
                deleteOwnedRawContacts(account.name)
                runCatching { manager.removeAccountExplicitly(account) }
            }
        }
        val account = Account(accountName, ACCOUNT_TYPE)
        // `addAccountExplicitly` is only called when the account is absent; if it returns false,
        // `error` throws `IllegalStateException`.
        if (manager.getAccountsByType(ACCOUNT_TYPE).none { it == account } &&
            !manager.addAccountExplicitly(account, null, null)
        ) {
            error("Не удалось зарегистрировать аккаунт контактов Linmes")
        }
        // Written on every call, so an account that already existed is re-stamped with the current
        // user id.
        manager.setUserData(account, ACCOUNT_USER_ID, accountUserId)
        // Marks the account syncable for contacts while keeping automatic sync off. A
        // `SecurityException` here is not fatal; it is only logged in debuggable builds.
        try {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1)
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false)
        } catch (e: SecurityException) {
            logDebug("OEM denied writing contact sync settings", e)
        }
        return account
    }

    /**
     * Updates the settings row for this account and inserts one only when the update matched
     * nothing, which keeps a single row per account.
     */
    private fun ensureAccountSettings(account: Account) {
        val settings = ContentValues().apply {
            put(ContactsContract.Settings.ACCOUNT_NAME, account.name)
            put(ContactsContract.Settings.ACCOUNT_TYPE, account.type)
            put(ContactsContract.Settings.SHOULD_SYNC, 1)
            @Suppress("DEPRECATION")
            put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
        }
        val args = arrayOf(account.name, account.type)
        try {
            val updated = resolver.update(
                ContactsContract.Settings.CONTENT_URI.syncAdapter(),
                settings,
                "${ContactsContract.Settings.ACCOUNT_NAME}=? AND ${ContactsContract.Settings.ACCOUNT_TYPE}=?",
                args,
            )
            if (updated == 0) {
                resolver.insert(ContactsContract.Settings.CONTENT_URI.syncAdapter(), settings)
            }
        } catch (e: SecurityException) {
            logDebug("OEM denied writing Contacts.Settings", e)
        }
    }

    /**
     * Logs only when the app is built debuggable; otherwise the throwable is discarded.
     */
    private fun logDebug(message: String, throwable: Throwable) {
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(TAG, message, throwable)
        }
    }

    private fun actionValues(link: LinmesContactLink, mimeType: String): ContentValues {
        val label = when (mimeType) {
            AUDIO_CALL_MIME -> "Аудиозвонок"
            VIDEO_CALL_MIME -> "Видеозвонок"
            else -> "Профиль Linmes"
        }
        return ContentValues().apply {
            put(ContactsContract.Data.MIMETYPE, mimeType)
            put(ContactsContract.Data.DATA1, link.userId)
            put(ContactsContract.Data.DATA2, label)
            put(ContactsContract.Data.DATA3, label)
            put(ContactsContract.Data.DATA4, "linmes://user/${Uri.encode(link.userId)}?action=${
                when (mimeType) {
                    AUDIO_CALL_MIME -> "audio"
                    VIDEO_CALL_MIME -> "video"
                    else -> "profile"
                }
            }")
            put(ContactsContract.Data.SYNC1, link.sourceId)
            put(ContactsContract.Data.IS_READ_ONLY, 1)
        }
    }

    /**
     * Sends the raw contact, its three action rows and its name row in one `applyBatch` call and
     * returns the new raw contact id.
     */
    @Throws(OperationApplicationException::class, RemoteException::class)
    private fun insertOwnedRawContact(account: Account, link: LinmesContactLink): Long {
        val operations = arrayListOf<ContentProviderOperation>()
        operations += ContentProviderOperation
            .newInsert(ContactsContract.RawContacts.CONTENT_URI.syncAdapter())
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
            .withValue(ContactsContract.RawContacts.SOURCE_ID, link.sourceId)
            .build()
        // Each data insert takes `RAW_CONTACT_ID` from the result at index 0, the raw contact
        // inserted just above, so that operation must stay first.
        ACTION_MIME_TYPES.forEach { mimeType ->
            operations += ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI.syncAdapter())
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValues(actionValues(link, mimeType))
                .build()
        }
        operations += ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI.syncAdapter())
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            )
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, link.displayName)
            .withValue(ContactsContract.Data.IS_READ_ONLY, 1)
            .build()
        val results = resolver.applyBatch(ContactsContract.AUTHORITY, operations)
        // The id is read from the last path segment of the first result URI; if that is absent or
        // not a number, `IllegalStateException` is thrown.
        return results.firstOrNull()?.uri?.lastPathSegment?.toLongOrNull()
            ?: error("ContactsProvider не вернул идентификатор связи Linmes")
    }

    /**
     * Updates every name row of the raw contact; when none matched, the same values plus raw
     * contact id and mime type are inserted as a new row.
     */
    private fun updateStructuredName(rawContactId: Long, displayName: String) {
        val values = ContentValues().apply {
            put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
            put(ContactsContract.Data.IS_READ_ONLY, 1)
        }
        val args = arrayOf(
            rawContactId.toString(),
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        )
        val updated = resolver.update(
            ContactsContract.Data.CONTENT_URI.syncAdapter(),
            values,
            "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
            args,
        )
        if (updated == 0) {
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
            values.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            )
            resolver.insert(ContactsContract.Data.CONTENT_URI.syncAdapter(), values)
        }
    }

    /**
     * For each action type, rows matching the raw contact and mime type are overwritten. A type
     * with no row is inserted, and a type that matched several rows is trimmed to one afterwards.
     */
    private fun updateActionData(rawContactId: Long, link: LinmesContactLink) {
        ACTION_MIME_TYPES.forEach { mimeType ->
            val values = actionValues(link, mimeType)
            val args = arrayOf(rawContactId.toString(), mimeType)
            val updated = resolver.update(
                ContactsContract.Data.CONTENT_URI.syncAdapter(),
                values,
                "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                args,
            )
            if (updated == 0) {
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                resolver.insert(ContactsContract.Data.CONTENT_URI.syncAdapter(), values)
            } else if (updated > 1) {
                removeDuplicateRows(rawContactId, mimeType)
            }
        }
    }

    /**
     * Ids are read in ascending order and all but the first are deleted, so the lowest-id row of
     * the type survives.
     */
    private fun removeDuplicateRows(rawContactId: Long, mimeType: String) {
        val ids = mutableListOf<Long>()
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data._ID),
            "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
            arrayOf(rawContactId.toString(), mimeType),
            "${ContactsContract.Data._ID} ASC",
        )?.use { cursor -> while (cursor.moveToNext()) ids += cursor.getLong(0) }
        ids.drop(1).forEach { duplicateId ->
            resolver.delete(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, duplicateId).syncAdapter(),
                null,
                null,
            )
        }
    }

    /**
     * Asks the provider to keep the two raw contacts in one aggregate. An id paired with itself
     * needs no exception and returns at once.
     */
    private fun keepTogether(linmesRawContactId: Long, systemRawContactId: Long) {
        if (linmesRawContactId == systemRawContactId) return
        // The pair is written smaller id first, so the same two ids always produce the same
        // exception row.
        val first = minOf(linmesRawContactId, systemRawContactId)
        val second = maxOf(linmesRawContactId, systemRawContactId)
        val values = ContentValues().apply {
            put(
                ContactsContract.AggregationExceptions.TYPE,
                ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER,
            )
            put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, first)
            put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, second)
        }
        // Aggregation exceptions are written through `update` with no selection. If no row is
        // reported, `check` throws `IllegalStateException` and ends the sync.
        check(
            resolver.update(ContactsContract.AggregationExceptions.CONTENT_URI, values, null, null) > 0,
        ) {
            "ContactsProvider не применил объединение контактов Linmes"
        }
    }

    /**
     * Runs three reads: our raw contact's contact id, the mime types of its rows whose DATA1
     * equals the user id, and the system raw contact's contact id.
     */
    private fun verifyLink(linmesRawContactId: Long, link: LinmesContactLink): LinkVerification {
        // Yields -1 when the raw contact is missing or deleted, or when its account name, type or
        // source id differs from what this link expects.
        val providerContactId = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.SOURCE_ID,
            ),
            "${ContactsContract.RawContacts._ID}=? AND ${ContactsContract.RawContacts.DELETED}=0",
            arrayOf(linmesRawContactId.toString()),
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst() ||
                cursor.getString(1) != accountName ||
                cursor.getString(2) != ACCOUNT_TYPE ||
                cursor.getString(3) != link.sourceId
            ) {
                -1L
            } else {
                cursor.getLong(0)
            }
        } ?: -1L
        // The name row is not required here; only the three action types must all appear for
        // `providerRowsExist`.
        val rows = linkedSetOf<String>()
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.MIMETYPE),
            "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.DATA1}=?",
            arrayOf(linmesRawContactId.toString(), link.userId),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) rows += cursor.getString(0).orEmpty()
        }
        val systemContactId = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.CONTACT_ID),
            "${ContactsContract.RawContacts._ID}=? AND ${ContactsContract.RawContacts.DELETED}=0",
            arrayOf(link.rawContactId.toString()),
            null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else -1L } ?: -1L
        // Merged means both raw contacts report the same positive contact id; -1 on either side
        // never counts.
        val aggregated = providerContactId > 0L && providerContactId == systemContactId
        val providerRowsExist = providerContactId > 0L && rows.containsAll(ACTION_MIME_TYPES)
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(
                TAG,
                "CONTACT_ID=$providerContactId RAW_CONTACT_ID=$linmesRawContactId " +
                    "ACCOUNT_TYPE=$ACCOUNT_TYPE ACCOUNT_NAME=$accountName " +
                    "actions=${rows.intersect(ACTION_MIME_TYPES)} aggregated=$aggregated",
            )
        }
        return LinkVerification(providerRowsExist, aggregated)
    }

    /**
     * Deletes raw contacts for the given account name; the URI carries that name instead of the
     * current one so rows of a replaced account can be removed.
     */
    private fun deleteOwnedRawContacts(name: String) {
        resolver.delete(
            ContactsContract.RawContacts.CONTENT_URI.syncAdapter(name),
            "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_NAME}=?",
            arrayOf(ACCOUNT_TYPE, name),
        )
    }

    /**
     * Deletes one raw contact by id through a sync-adapter URI for the current account.
     */
    private fun deleteOwnedRawContact(rawContactId: Long) {
        resolver.delete(
            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId)
                .syncAdapter(),
            null,
            null,
        )
    }

    /**
     * Marks the caller as sync adapter for `name`, which defaults to the current account name.
     */
    private fun Uri.syncAdapter(name: String = accountName): Uri = buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, name)
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
        .build()

    companion object {
        private const val TAG = "LinmesContacts"
        const val ACCOUNT_TYPE = "app.msgapp.messenger"
        private const val ACCOUNT_USER_ID = "linmes_user_id"
        const val PROFILE_MIME = "vnd.android.cursor.item/vnd.app.msgapp.messenger.profile"
        const val AUDIO_CALL_MIME = "vnd.android.cursor.item/vnd.app.msgapp.messenger.call"
        const val VIDEO_CALL_MIME = "vnd.android.cursor.item/vnd.app.msgapp.messenger.call.video"
        // This set decides which rows are inserted, updated and required by `verifyLink`.
        val ACTION_MIME_TYPES = setOf(PROFILE_MIME, AUDIO_CALL_MIME, VIDEO_CALL_MIME)
        // Removes every raw contact and account of `ACCOUNT_TYPE`, whatever user or name they
        // belong to, and reports both counts.
        fun clearAll(context: Context): LinmesContactClearResult {
            val resolver = context.contentResolver
            val manager = AccountManager.get(context)
            // Rows deleted before a failure still count.
            var deletedContacts = 0
            // All row ids are collected first and then deleted one at a time, each under its own
            // account name. Any failure stops the deletion loop but still lets account removal
            // run.
            runCatching {
                val ownedRows = mutableListOf<Pair<Long, String>>()
                resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME),
                    "${ContactsContract.RawContacts.ACCOUNT_TYPE}=?",
                    arrayOf(ACCOUNT_TYPE),
                    null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        ownedRows += cursor.getLong(0) to cursor.getString(1).orEmpty()
                    }
                }
                ownedRows.forEach { (id, accountName) ->
                    deletedContacts += resolver.delete(
                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id)
                            .buildUpon()
                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                            .build(),
                        null,
                        null,
                    )
                }
            }.onFailure { logDebug(context, "Unable to remove owned contacts", it) }
            // Counts only accounts whose removal returned true; a thrown exception counts as not
            // removed.
            val removedAccounts = manager.getAccountsByType(ACCOUNT_TYPE).count { account ->
                runCatching { manager.removeAccountExplicitly(account) }.getOrDefault(false)
            }
            return LinmesContactClearResult(deletedContacts, removedAccounts)
        }

        // Companion copy of the debug logger, which takes the context explicitly because no
        // instance is available.
        private fun logDebug(context: Context, message: String, throwable: Throwable) {
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.d(TAG, message, throwable)
            }
        }
    }
}
