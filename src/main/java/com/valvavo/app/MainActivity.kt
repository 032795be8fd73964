package com.valvavo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Conteúdo do botão de desbloqueio por biometria
internal val unlockButtonContent: @Composable RowScope.() -> Unit = {
    Text("Desbloquear com Biometria", color = Color.White)
}
