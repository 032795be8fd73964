/*
 * Label for the third tab; it is bold only while the shared selected-tab index is 2, and normal
 * weight otherwise.
 */
package com.valvavo.app.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun CallsTabLabel(selectedTab: MutableIntState) {
    Text(
        "Chamadas",
        fontWeight = if (selectedTab.intValue == 2) FontWeight.Bold else FontWeight.Normal
    )
}
