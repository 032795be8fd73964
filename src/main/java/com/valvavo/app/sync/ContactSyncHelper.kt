/*
 * Reads phone numbers from the device address book, sends them to the server grouped by display
 * name, stores each matched user in the local Room database and, when WRITE_CONTACTS is granted,
 * writes one raw contact per match under the app's own account with chat and call data rows. The
 * account from getOrCreateAccount tags those raw contacts. The server user id stored in SYNC1 lets
 * a later run find an existing raw contact and update it instead of inserting a duplicate. The
 * name and photo lookups resolve a saved contact from a phone number through PhoneLookup and share
 * two in-memory caches keyed by the digits-only number. autoSyncIfPermitted throttles background
 * runs of the full sync using a timestamp held in the object.
 */
package com.valvavo.app.sync

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.valvavo.app.data.local.entity.ContactEntity

/**
 * As a Kotlin object, the timestamp and both caches are created once and shared by every caller
 * for the life of the process.
 */
object ContactSyncHelper {

    private const val TAG = "ContactSyncHelper"
    /**
     * This name and type pair is used to create the account, to filter raw contacts during lookup
     * and to tag inserted raw contacts. Changing either value hides existing raw contacts from the
     * lookup, so every match would be inserted again.
     */
    const val ACCOUNT_TYPE = "com.valvavo.app"
    const val ACCOUNT_NAME = "ValvaVo"
    
    // MIME types customizados para Integração Nativa de Contatos do Android
    const val MIME_CHAT = "vnd.android.cursor.item/vnd.com.valvavo.app.chat"
    const val MIME_CALL = "vnd.android.cursor.item/vnd.com.valvavo.app.call"

    /**
     * Starts at 0, so the first autoSyncIfPermitted call always passes the 45 second check.
     */
    private var lastAutoSyncTimestamp = 0L

    /**
     * Retorna a conta de sincronização do ValvaVo, criando-a se necessário.
     */
    fun getOrCreateAccount(context: Context): Account? {
        // Any exception, such as a SecurityException from AccountManager, is logged and turns into
        // a null return, which makes requestSync a no-op.
        try {
            val accountManager = AccountManager.get(context)
            val accounts = accountManager.getAccountsByType(ACCOUNT_TYPE)
            if (accounts.isNotEmpty()) {
                // When several accounts of this type exist, only the first is used.
                return accounts[0]
            }

            // Não existe, criar uma nova
            val newAccount = Account(ACCOUNT_NAME, ACCOUNT_TYPE)
            // If addAccountExplicitly returns false, the syncable and auto-sync flags are skipped,
            // but the new Account object is still returned to the caller.
            val added = accountManager.addAccountExplicitly(newAccount, null, null)
            if (added) {
                ContentResolver.setIsSyncable(newAccount, ContactsContract.AUTHORITY, 1)
                ContentResolver.setSyncAutomatically(newAccount, ContactsContract.AUTHORITY, true)
            }
            return newAccount
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao obter ou criar conta de sincronização: ${e.message}")
            return null
        }
    }

