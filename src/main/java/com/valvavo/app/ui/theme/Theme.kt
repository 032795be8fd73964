/*
 * Picks a Material 3 color scheme from a palette name and a dark-mode flag, tints the system bars
 * to match it, and wraps content in MaterialTheme. ValvaVoTheme routes the palette string three
 * ways: the "dynamic" names take wallpaper colors on Android 12 and up, the default names take the
 * two fixed purple schemes declared here, and any other name goes through getPaletteColors into
 * buildM3ColorScheme. The midnight palette in dark mode switches the built scheme to OLED
 * backgrounds. Shapes and Typography are passed to MaterialTheme unchanged.
 */
package com.valvavo.app.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Light M3 color scheme with purple accent
private val M3LightColorScheme = lightColorScheme(
    primary = M3PurplePrimary,
    onPrimary = M3PurpleOnPrimary,
    primaryContainer = M3PurplePrimaryContainer,
    onPrimaryContainer = M3PurpleOnPrimaryContainer,
    inversePrimary = M3PurplePrimaryDark,
    secondary = M3PurpleSecondary,
    onSecondary = M3PurpleOnSecondary,
    secondaryContainer = M3PurpleSecondaryContainer,
    onSecondaryContainer = M3PurpleOnSecondaryContainer,
    tertiary = M3PurpleTertiary,
    onTertiary = M3PurpleOnTertiary,
    tertiaryContainer = M3PurpleTertiaryContainer,
    onTertiaryContainer = M3PurpleOnTertiaryContainer,
    background = M3PurpleBackground,
    onBackground = M3PurpleOnBackground,
    surface = M3PurpleSurface,
    onSurface = M3PurpleOnSurface,
    surfaceVariant = M3PurpleSurfaceVariant,
    onSurfaceVariant = M3PurpleOnSurfaceVariant,
    inverseSurface = Color(0xFF313033),
    inverseOnSurface = Color(0xFFF4EFF4),
    error = M3PurpleError,
    onError = M3PurpleOnError,
    errorContainer = M3PurpleErrorContainer,
    onErrorContainer = M3PurpleOnErrorContainer,
    outline = M3PurpleOutline,
    outlineVariant = M3PurpleOutlineVariant,
    scrim = Color.Black,
    surfaceContainer = M3PurpleSurfaceContainer,
    surfaceContainerHigh = M3PurpleSurfaceContainerHigh,
    surfaceContainerHighest = M3PurpleSurfaceContainerHighest,
    surfaceContainerLow = M3PurpleSurfaceContainerLow,
    surfaceContainerLowest = M3PurpleSurfaceContainerLowest
)

// Dark M3 color scheme using purple accent
private val M3DarkColorScheme = darkColorScheme(
    primary = M3PurplePrimaryDark,
    onPrimary = M3PurpleOnPrimaryDark,
    primaryContainer = M3PurplePrimaryContainerDark,
    onPrimaryContainer = M3PurpleOnPrimaryContainerDark,
    inversePrimary = M3PurplePrimary,
    secondary = M3PurpleSecondaryDark,
    onSecondary = M3PurpleOnSecondaryDark,
    secondaryContainer = M3PurpleSecondaryContainerDark,
    onSecondaryContainer = M3PurpleOnSecondaryContainerDark,
    tertiary = M3PurpleTertiaryDark,
    onTertiary = M3PurpleOnTertiaryDark,
    tertiaryContainer = M3PurpleTertiaryContainerDark,
    onTertiaryContainer = M3PurpleOnTertiaryContainerDark,
    background = M3PurpleBackgroundDark,
    onBackground = M3PurpleOnBackgroundDark,
    surface = M3PurpleSurfaceDark,
    onSurface = M3PurpleOnSurfaceDark,
    surfaceVariant = M3PurpleSurfaceVariantDark,
    onSurfaceVariant = M3PurpleOnSurfaceVariantDark,
    inverseSurface = Color(0xFFE6E0E9),
    inverseOnSurface = Color(0xFF313033),
    error = M3PurpleErrorDark,
    onError = M3PurpleOnErrorDark,
    errorContainer = M3PurpleErrorContainerDark,
    onErrorContainer = M3PurpleOnErrorContainerDark,
    outline = M3PurpleOutlineDark,
    outlineVariant = M3PurpleOutlineVariantDark,
    scrim = Color.Black,
    surfaceContainer = M3PurpleSurfaceContainerDark,
    surfaceContainerHigh = M3PurpleSurfaceContainerHighDark,
    surfaceContainerHighest = M3PurpleSurfaceContainerHighestDark,
    surfaceContainerLow = M3PurpleSurfaceContainerLowDark,
    surfaceContainerLowest = M3PurpleSurfaceContainerLowestDark
)

/**
 * Builds a full scheme from three seed colors: a primary, a darker primary and an accent. In dark
 * mode the seeds get white text and sit on fixed dark neutrals. In light mode the containers are
 * translucent copies of the seeds over fixed slate neutrals; for example, primaryContainer is
 * primary at alpha 0.15.
 */
