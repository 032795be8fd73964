/*
 * Emits three tabs bound to one shared index. Each tab is selected when the index equals its
 * position (0, 1 or 2), and clicking it writes that position. The labels read the same state, so
 * their weight updates too.
 */
package com.valvavo.app.ui.home

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun HomeScreenTabs(selectedTab: MutableIntState) {
    Tab(
        selected = selectedTab.intValue == 0,
        onClick = { selectedTab.intValue = 0 },
        text = { ChatsTabLabel(selectedTab) }
    )
    Tab(
        selected = selectedTab.intValue == 1,
        onClick = { selectedTab.intValue = 1 },
        text = { FlashTabLabel(selectedTab) }
    )
    Tab(
        selected = selectedTab.intValue == 2,
        onClick = { selectedTab.intValue = 2 },
        text = { CallsTabLabel(selectedTab) }
    )
}
