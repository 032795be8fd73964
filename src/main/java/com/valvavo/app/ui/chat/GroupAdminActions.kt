/*
 * Runs group admin operations for the profile screen, each launched on the IO dispatcher in the
 * given scope. Each one calls the API, copies accepted changes into the local conversation row,
 * then switches to Main to run a success or error handler object. HTTP refusals and thrown errors
 * both end in a handler that receives the context. Busy flags are cleared in finally blocks.
 * removeGroupPhoto raises its own flag first, while saveGroupPermissions only clears isSavingPerms
 * and leaves setting it to the caller.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grava as permissões do grupo (true = só administradores) no servidor e, aceitas, na conversa
 * local, que a tela do grupo lê. isSavingPerms volta a false em qualquer desfecho.
 */
internal fun saveGroupPermissions(
    scope: CoroutineScope,
    app: ValvaVoApp,
    conversationId: String,
    context: Context,
    showGroupSettingsDialog: MutableState<Boolean>,
    msg: Boolean,
    edit: Boolean,
    add: Boolean,
    isSavingPerms: MutableState<Boolean>
) {
    scope.launch(Dispatchers.IO) {
        try {
            val res = app.apiClient.apiService.updateGroupPermissions(
                conversationId, mapOf("adminOnlyMessage" to msg, "adminOnlyEditInfo" to edit, "adminOnlyAddMembers" to add)
            )
            // The local copy is updated only after the server accepts. When the conversation row
            // is absent the let is skipped, and success is still reported.
            if (res.isSuccessful) {
                val dao = app.database.conversationDao()
                dao.getConversationById(conversationId)?.let {
                    dao.insertOrUpdate(it.copy(adminOnlyMessage = msg, adminOnlyEditInfo = edit, adminOnlyAddMembers = add))
                }
                // Compose state and UI handlers are touched only on Main, never from the IO
                // thread.
                withContext(Dispatchers.Main) { SaveGroupPermissionsSuccess(context, showGroupSettingsDialog).perform() }
            } else {
                withContext(Dispatchers.Main) { SaveGroupPermissionsError(context).perform() }
            }
        } catch (e: Exception) {
            // Any exception, whether from the request or from the database update, reaches this
            // path.
            withContext(Dispatchers.Main) { SaveGroupPermissionsNetworkError(context, e).perform() }
        } finally {
            // Runs after success, refusal and exception alike.
            withContext(Dispatchers.Main) { isSavingPerms.value = false }
        }
    }
}

/** Promove ou rebaixa um participante e recarrega a lista quando o servidor aceita. */
internal fun setMemberAdminStatus(
    scope: CoroutineScope,
    app: ValvaVoApp,
    conversationId: String,
    context: Context,
    isGroup: Boolean,
    isLoadingMembers: MutableState<Boolean>,
    groupMembers: MutableState<List<GroupMemberDto>>,
    member: GroupMemberDto,
    makeAdmin: Boolean
) {
    scope.launch(Dispatchers.IO) {
        try {
            // No loading flag is set here. The success handler receives the scope, app and member
            // state it needs to reload the list.
            val res = app.apiClient.apiService.setGroupMemberAdmin(conversationId, member.id, mapOf("isAdmin" to makeAdmin))
            // One switch to Main covers both outcomes.
            withContext(Dispatchers.Main) {
                if (res.isSuccessful) {
                    SetMemberAdminStatusSuccess(context, makeAdmin, member, isGroup, scope, app, conversationId, isLoadingMembers, groupMembers).perform()
                } else {
                    SetMemberAdminStatusError(context).perform()
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { SetMemberAdminStatusNetworkError(context, e).perform() }
        }
    }
}

/** Remove a foto do grupo no servidor e na conversa local. */
internal fun removeGroupPhoto(
    scope: CoroutineScope,
    app: ValvaVoApp,
    conversationId: String,
    context: Context,
    currentGroupAvatar: MutableState<String?>,
    isUpdatingGroupPhoto: MutableState<Boolean>
) {
    // Raised on the caller's thread before the launch, so the busy state shows at once.
    isUpdatingGroupPhoto.value = true
    scope.launch(Dispatchers.IO) {
        try {
            val res = app.apiClient.apiService.updateGroup(conversationId, mapOf("avatarUrl" to ""))
            // A non-success status becomes an exception carrying the code, for example "HTTP 403".
            // It then shares the catch path with network failures and skips the local update.
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code()}")
            val dao = app.database.conversationDao()
            // Locally the avatar field is set to null.
            dao.getConversationById(conversationId)?.let { dao.insertOrUpdate(it.copy(groupAvatarUrl = null)) }
            withContext(Dispatchers.Main) { clearGroupPhoto(context, currentGroupAvatar) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showRemovePhotoError(context, e) }
        } finally {
            // RemoveGroupPhotoFinished receives the flag in every outcome.
            withContext(Dispatchers.Main) { RemoveGroupPhotoFinished(isUpdatingGroupPhoto).perform() }
        }
    }
}
