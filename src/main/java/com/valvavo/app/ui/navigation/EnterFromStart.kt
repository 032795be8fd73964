/*
 * Builds the enter animation for a navigation destination. It pairs a slide toward the start edge
 * with a fade-in, and its shape matches the scope-to-transition lambdas that navigation takes.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/** Enter transition for sliding in toward the start while fading content in. */
internal object EnterFromStart : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * The `+` runs both parts together. The content is fully visible after 200 ms and keeps
     * sliding until 240 ms.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        scope.slideIntoContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Start,
            animationSpec = tween(durationMillis = 240)
        ) + fadeIn(animationSpec = tween(durationMillis = 200))
}
