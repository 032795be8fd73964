/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, which ApiClient implements
 * against the configured server URL and its OkHttp client. Each method is a suspend function
 * returning Response, so an HTTP error status comes back to check with isSuccessful rather than as
 * an exception, while network failures still throw. Requests and responses go through the Gson
 * converter. The string maps used as bodies become flat JSON objects whose keys the callers
 * choose.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.data.remote.model.AddContactRequest
import com.valvavo.app.data.remote.model.AddMembersRequest
import com.valvavo.app.data.remote.model.BaseResponse
import com.valvavo.app.data.remote.model.CallHistoryDto
import com.valvavo.app.data.remote.model.ContactDto
import com.valvavo.app.data.remote.model.ConversationDto
import com.valvavo.app.data.remote.model.CreateGroupRequest
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.data.remote.model.IceServersResponse
import com.valvavo.app.data.remote.model.LoginRequest
import com.valvavo.app.data.remote.model.LoginResponse
import com.valvavo.app.data.remote.model.MediaUploadResponse
import com.valvavo.app.data.remote.model.MessageDto
import com.valvavo.app.data.remote.model.RecoverRequest
import com.valvavo.app.data.remote.model.RegisterRequest
import com.valvavo.app.data.remote.model.RegisterResponse
import com.valvavo.app.data.remote.model.SendMessageRequest
import com.valvavo.app.data.remote.model.SessionDto
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.data.remote.model.SyncContactsRequest
import com.valvavo.app.data.remote.model.SyncContactsResponse
import com.valvavo.app.data.remote.model.UserDto
import com.valvavo.app.data.remote.model.VirtualNumberRequestResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths carry no leading slash, so Retrofit resolves them under the base URL's path; a path
 * starting with "/" would replace that path instead.
 */
interface ApiService {

    // ==================== AUTH ====================

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * These auth routes go through the same interceptor, which adds Authorization only when an
     * access token is stored, so they are sent without one before login.
     */
    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    @POST("api/auth/recover")
    suspend fun recover(@Body request: RecoverRequest): Response<BaseResponse>

    // ── Connexion via numéro virtuel ──────────────────────────────────────────
    @POST("api/auth/virtual-number/request")
    suspend fun requestVirtualNumberCode(@Body body: Map<String, String>): Response<VirtualNumberRequestResponse>

    /**
     * A successful verify is parsed into the same LoginResponse type as the password login.
     */
    @POST("api/auth/virtual-number/verify")
    suspend fun verifyVirtualNumberCode(@Body body: Map<String, String>): Response<LoginResponse>

    // ==================== USERS ====================

    @GET("api/users/search")
    suspend fun searchUsers(@Query("q") query: String): Response<List<UserDto>>

    @GET("api/users/profile/{userId}")
    suspend fun getUserProfile(@Path("userId") userId: String): Response<UserDto>

    /**
     * Gson's default settings drop map entries whose value is null, so a null field here is left
     * out of the JSON rather than sent as null.
     */
    @PUT("api/users/profile")
    suspend fun updateProfile(@Body body: Map<String, String?>): Response<UserDto>

