/*
 * Checks a server for newer app versions, publishes what it finds, and can download and open the
 * installer for a new APK. checkUpdate or setUpdateFromWebSocket fill updateState; startUpdate
 * then picks a URL through getTargetApkUrl and either opens it in a browser or streams it to a
 * temp file, renames it, publishes ReadyToInstall and calls installApk on the main thread. Both
 * state flows and downloadJob are shared by every caller of this singleton, and dismiss and
 * cancelDownload reset them.
 */
package com.valvavo.app.data.remote

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.valvavo.app.ValvaVoApp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateManager {
    private const val TAG = "AppUpdateManager"
    /**
     * Background work runs on the IO dispatcher in a scope that nothing here cancels, so launched
     * checks and downloads are not tied to any screen.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Null means there is no update to offer, either because none was found or because a
     * non-mandatory one was dismissed.
     */
    private val _updateState = MutableStateFlow<UpdateInfo?>(null)
    val updateState: StateFlow<UpdateInfo?> = _updateState.asStateFlow()

    private val _downloadState = MutableStateFlow<UpdateDownloadState>(UpdateDownloadState.Idle)
    val downloadState: StateFlow<UpdateDownloadState> = _downloadState.asStateFlow()

    /**
     * Keeps the running download so that a new start or a cancel can stop it.
     */
    private var downloadJob: Job? = null

    /**
     * Redirects are followed so that a URL that redirects to the real file still downloads; the
     * long read timeout suits large APK bodies.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * The installed versionCode is read on the caller's thread, and the server is queried in the
     * background. With installed 10: latest 12 and min 11 gives a mandatory update, latest 12 and
     * min 10 an optional one, and latest 10 and min 10 clears the state. A failed HTTP status or
     * an empty body leaves the state unchanged, and exceptions are only logged.
     */
    fun checkUpdate() {
        // O versionCode instalado (manifesto), não um número fixo
        val currentVersionCode = ValvaVoApp.instance.let { PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0)).toInt() }
        scope.launch {
            try {
                val apiService = ValvaVoApp.instance.apiService
                val response = apiService.checkVersion(currentVersionCode)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!

                    val isUpdateAvailable = body.latestVersionCode > currentVersionCode
                    val isMandatory = body.minSupportedVersionCode > currentVersionCode

                    // Either condition publishes an UpdateInfo, with isUpdateAvailable forced to
                    // true even when only the minimum version is above the installed one.
                    if (isUpdateAvailable || isMandatory) {
                        val info = UpdateInfo(
                            isUpdateAvailable = true,
                            isMandatory = isMandatory,
                            latestVersion = body.latestVersion,
                            latestVersionCode = body.latestVersionCode,
                            minSupportedVersionCode = body.minSupportedVersionCode,
                            title = if (isMandatory) "Atualização Obrigatória" else "Atualização Disponível",
                            message = body.message.ifBlank { "Versões diferentes não podem se comunicar por segurança. Atualize para a versão mais recente." },
                            apkArm64Url = body.apkArm64Url,
                            apkArmv7Url = body.apkArmv7Url,
                            apkUniversalUrl = body.apkUniversalUrl,
                            downloadPortalUrl = body.downloadPortalUrl
                        )
                        _updateState.value = info
                        Log.d(TAG, "Atualização encontrada: v${body.latestVersion} (Obrigatória: $isMandatory)")
                    } else {
                        _updateState.value = null
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao verificar atualizações: ${e.message}")
            }
        }
    }

    /**
     * Recebe a notificação de atualização em tempo real via WebSocket e dispara a interface.
     */
    fun setUpdateFromWebSocket(
        isAvailable: Boolean,
        isMandatory: Boolean,
        latestVersion: String,
        latestVersionCode: Int,
        downloadUrl: String,
        message: String
    ) {
        if (isAvailable || isMandatory) {
            // Only the portal URL comes from the push, so the architecture-specific APK URLs keep
            // their UpdateInfo defaults. The checkUpdate call then replaces this object with the
            // server's full answer, or clears it if the server reports no newer version. If both
            // flags are false, the current state is left as it is.
            val info = UpdateInfo(
                isUpdateAvailable = true,
                isMandatory = isMandatory,
                latestVersion = latestVersion,
                latestVersionCode = latestVersionCode,
                title = if (isMandatory) "Atualização Obrigatória" else "Atualização Disponível",
                message = message,
                downloadPortalUrl = downloadUrl
            )
            _updateState.value = info
            // Force a full refresh to pick up correct architecture URLs
            checkUpdate()
        }
    }

    /**
     * A mandatory update cannot be dismissed, so its dialog state and any running download
     * survive. A null or optional state cancels the download and clears the update.
     */
    fun dismiss() {
        val info = _updateState.value
        if (info?.isMandatory != true) {
            cancelDownload()
            _updateState.value = null
        }
    }

    fun cancelDownload() {
        // Cancellation is cooperative: the running coroutine stops at its next ensureActive check,
        // and its cancellation handler also sets Idle.
        downloadJob?.cancel()
        downloadJob = null
        _downloadState.value = UpdateDownloadState.Idle
    }

    /**
     * Uses the first non-blank choice in this order: arm64 if the device supports it, then armv7,
     * then universal, then the portal URL, and finally "/download". For example, a device listing
     * arm64-v8a and armeabi-v7a with a blank arm64 URL gets the armv7 URL.
     */
    fun getTargetApkUrl(updateInfo: UpdateInfo): String {
        val abis = Build.SUPPORTED_ABIS ?: emptyArray()
        val targetUrl = if (abis.contains("arm64-v8a") && updateInfo.apkArm64Url.isNotBlank()) {
            updateInfo.apkArm64Url
        } else if (abis.contains("armeabi-v7a") && updateInfo.apkArmv7Url.isNotBlank()) {
            updateInfo.apkArmv7Url
        } else if (updateInfo.apkUniversalUrl.isNotBlank()) {
            updateInfo.apkUniversalUrl
        } else if (updateInfo.downloadPortalUrl.isNotBlank()) {
            updateInfo.downloadPortalUrl
        } else {
            "/download"
        }

        // Get active server URL
        var baseUrl = ValvaVoApp.instance.preferencesManager.serverUrl.trim()
        // Only one trailing slash is removed, so a relative target such as "/apk/app.apk" joins
        // the base without a double slash.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length - 1)
        }

        // Only http and https prefixes count as absolute, and any other value is appended to the
        // configured server URL.
        return if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
            targetUrl // Absolute URL
        } else {
            "$baseUrl$targetUrl" // Relative URL, prepend server base URL
        }
    }

    fun startUpdate(context: Context, updateInfo: UpdateInfo) {
        startInAppUpdate(context, updateInfo)
    }

    /**
     * Inicia o download direto do arquivo APK pelo próprio aplicativo usando OkHttp,
     * salva de forma segura no armazenamento externo privado do app e dispara o instalador nativo imediatamente.
     */
    fun startInAppUpdate(context: Context, updateInfo: UpdateInfo) {
        // The URL is resolved first, so a portal page, the "/download" fallback, or a URL with a
        // query after ".apk" goes to the browser instead.
        val targetUrl = getTargetApkUrl(updateInfo)

        // Se a URL não for diretamente um arquivo .apk (ex: portal de downloads), redirecionar ao navegador
        if (!targetUrl.endsWith(".apk")) {
            startBrowserUpdate(context, updateInfo)
            return
        }

        // Any earlier download is cancelled before the new one replaces it in downloadJob.
        downloadJob?.cancel()
        downloadJob = scope.launch {
            try {
                _downloadState.value = UpdateDownloadState.Downloading(0.0f, 0, 0)

                // Preparo do diretório privado (App-Specific External Files)
                val filesDir = context.getExternalFilesDir("updates") ?: File(context.filesDir, "updates")
                if (!filesDir.exists()) filesDir.mkdirs()

                val apkFile = File(filesDir, "valvavo_v${updateInfo.latestVersion}.apk")
                // Data is written to a ".tmp" name, so a partial or cancelled download never sits
                // under the final ".apk" name.
                val tempFile = File(filesDir, "valvavo_v${updateInfo.latestVersion}.apk.tmp")

                Log.d(TAG, "Iniciando download in-app: $targetUrl -> ${apkFile.absolutePath}")

                val request = Request.Builder()
                    .url(targetUrl)
                    .header("User-Agent", "ValvaVo-Android/1.1.14")
                    .build()

                // This is a blocking call, which is acceptable on the IO dispatcher. A non-success
                // status is turned into an exception that the generic handler below reports as
                // Error.
                val response = httpClient.newCall(request).execute()
                if (!response.isSuccessful || response.body == null) {
                    response.close()
                    throw IOException("HTTP ${response.code}: Falha ao baixar o arquivo.")
                }

                val body = response.body!!
                // This is -1 when the server sends no length, and it then yields a progress of
                // -1f.
                val totalBytes = body.contentLength()
                var downloadedBytes = 0L
                var lastStateUpdateTime = 0L

                FileOutputStream(tempFile).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(32768) // Buffer de 32 KB
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            // O cancelamento (botão Cancelar) interrompe a leitura aqui
                            ensureActive()
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead

                            val now = System.currentTimeMillis()
                            // Atualizar UI a cada 150ms ou quando finalizar
                            if (now - lastStateUpdateTime > 150 || downloadedBytes == totalBytes) {
                                val progress = if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes.toFloat() else -1f
                                _downloadState.value = UpdateDownloadState.Downloading(
                                    progress = progress,
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes
                                )
                                lastStateUpdateTime = now
                            }
                        }
                        output.flush()
                    }
                }

                // Se existir um arquivo anterior com o mesmo nome, apagar
                if (apkFile.exists()) apkFile.delete()

                // Renomear o temp concluído para o nome definitivo
                if (!tempFile.renameTo(apkFile)) {
                    // Fallback de segurança caso o renomeio direto falhe
                    tempFile.copyTo(apkFile, overwrite = true)
                    tempFile.delete()
                }
                Log.d(TAG, "Download in-app concluído com sucesso: ${apkFile.length()} bytes")

                // Um cancelamento depois do último bloco também não abre o instalador
                ensureActive()
                // ReadyToInstall is published before the installer is posted, so the file stays
                // reachable through the state if the install needs to be retried.
                _downloadState.value = UpdateDownloadState.ReadyToInstall(apkFile)

                // Disparar instalador de forma elegante na thread principal
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    installApk(context, apkFile)
                }

            } catch (e: CancellationException) {
                Log.d(TAG, "Download de atualização cancelado")
                _downloadState.value = UpdateDownloadState.Idle
            } catch (e: Exception) {
                Log.e(TAG, "Erro no download in-app", e)
                _downloadState.value = UpdateDownloadState.Error(e.message ?: "Falha ao baixar o arquivo de atualização.")
            }
        }
    }

    /**
     * Dispara a Intent nativa de instalação do Android.
     * Lida de forma elegante com permissões de instalação de fontes desconhecidas do Android 8+ (API 26+).
     */
    fun installApk(context: Context, apkFile: File) {
        // Reports a missing file as Error instead of firing an installer with no file to open.
        if (!apkFile.exists()) {
            Log.e(TAG, "Arquivo APK não encontrado: ${apkFile.absolutePath}")
            _downloadState.value = UpdateDownloadState.Error("Arquivo de instalação não encontrado.")
            return
        }

        // Verificar se o sistema bloqueia instalação de fontes desconhecidas (Android 8.0+)
        if (!context.packageManager.canRequestPackageInstalls()) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(
                    context,
                    "Permita a instalação de fontes desconhecidas para atualizar",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
            try {
                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    // The "package:" URI opens the settings entry for this app only.
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(settingsIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao abrir tela de permissão de instalação", e)
            }
            return
        }

        try {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the updates directory; otherwise getUriForFile throws, and the handler below shows a
            // Toast.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the system installer open the content URI. NEW_TASK is
                // needed because the context passed in may not be an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao disparar instalador de pacote", e)
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(
                    context,
                    "Não foi possível abrir o instalador do aplicativo: ${e.message}",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Abre a URL de atualização no navegador.
     */
    fun startBrowserUpdate(context: Context, updateInfo: UpdateInfo) {
        // Resolves the same URL as the in-app path, and a failure to start an activity, such as
        // when no browser is installed, is only logged.
        try {
            val downloadUrl = getTargetApkUrl(updateInfo)
            Log.d(TAG, "Abrindo link no navegador: $downloadUrl")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao abrir link no navegador", e)
        }
    }
}
