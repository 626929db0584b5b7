package app.msgapp.messenger.contacts

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import app.msgapp.messenger.standins.StandIns
import app.msgapp.messenger.start.call
import app.msgapp.messenger.start.launchApp
import app.msgapp.messenger.start.messenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accounts = AccountManager.get(app)
    private val channel = "app.msgapp.messenger/contacts"
    private val type = LinmesContactIntegration.ACCOUNT_TYPE

    @Before
    fun start() = StandIns.install()

    @After
    fun stop() = StandIns.uninstall()

    private fun systemContact(): Long = ContentUris.parseId(app.contentResolver.insert(
        RawContacts.CONTENT_URI,
        ContentValues().apply { put(RawContacts.ACCOUNT_NAME, "anna@example.org"); put(RawContacts.ACCOUNT_TYPE, "com.example") },
    )!!)

    private fun link(rawContactId: Long, key: String, contactId: Long = 100 + rawContactId) =
        mapOf("contactId" to contactId, "rawContactId" to rawContactId, "lookupKey" to key, "userId" to "user-$key", "displayName" to "Name $key")

    private fun rows(selection: String, vararg args: String) = app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.MIMETYPE, Data.IS_READ_ONLY), selection, arrayOf(*args), null)!!
        .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getInt(1) else null }.toList() }

    private fun contactOf(rawId: Long) = app.contentResolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), arrayOf(RawContacts.CONTACT_ID), null, null, null)!!
        .use { it.moveToFirst(); it.getLong(0) }

    private fun owned() = app.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.ACCOUNT_TYPE}=?", arrayOf(type), null)!!
        .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getLong(0) else null }.toList() }

    @Test
    fun syncWritesLinkedContactsUpdatesAndClears() {
        val stranger = Account("Linmes · Old", type).also { accounts.addAccountExplicitly(it, null, null); accounts.setUserData(it, "linmes_user_id", "someone-else") }
        val first = systemContact()
        // A contact kept on the phone, with no account.
        val second = ContentUris.parseId(app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues())!!)
        val messenger = launchApp().messenger
        fun sync(label: String, vararg links: Map<String, Any>, user: String = "me") =
            messenger.call(channel, "sync", mapOf("accountUserId" to user, "accountLabel" to label, "links" to links.toList()))

        assertEquals(mapOf("inserted" to 2, "updated" to 0, "removed" to 0, "verified" to 2, "aggregated" to 2),
            sync("Work", link(first, "a"), link(second, "b")).value)
        val account = accounts.getAccountsByType(type).single()
        assertEquals("Linmes · Work", account.name)
        assertEquals("me", accounts.getUserData(account, "linmes_user_id"))
        assertTrue(stranger !in accounts.getAccountsByType(type))
        val ids = owned()
        assertEquals(2, ids.size)
        assertEquals(listOf(contactOf(first), contactOf(second)), ids.map(::contactOf))
        val written = rows("${Data.RAW_CONTACT_ID}=?", ids[0].toString())
        assertEquals(LinmesContactIntegration.ACTION_MIME_TYPES + "vnd.android.cursor.item/name", written.map { it.first }.toSet())
        assertTrue(written.all { it.second == 1 })

        assertEquals(mapOf("inserted" to 0, "updated" to 1, "removed" to 1, "verified" to 1, "aggregated" to 1),
            sync("Work", link(first, "a"), link(second, "a"), link(second, "c", contactId = 0)).value)
        assertEquals(mapOf("inserted" to 1, "updated" to 0, "removed" to 0, "verified" to 1, "aggregated" to 1),
            sync("Home", link(first, "a")).value)
        assertEquals(listOf("Linmes · Home"), accounts.getAccountsByType(type).map { it.name })
        assertEquals(1, owned().size)
        assertEquals("Не указан пользователь аккаунта Linmes", sync("Home", link(first, "a"), user = " ").message)

        assertEquals(mapOf("removedContacts" to 1, "removedAccounts" to 1), messenger.call(channel, "clear").value)
        assertTrue(owned().isEmpty() && accounts.getAccountsByType(type).isEmpty())
    }

    @Test
    fun authenticatorAddsNoAccountFromSettings() {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER")
        val binder = Robolectric.buildService(LinmesAuthenticatorService::class.java).create().get().onBind(Intent())
        val answers = mutableListOf<Bundle?>()
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle?) { answers += value }
            override fun onRequestContinued() = Unit
            override fun onError(errorCode: Int, errorMessage: String?) = Unit
        }
        val authenticator = IAccountAuthenticator.Stub.asInterface(binder)
        authenticator.addAccount(response, type, null, null, Bundle())
        authenticator.confirmCredentials(response, Account("Linmes · Work", type), Bundle())
        assertEquals(listOf(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION),
            answers.map { it!!.getInt(AccountManager.KEY_ERROR_CODE) })
        assertTrue(accounts.getAccountsByType(type).isEmpty())
    }
}