fun buildM3ColorScheme(
    primary: Color,
    primaryDark: Color,
    accent: Color,
    darkTheme: Boolean,
    isOLED: Boolean = false
): ColorScheme {
    return if (darkTheme) {
        // With isOLED, the three OLED constants replace the regular dark background, surface and
        // surface variant, and surfaceContainerLowest below becomes pure black as well.
        val bg = if (isOLED) OLEDBackground else DarkBackground
        val surface = if (isOLED) OLEDSurface else DarkSurface
        val surfaceVar = if (isOLED) OLEDSurfaceVariant else DarkSurfaceVariant
        // Container roles reuse the chosen surfaces: surfaceContainer equals surface, High equals
        // surfaceVar, Highest is surfaceVar at 90% alpha, and Low equals the background.
        // secondaryContainer is the accent at 25% alpha, so its final look depends on whatever is
        // drawn beneath it.
        darkColorScheme(
            primary = primary,
            onPrimary = Color.White,
            primaryContainer = primaryDark,
            onPrimaryContainer = Color.White,
            secondary = accent,
            onSecondary = Color.Black,
            secondaryContainer = accent.copy(alpha = 0.25f),
            onSecondaryContainer = Color.White,
            tertiary = accent,
            onTertiary = Color.Black,
            background = bg,
            onBackground = Color.White,
            surface = surface,
            onSurface = Color.White,
            surfaceVariant = surfaceVar,
            onSurfaceVariant = Color(0xFFCBD5E1),
            error = DangerRed,
            onError = Color.White,
            outline = Color(0xFF64748B),
            outlineVariant = Color(0xFF334155),
            surfaceContainer = surface,
            surfaceContainerHigh = surfaceVar,
            surfaceContainerHighest = surfaceVar.copy(alpha = 0.9f),
            surfaceContainerLow = bg,
            surfaceContainerLowest = if (isOLED) Color.Black else Color(0xFF070C1B)
        )
    } else {
        // The light branch ignores isOLED. Here tertiary is primaryDark, while the dark branch
        // uses the accent. The on-container colors also use primaryDark, so text on tinted
        // containers keeps the palette's hue.
        lightColorScheme(
            primary = primary,
            onPrimary = Color.White,
            primaryContainer = primary.copy(alpha = 0.15f),
            onPrimaryContainer = primaryDark,
            secondary = accent,
            onSecondary = Color.White,
            secondaryContainer = accent.copy(alpha = 0.15f),
            onSecondaryContainer = primaryDark,
            tertiary = primaryDark,
            onTertiary = Color.White,
            background = LightBackground,
            onBackground = Color(0xFF0F172A),
            surface = LightSurface,
            onSurface = Color(0xFF0F172A),
            surfaceVariant = LightSurfaceVariant,
            onSurfaceVariant = Color(0xFF475569),
            error = DangerRed,
            onError = Color.White,
            outline = Color(0xFF94A3B8),
            outlineVariant = Color(0xFFE2E8F0),
            surfaceContainer = Color(0xFFF1F5F9),
            surfaceContainerHigh = Color(0xFFE2E8F0),
            surfaceContainerHighest = Color(0xFFCBD5E1),
            surfaceContainerLow = Color(0xFFF8FAFC),
            surfaceContainerLowest = Color.White
        )
    }
}

/**
 * Returns (primary, dark, accent) for a palette name. Matching is exact and case-sensitive, so
 * "Ruby" gets the purple fallback and not the ruby colors. A "dynamic" name that reaches this
 * function on older Android also gets the fallback.
 */
fun getPaletteColors(palette: String): Triple<Color, Color, Color> = when (palette) {
    "emerald" -> Triple(EmeraldPrimary, EmeraldDark, EmeraldAccent)
    "purple" -> Triple(PurplePrimary, PurpleDark, PurpleAccent)
    "ruby" -> Triple(RubyPrimary, RubyDark, RubyAccent)
    "amber" -> Triple(AmberPrimary, AmberDark, AmberAccent)
    "midnight" -> Triple(MidnightPrimary, MidnightDark, MidnightAccent)
    else -> Triple(
        M3PurplePrimary,
        M3PurplePrimaryContainerDark,
        M3PurpleTertiary,
    )
}

/**
 * Only the palette string chooses the scheme, because dynamicColor is never read.
 */
@Composable
fun ValvaVoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    palette: String = "m3_kit",
    @Suppress("UNUSED_PARAMETER") dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // OLED needs both conditions. Midnight in light mode goes through the ordinary light branch of
    // buildM3ColorScheme.
    val isOLED = palette == "midnight" && darkTheme

    // The branches are checked in order. For example, "material_you" on API 30 fails the version
    // check, does not match the default names, and lands in the else branch. It then gets the
    // fallback purple triple built by buildM3ColorScheme, not the fixed M3 schemes.
    val colorScheme = when {
        // Dynamic Material You (Android 12+)
        (palette == "dynamic" || palette == "material_you") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)

        // M3 Kit default palette
        palette == "m3_kit" || palette == "m3" || palette == "material3" || palette == "default" ->
            if (darkTheme) M3DarkColorScheme else M3LightColorScheme

        // Custom palette
        else -> {
            val (primary, primaryDark, accent) = getPaletteColors(palette)
            buildM3ColorScheme(primary, primaryDark, accent, darkTheme, isOLED)
        }
    }

    val view = LocalView.current
    // Window changes are skipped in edit mode, such as Compose previews, where there is no real
    // Activity window to change.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colors follow the scheme
        // whenever darkTheme or palette changes.
        SideEffect {
            // This requires the view's context to be the Activity itself, because the cast does
            // not unwrap context wrappers.
            val window = (view.context as Activity).window
            // Both bars use the scheme's surface color so they blend with the app's surfaces.
            window.statusBarColor = colorScheme.surface.toArgb()
            window.navigationBarColor = colorScheme.surface.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // A "light" bar appearance draws dark icons, so it is enabled only in the light
                // theme, where the surface behind the icons is light.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes,
        typography = Typography,
        content = content
    )
}
