/*
 * Builds the enter animation for a navigation destination. It pairs a slide toward the end edge
 * with a fade-in, and its shape matches the scope-to-transition lambdas that navigation takes.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/** Enter transition sliding in toward the end while fading content in. */
internal object EnterFromEnd : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * The slide runs for 240 ms and the fade for 200 ms, so the content is fully opaque 40 ms
     * before it stops moving. The `+` plays both at once.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        scope.slideIntoContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.End,
            animationSpec = tween(durationMillis = 240)
        ) + fadeIn(animationSpec = tween(durationMillis = 200))
}