    /**
     * Solicita uma sincronização manual no provedor de contatos do Android.
     */
    fun requestSync(context: Context) {
        // Without an account nothing is requested and nothing is logged here.
        val account = getOrCreateAccount(context) ?: return
        val bundle = Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        }
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle)
    }

    /**
     * Realiza a sincronização inteligente: extrai números do celular do Android,
     * envia para o servidor e injeta os matched contacts no Provedor de Contatos nativo.
     * Retorna a quantidade e a lista de contatos correspondentes do servidor.
     */
    suspend fun syncDeviceContacts(context: Context): Pair<Int, List<com.valvavo.app.data.remote.model.MatchedContactDto>> = withContext(Dispatchers.IO) {
        // Every early exit returns (0, empty list), so callers cannot tell a missing permission, a
        // read error or a server failure from a run with no matches.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Permissão READ_CONTACTS não concedida.")
            return@withContext Pair(0, emptyList())
        }

        val app = ValvaVoApp.getInstance()
        val apiService = app.apiClient.apiService
        val db = app.database

        // 1. Extrair números de telefone do celular do usuário
        getOrCreateAccount(context)
        
        // Mapear nome -> lista de telefones
        val phonesByName = mutableMapOf<String, MutableList<String>>()

        // Only the display name and number columns are read, so each row of Phone.CONTENT_URI adds
        // one number to a name.
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )

        try {
            // A null cursor leaves the map empty, and the function then returns at the isEmpty
            // check below.
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )?.use { cursor ->
                val nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                while (cursor.moveToNext()) {
                    // A missing column or a null value becomes an empty string, and rows without a
                    // number are skipped.
                    val name = if (nameIdx >= 0) cursor.getString(nameIdx) ?: "" else ""
                    val num = if (numIdx >= 0) cursor.getString(numIdx) ?: "" else ""
                    
                    if (num.isNotBlank()) {
                        // Contacts with the same display name are merged under one key. A contact
                        // with a blank name is keyed by its own number, for example "555 1234"
                        // with no name becomes key "555 1234".
                        val cleanName = if (name.isNotBlank()) name else num
                        val list = phonesByName.getOrPut(cleanName) { mutableListOf() }
                        // Duplicates are found by exact string comparison, so "+55 11 9876" and
                        // "11 9876" under the same name are both sent.
                        if (!list.contains(num)) {
                            list.add(num)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro lendo contatos do celular: ${e.message}")
            return@withContext Pair(0, emptyList())
        }

        if (phonesByName.isEmpty()) return@withContext Pair(0, emptyList())

        // 2. Preparar payload para o servidor
        val deviceContactsPayload = phonesByName.map { (name, phones) ->
            com.valvavo.app.data.remote.model.DeviceContactPayload(name, phones)
        }

        // 3. Chamar servidor
        val matchedList = try {
            val request = com.valvavo.app.data.remote.model.SyncContactsRequest(deviceContactsPayload)
            val response = apiService.syncContacts(request)
            // A non-2xx status or an empty body ends the sync. The room database and the native
            // contacts are left untouched.
            if (!response.isSuccessful || response.body() == null) {
                Log.w(TAG, "Servidor retornou erro na sincronização: ${response.code()}")
                return@withContext Pair(0, emptyList())
            }
            // The body was checked for null just above, so this second body() call is expected to
            // be non-null.
            response.body()!!.contacts
        } catch (e: Exception) {
            Log.e(TAG, "Falha na chamada de API syncContacts: ${e.message}")
            return@withContext Pair(0, emptyList())
        }

        if (matchedList.isEmpty()) return@withContext Pair(0, emptyList())

        // 4. Salvar no Room Database e Injetar no Provedor nativo do Android
        for (match in matchedList) {
            // The server user id fills both id and contactUserId, so the same user matched again
            // maps to the same local key.
            val contactEntity = ContactEntity(
                id = match.contactUserId,
                contactUserId = match.contactUserId,
                username = match.username,
                displayName = match.displayName,
                avatarUrl = match.avatarUrl,
                publicKey = match.publicKey,
                bio = match.bio
            )
            // Inserts are done one match at a time outside any try, so a DAO exception leaves this
            // function. autoSyncIfPermitted catches and logs it.
            db.contactDao().insertContact(contactEntity)
        }

        // Injeção como Almofadinhas de Ação na Agenda (Native Action Integrations)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Without WRITE_CONTACTS the room rows are still saved and the match list is still
            // returned. Only the address book entries are skipped.
            injectNativeContactEntries(context, matchedList)
        }

        // The count is always the size of the returned list.
        return@withContext Pair(matchedList.size, matchedList)
    }

    /**
     * Injeta entradas customizadas como mimetype 'vnd.android.cursor.item/vnd.com.valvavo.app.chat'
     * e 'vnd.android.cursor.item/vnd.com.valvavo.app.call' no provedor de contatos do Android.
     * Isso permite que o usuário veja botões e opções de Chat e Chamada ValvaVo quando visualiza o perfil do Contato nativo.
     */
    private fun injectNativeContactEntries(context: Context, matchedList: List<com.valvavo.app.data.remote.model.MatchedContactDto>) {
        // This outer try covers the per-match lookup query. An exception there stops the loop, so
        // the remaining matches get no native entry.
        try {
            for (match in matchedList) {
                val contactUserId = match.contactUserId
                val displayName = match.displayName
                // The phone number comes from matchedPhone, then phoneNumber, then "". An empty
                // value skips the phone data row below.
                val phoneNumber = match.matchedPhone ?: match.phoneNumber ?: ""

                // Verificar se o contato já possui um RawContact vinculado
                val rawUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .build()

                // The query on the account-filtered URI, using SYNC1 = user id, decides whether to
                // insert or update. If several raw contacts match, the first row wins.
                var rawContactId: Long? = null
                context.contentResolver.query(
                    rawUri,
                    arrayOf(ContactsContract.RawContacts._ID),
                    ContactsContract.RawContacts.SYNC1 + " = ?",
                    arrayOf(contactUserId),
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        rawContactId = cursor.getLong(0)
                    }
                }

                // A fresh batch is built and applied for each match, so one failing match does not
                // undo the others.
                val operations = ArrayList<ContentProviderOperation>()
                if (rawContactId == null) {
                    // Criar contato nativo
                    val rawContactInsertIndex = operations.size
                    // The raw contact insert must sit at index 0 of the batch. Every data insert
                    // uses withValueBackReference to take RAW_CONTACT_ID from the result at that
                    // index, so moving this operation would break all of those references.
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                            .withValue(ContactsContract.RawContacts.SYNC1, contactUserId)
                            .withValue(ContactsContract.RawContacts.SOURCE_ID, contactUserId)
                            .build()
                    )

                    // Nome
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                            .build()
                    )

                    // Telefone
                    if (phoneNumber.isNotBlank()) {
                        // The mobile phone row is added only when a number is known. The chat and
                        // call rows are always added for new raw contacts.
                        operations.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                .build()
                        )
                    }

                    // Mimetype Chat : "ValvaVo - Mensagem"
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, MIME_CHAT)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactUserId) // data1 é usado como ID único de contacto
                            .withValue(ContactsContract.Data.DATA2, "Mensagem para $displayName")
                            .withValue(ContactsContract.Data.DATA3, "ValvaVo")
                            .build()
                    )

                    // Mimetype Call : "ValvaVo - Chamada de Voz"
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, MIME_CALL)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactUserId)
                            .withValue(ContactsContract.Data.DATA2, "Chamada de Voz ValvaVo")
                            .withValue(ContactsContract.Data.DATA3, "ValvaVo")
                            .build()
                    )

                } else {
                    // Atualizar a ação de chat customizada do contato existente
                    // Garantir que data1, data2 e data3 tenham os valores do ValvaVo
                    operations.add(
                        ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                arrayOf(rawContactId.toString(), MIME_CHAT)
                            )
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactUserId)
                            .withValue(ContactsContract.Data.DATA2, "Mensagem para $displayName")
                            .withValue(ContactsContract.Data.DATA3, "ValvaVo")
                            .build()
                    )
                }

                if (operations.isNotEmpty()) {
                    try {
                        // A failing batch is logged and the loop goes on to the next match. For an
                        // existing raw contact only the chat row is updated, so the name, phone
                        // and call rows stay as first written. If that contact has no chat row,
                        // the update matches nothing.
                        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
                    } catch (e: Exception) {
                        Log.w(TAG, "Erro aplicando batch de contatos para $displayName: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            // Errors outside a single batch end the whole injection. The sync result returned to
            // the caller is not affected.
            Log.e(TAG, "Erro ao injetar contatos no provedor nativo: ${e.message}")
        }
    }

    /**
     * Abre a interface nativa do Sistema Android para salvar o contato.
     */
    fun openAddContactInPhoneBook(context: Context, name: String? = null, phone: String? = null) {
        // Blank or null name and phone are left out of the intent, so the system editor opens with
        // those fields empty. Failures when starting the activity, such as having no contacts app
        // to handle ACTION_INSERT, are caught and logged.
        try {
            val intent = Intent(Intent.ACTION_INSERT).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
                if (!name.isNullOrBlank()) {
                    putExtra(ContactsContract.Intents.Insert.NAME, name)
                }
                if (!phone.isNullOrBlank()) {
                    putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                }
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Não foi possível abrir o app de contatos do celular: ${e.message}")
        }
    }

    // Caches de busca para evitar bloqueios repetidos do ContentResolver a cada item da lista do chat
    private val phoneNameToContactCache = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * Both caches have no eviction and store only non-blank values. Misses are therefore queried
     * again on every call, and a name or photo changed later in the address book keeps its cached
     * value until the process ends. The name lookup also fills the photo cache.
     */
    private val phonePhotoToContactCache = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Pesquisa no Provedor nativo de Contatos do Android para encontrar o Nome Salvo de um contato
     * associado a um número de telefone.
     */
    fun getContactNameByPhoneOrUsername(context: Context, phoneNumberOrUsername: String?): String? {
        // Blank input is rejected before any normalization or lookup.
        if (phoneNumberOrUsername.isNullOrBlank()) return null
        // Keeps only the digits, for example "+55 (11) 98765-4321" becomes "5511987654321". A
        // username like "ana" becomes "" and returns null at the length check. A username like
        // "joao1990" becomes "1990" and is looked up as a phone number.
        val cleanPhone = phoneNumberOrUsername.replace(Regex("[^0-9]"), "")
        // Fewer than 4 digits is treated as not a phone number, so there is no lookup and no
        // caching.
        if (cleanPhone.length < 4) return null

        // Retorna do cache se já pesquisamos este número antes
        phoneNameToContactCache[cleanPhone]?.let { return it }

        // The permission is checked after the cache, so names cached earlier are still returned
        // after READ_CONTACTS is revoked.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        try {
            // PhoneLookup matches the encoded digits against stored numbers and returns the
            // contacts that own them. Only the first row is read below.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(cleanPhone))
            context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    val photoIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI)
                    val name = if (nameIdx >= 0) cursor.getString(nameIdx) else null
                    val photoUri = if (photoIdx >= 0) cursor.getString(photoIdx) else null
                    
                    // A blank name is not cached. The blank or null value is still returned to the
                    // caller.
                    if (!name.isNullOrBlank()) {
                        phoneNameToContactCache[cleanPhone] = name
                    }
                    if (!photoUri.isNullOrBlank()) {
                        // Caching the photo here lets a later getContactPhotoByPhoneOrUsername
                        // call for the same number skip its own query.
                        phonePhotoToContactCache[cleanPhone] = photoUri
                    }
                    // Returns from inside use, which closes the cursor before the function exits.
                    return name
                }
            }
        } catch (e: Exception) {
            // Errors are logged with the digits-only number and produce a null result.
            Log.w(TAG, "Erro ao buscar nome de contato por número ($cleanPhone): ${e.message}")
        }
        return null
    }

    /**
     * Retorna a foto de perfil/avatar do contato nativo baseado no número de telefone ou nome de usuário.
     */
    fun getContactPhotoByPhoneOrUsername(context: Context, phoneNumberOrUsername: String?): String? {
        if (phoneNumberOrUsername.isNullOrBlank()) return null
        val cleanPhone = phoneNumberOrUsername.replace(Regex("[^0-9]"), "")
        // Uses the same digit stripping and length rule as the name lookup, so both methods share
        // cache keys.
        if (cleanPhone.length < 4) return null

        // Retorna do cache de fotos se já pesquisamos este número antes
        phonePhotoToContactCache[cleanPhone]?.let { return it }

        // As with names, a cached photo is returned even without the permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(cleanPhone))
            context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.PHOTO_URI, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val photoIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI)
                    val photoThumbIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)
                    // The full photo URI is preferred. The thumbnail is used only when the photo
                    // column is null, not when it is an empty string.
                    var photo = if (photoIdx >= 0) cursor.getString(photoIdx) else null
                    if (photo == null) {
                        photo = if (photoThumbIdx >= 0) cursor.getString(photoThumbIdx) else null
                    }
                    // Only a non-blank URI is cached and returned. Otherwise execution falls
                    // through to the null return.
                    if (!photo.isNullOrBlank()) {
                        phonePhotoToContactCache[cleanPhone] = photo
                        return photo
                    }
                }
            }
        } catch (e: Exception) {
            // ignora silenciosamente
        }
        // Reached when there is no match, no photo or an exception. The catch above suppresses
        // errors without logging.
        return null
    }

    /**
     * Atualiza a Agenda Nativa em segundo plano.
     * Utiliza debouncing de 45 segundos para evitar sincronizações excessivas.
     */
    fun autoSyncIfPermitted(context: Context) {
        // Example: a call at time t runs the sync, a call at t+30s returns at once, and a call at
        // t+46s runs again.
        val now = System.currentTimeMillis()
        if (now - lastAutoSyncTimestamp < 45000L) {
            return // Evitar sobrecarga de rede/sync
        }
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // The timestamp is stamped only after the permission check passes, so denied calls do not
        // start the 45 second window.
        lastAutoSyncTimestamp = now
        // Each call creates a new scope on the IO dispatcher that is not tied to any lifecycle and
        // is not kept. The passed context is held until the sync finishes.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                // The returned pair is discarded. The useful effects are the room inserts and the
                // native contact entries.
                ContactSyncHelper.syncDeviceContacts(context)
            } catch (e: Exception) {
                // Catching here keeps an exception from the sync, including one from the DAO
                // insert, from reaching the unhandled-exception path of this scope.
                Log.w(TAG, "Erro no autoSync de contatos: ${e.message}")
            }
        }
    }
}
