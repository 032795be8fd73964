package com.valvavo.app.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.navigation.NavHostController
import com.valvavo.app.ValvaVoApp

/** Abre no navegador uma página do servidor (caminho relativo ao serverUrl, como o /download das atualizações). */
private fun openServerPage(navController: NavHostController, path: String) {
    val baseUrl = ValvaVoApp.instance.preferencesManager.serverUrl.trim().trimEnd('/')
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$baseUrl$path")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        navController.context.startActivity(intent)
    } catch (e: Exception) {
        // Sem navegador instalado: nada a abrir
    }
}

/** Termos de Uso, a partir do link da tela de login. */
internal class OpenTermsAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() = openServerPage(navController, "/terms")
}

/** Política de Privacidade, a partir do link da tela de login. */
internal class OpenPrivacyAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() = openServerPage(navController, "/privacy")
}
