/*
 * Animates the pager one page back over 380 ms; the tap handler calls this only when the current
 * page is above zero.
 */
package com.valvavo.app.ui.home

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(
        page = pagerState.currentPage - 1,
        animationSpec = tween(380, easing = FastOutSlowInEasing)
    )
}
