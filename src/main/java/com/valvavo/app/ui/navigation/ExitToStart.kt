/*
 * Builds the exit animation for a departing navigation destination. It slides the content toward
 * the start edge while fading it out, with the same timings as the other three transitions.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/** Exit transition for sliding content toward the start while fading it out. */
internal object ExitToStart : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * The slide runs for 240 ms and the fade-out for 200 ms. Because the `+` runs them in
     * parallel, the content fades away 40 ms before the slide ends.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Start,
            animationSpec = tween(durationMillis = 240)
        ) + fadeOut(animationSpec = tween(durationMillis = 200))
}
