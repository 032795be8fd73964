/*
 * Each screen state is one subclass. Idle and Loading carry nothing and Error carries a message,
 * while each success case carries what the next step needs, such as the recovery key from
 * registration.
 */
package com.valvavo.app.ui.auth

import com.valvavo.app.data.local.entity.UserEntity

/**
 * Estados da tela de autenticação publicados pelo AuthViewModel.
 */
sealed class AuthUiState {
    object Idle : AuthUiState()
    object Loading : AuthUiState()
    data class Error(val message: String) : AuthUiState()
    data class LoginSuccess(val user: UserEntity) : AuthUiState()
    data class RegisterSuccess(val user: UserEntity, val recoveryKey: String) : AuthUiState()
    data class RecoverySuccess(val message: String) : AuthUiState()
    data class VirtualNumberCodeSent(val virtualNumber: String, val simulatedCode: String) : AuthUiState()
}