    @PUT("api/users/preferences")
    suspend fun updatePreferences(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<BaseResponse>

    @GET("api/users/contacts")
    suspend fun getContacts(): Response<List<ContactDto>>

    @POST("api/users/contacts")
    suspend fun addContact(@Body request: AddContactRequest): Response<ContactDto>

    @PUT("api/users/contacts/{contactUserId}")
    suspend fun updateContact(
        @Path("contactUserId") contactUserId: String,
        @Body body: Map<String, String>
    ): Response<BaseResponse>

    @DELETE("api/users/contacts/{contactUserId}")
    suspend fun removeContact(@Path("contactUserId") contactUserId: String): Response<BaseResponse>

    @POST("api/users/sync-contacts")
    suspend fun syncContacts(@Body request: SyncContactsRequest): Response<SyncContactsResponse>

    /**
     * The FCM token is registered with a POST body and removed by the matching DELETE below, which
     * sends the same kind of body.
     */
    @POST("api/users/fcm-token")
    suspend fun registerFcmToken(@Body body: Map<String, String>): Response<BaseResponse>

    @HTTP(method = "DELETE", path = "api/users/fcm-token", hasBody = true)
    suspend fun removeFcmToken(@Body body: Map<String, String>): Response<BaseResponse>

    /**
     * Blocking names the target in the body map, while unblocking names it in the path.
     */
    @POST("api/users/block")
    suspend fun blockUser(@Body body: Map<String, String>): Response<BaseResponse>

    @DELETE("api/users/unblock/{blockedUserId}")
    suspend fun unblockUser(@Path("blockedUserId") blockedUserId: String): Response<BaseResponse>

    @GET("api/users/blocked")
    suspend fun getBlockedUsers(): Response<List<UserDto>>

    // ==================== MESSAGES ====================

    @GET("api/messages/conversations")
    suspend fun getConversations(): Response<List<ConversationDto>>

    @GET("api/messages/{conversationId}")
    suspend fun getMessages(
        @Path("conversationId") conversationId: String,
        @Query("limit") limit: Int = 50,
        @Query("before") before: String? = null
    ): Response<List<MessageDto>>

    /**
     * The sent message comes back parsed as a MessageDto, unlike the receipt routes below, which
     * return only a BaseResponse.
     */
    @POST("api/messages")
    suspend fun sendMessage(@Body request: SendMessageRequest): Response<MessageDto>

    @POST("api/messages/{messageId}/read")
    suspend fun markMessageRead(@Path("messageId") messageId: String): Response<BaseResponse>

    @POST("api/messages/{messageId}/delivered")
    suspend fun markMessageDelivered(@Path("messageId") messageId: String): Response<BaseResponse>

    @POST("api/messages/conversations/{conversationId}/read")
    suspend fun markConversationRead(@Path("conversationId") conversationId: String): Response<BaseResponse>

    /** Supprimer une conversation via l'endpoint dédié. */
    @DELETE("api/messages/conversations/{conversationId}")
    suspend fun deleteConversation(@Path("conversationId") conversationId: String): Response<BaseResponse>

    /** Supprimer tous les messages d'une conversation. */
    @DELETE("api/messages/conversations/{conversationId}/clear")
    suspend fun clearConversation(@Path("conversationId") conversationId: String): Response<BaseResponse>

    /** Supprimer un message individuel. */
    @DELETE("api/messages/{messageId}")
    suspend fun deleteMessage(@Path("messageId") messageId: String): Response<BaseResponse>

    /** Modifier le texte d'un message. */
    @PUT("api/messages/{messageId}")
    suspend fun editMessage(
        @Path("messageId") messageId: String,
        @Body body: Map<String, String>
    ): Response<MessageDto>

    // ==================== CONVERSATIONS ====================

    @POST("api/messages/conversations/direct")
    suspend fun getOrCreateConversation(@Body body: Map<String, String>): Response<ConversationDto>

    /**
     * Creating a group yields the new ConversationDto, while adding members returns only a
     * BaseResponse.
     */
    @POST("api/messages/groups")
    suspend fun createGroup(@Body request: CreateGroupRequest): Response<ConversationDto>

    @POST("api/messages/conversations/{conversationId}/members")
    suspend fun addGroupMembers(
        @Path("conversationId") conversationId: String,
        @Body request: AddMembersRequest
    ): Response<BaseResponse>

    /**
     * Both ids go in the path and no body is sent, so one call removes exactly one member.
     */
    @DELETE("api/messages/conversations/{conversationId}/members/{memberId}")
    suspend fun removeGroupMember(
        @Path("conversationId") conversationId: String,
        @Path("memberId") memberId: String
    ): Response<BaseResponse>

    // ==================== MEDIA ====================

    /**
     * Upload d'un média vers le backend.
     * Retourne une [MediaUploadResponse].
     *
     * @param file   Fichier en multipart/form-data
     * @param folder Dossier optionnel (clé : "folder")
     */
    @Multipart
    @POST("api/media/upload")
    suspend fun uploadMedia(
        @Part file: MultipartBody.Part,
        @Part("folder") folder: RequestBody? = null
    ): Response<MediaUploadResponse>

    // ==================== STATUTS ====================

    @POST("api/status")
    suspend fun createStatus(@Body body: Map<String, String>): Response<StatusDto>

    @GET("api/status")
    suspend fun getStatuses(): Response<List<StatusDto>>

    @POST("api/status/{statusId}/view")
    suspend fun recordStatusView(@Path("statusId") statusId: String): Response<BaseResponse>

    /**
     * The reaction goes in the body map and the status id in the path; the reply is only a
     * BaseResponse, so no updated status comes back.
     */
    @POST("api/status/{statusId}/react")
    suspend fun reactToStatus(
        @Path("statusId") statusId: String,
        @Body body: Map<String, String>
    ): Response<BaseResponse>

    @DELETE("api/status/{statusId}")
    suspend fun deleteStatus(@Path("statusId") statusId: String): Response<BaseResponse>

    // ==================== APPELS ====================

    @GET("api/calls/ice-servers")
    suspend fun getIceServers(): Response<IceServersResponse>

    /**
     * Returns the whole history as one list; unlike getMessages it takes no limit or paging
     * parameter.
     */
    @GET("api/calls/history")
    suspend fun getCallHistory(): Response<List<CallHistoryDto>>

    // Supprime l'intégralité de l'historique d'appels
    @DELETE("api/calls/history")
    suspend fun clearCallHistory(): Response<BaseResponse>

    /**
     * Ringing, answer and reject each post a string map to their own route and return only a
     * BaseResponse.
     */
    @POST("api/calls/ringing")
    suspend fun notifyCallRinging(@Body body: Map<String, String>): Response<BaseResponse>

    @POST("api/calls/answer")
    suspend fun answerCall(@Body body: Map<String, String>): Response<BaseResponse>

    @POST("api/calls/reject")
    suspend fun rejectCall(@Body body: Map<String, String>): Response<BaseResponse>

    // ==================== VERSIONS ====================

    @GET("api/versions/check")
    suspend fun checkVersion(@Query("versionCode") versionCode: Int): Response<AppVersionCheckResponse>

    // ==================== GROUPES ====================

    @GET("api/messages/conversations/{conversationId}/members")
    suspend fun getGroupMembers(
        @Path("conversationId") conversationId: String
    ): Response<List<GroupMemberDto>>

    /**
     * The admin flag travels as a JSON boolean in the body, with both the group and the member
     * identified in the path.
     */
    @PUT("api/messages/groups/{conversationId}/admins/{userId}")
    suspend fun setGroupMemberAdmin(
        @Path("conversationId") conversationId: String,
        @Path("userId") userId: String,
        @Body body: Map<String, Boolean>
    ): Response<BaseResponse>

    /**
     * Each key of this string-to-boolean map becomes a JSON true or false in the request body.
     */
    @PUT("api/messages/groups/{conversationId}/permissions")
    suspend fun updateGroupPermissions(
        @Path("conversationId") conversationId: String,
        @Body body: Map<String, Boolean>
    ): Response<BaseResponse>

    /**
     * Group edits use the groups route, while the member listing above uses the conversations
     * route with the same id.
     */
    @PUT("api/messages/groups/{conversationId}")
    suspend fun updateGroup(
        @Path("conversationId") conversationId: String,
        @Body body: Map<String, String>
    ): Response<BaseResponse>

    // ==================== SESSIONS & APPAREILS CONNECTÉS ====================

    /**
     * Retourne toutes les sessions actives (appareils connectés) de l'utilisateur.
     */
    @GET("api/auth/sessions")
    suspend fun getSessions(): Response<List<SessionDto>>

    /**
     * Déconnecte une session spécifique (un appareil précis).
     */
    @DELETE("api/auth/sessions/{sessionId}")
    suspend fun revokeSession(@Path("sessionId") sessionId: String): Response<Map<String, Any>>

    /**
     * Déconnecte tous les autres appareils, en conservant la session courante.
     */
    @POST("api/auth/sessions/revoke-others")
    suspend fun revokeOtherSessions(): Response<Map<String, Any>>
}
