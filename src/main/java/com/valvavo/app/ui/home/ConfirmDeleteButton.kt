/*
 * Draws the red confirm button of a delete-status dialog. A click hides the dialog through the
 * shared showDeleteConfirmDialog state, then passes the current status's id to onDeleteStatus;
 * calling the instance inside a composable emits the button.
 */
package com.valvavo.app.ui.home

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.ui.theme.DangerRed

class ConfirmDeleteButton(
    private val onDeleteStatus: Function1<String, Unit>,
    private val currentStatus: StatusDto,
    private val showDeleteConfirmDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(): Unit {
        // The flag is cleared before the callback, so the dialog is already hidden when
        // onDeleteStatus runs.
        Button(
            onClick = {
                showDeleteConfirmDialog.value = false
                onDeleteStatus.invoke(currentStatus.id)
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = DangerRed
            )
        ) {
            Text(
                text = "Excluir",
                color = Color.White,
                fontSize = 16.sp
            )
        }
    }
}
