/*
 * Animates the pager one page forward over 380 ms with fast-out-slow-in easing; the tap handler
 * first checks that a next page exists.
 */
package com.valvavo.app.ui.home

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(
        page = pagerState.currentPage + 1,
        animationSpec = tween(380, easing = FastOutSlowInEasing)
    )
}
