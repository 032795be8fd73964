/*
 * Builds the exit animation for a departing navigation destination. It slides the content toward
 * the end edge while fading it out, using the same scope-to-transition shape as the enter
 * animations.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/** Exit transition sliding content toward the end while fading it out. */
internal object ExitToEnd : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * The fade takes 200 ms and the slide takes 240 ms. The content is therefore invisible for the
     * last 40 ms of its movement, and the `+` runs both parts in parallel.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.End,
            animationSpec = tween(durationMillis = 240)
        ) + fadeOut(animationSpec = tween(durationMillis = 200))
}
