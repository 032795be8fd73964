/*
 * Label for the second tab; it is bold only while the shared selected-tab index is 1, and normal
 * weight otherwise.
 */
package com.valvavo.app.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun FlashTabLabel(selectedTab: MutableIntState) {
    Text(
        "Flash",
        fontWeight = if (selectedTab.intValue == 1) FontWeight.Bold else FontWeight.Normal
    )
}
