/*
 * Callback that stores each string it receives as the shared title state's value.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

internal class NewMusicStatusTitleSetter(private val newMusicStatusTitle: MutableState<String>) :
    Function1<String, Unit> {
  override operator fun invoke(it: String) {
    newMusicStatusTitle.value = it
  }
}
