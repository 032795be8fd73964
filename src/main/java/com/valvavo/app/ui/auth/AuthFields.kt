/*
 * Compose pieces shared by the authentication screens: a top bar with back navigation, single-line
 * text and password fields, an error line and a submit button. The fields keep no text of their
 * own; they read and write a MutableState the caller owns, so the screen submits exactly the state
 * it passed in. onDone is wired only to the keyboard's Done action, so it fires only when
 * imeAction is Done. With the text field's default ImeAction.Next it never runs.
 */
package com.valvavo.app.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp

/** Barra superior das telas de autenticação, com voltar. */
@Composable
internal fun AuthTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The AutoMirrored icon flips direction in right-to-left layouts, and
                // accessibility services read the description.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
            }
        }
    )
}

/** Campo de texto de uma linha ligado a um MutableState. */
@Composable
internal fun AuthTextField(
    state: MutableState<String>,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {}
) {
    // Each keystroke writes straight into the caller's state, so clearing or prefilling that state
    // from outside also updates the field.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        modifier = modifier
    )
}

/** Campo de senha com o botão de mostrar/ocultar. */
@Composable
internal fun AuthPasswordField(
    state: MutableState<String>,
    label: String,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Done,
    onDone: () -> Unit = {}
) {
    // Visibility is local to this field: remember keeps it across recompositions, but it resets to
    // hidden when the field leaves the composition.
    val visible = remember { mutableStateOf(false) }
    // Masking is only visual: state.value always holds the typed characters, whether or not they
    // are shown as dots.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        trailingIcon = {
            IconButton(onClick = { visible.value = !visible.value }) {
                // The icon and its description name the action a tap will take, so while the text
                // is visible they offer to hide it.
                Icon(
                    if (visible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible.value) "Ocultar senha" else "Mostrar senha"
                )
            }
        },
        modifier = modifier
    )
}

/** Mensagem de erro do AuthUiState.Error, em vermelho do tema. */
@Composable
internal fun AuthErrorText(uiState: AuthUiState, modifier: Modifier = Modifier) {
    // Every other state renders nothing, so the line takes up space only while there is an error.
    if (uiState is AuthUiState.Error) {
        Text(uiState.message, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, modifier = modifier)
    }
}

/** Botão principal das telas de conta: mostra o progresso enquanto a requisição está em andamento. */
@Composable
internal fun AuthSubmitButton(label: String, isLoading: Boolean, onClick: () -> Unit) {
    // Disabled while loading, so a second tap cannot send the request again.
    Button(
        onClick = onClick,
        enabled = !isLoading,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp)
    ) {
        // The spinner replaces the label instead of sitting beside it, and the fixed height keeps
        // the button the same size.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
        } else {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
