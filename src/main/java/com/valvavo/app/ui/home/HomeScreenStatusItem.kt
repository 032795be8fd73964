/*
 * Wraps the status section of the home list in a full-width rounded card with a translucent
 * surface-variant background. It passes the coroutine scope, API service and both status states
 * unchanged to HomeScreenStatusSurfaceContent, which draws the card's contents.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto
import kotlinx.coroutines.CoroutineScope

/**
 * This is declared as an extension on LazyItemScope, so it can only be called from inside a lazy
 * list item.
 */
@Composable
internal fun LazyItemScope.HomeScreenStatusItem(
    scope: CoroutineScope,
    apiService: ApiService,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    ) {
        HomeScreenStatusSurfaceContent(scope, apiService, statusesList, activeStatusViewerList)
    }
}
