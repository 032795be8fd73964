package com.valvavo.app.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

/**
 * Bold only while tab index 0 is selected; the index must match the Conversas tab in HomeScreenTabs.
 */
@Composable
internal fun ChatsTabLabel(selectedTab: MutableIntState) {
    Text(
        "Conversas",
        fontWeight = if (selectedTab.intValue == 0) FontWeight.Bold else FontWeight.Normal
    )
}
