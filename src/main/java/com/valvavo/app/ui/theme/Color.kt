package com.valvavo.app.ui.theme

import androidx.compose.ui.graphics.Color

// ═════════════════════════════════════════════════════════════════════════════════
// Material Design 3 — Color Roles (Purple Palette)
// ═════════════════════════════════════════════════════════════════════════════════

// ── Light Theme Colors ───────────────────────────────────────────────────────────

/** Primary — Main accent color for FABs, CTAs, active states */
val M3PurplePrimary = Color(0xFF6750A4)

/** On Primary — Text/icons on primary-colored surfaces */
val M3PurpleOnPrimary = Color(0xFFFFFFFF)

/** Primary Container — Expressive surface, selected chips/nav indicators */
val M3PurplePrimaryContainer = Color(0xFFEADDFF)

/** On Primary Container — Text/icons on Primary Container */
val M3PurpleOnPrimaryContainer = Color(0xFF21005D)

/** Secondary — Supporting accent for utility actions */
val M3PurpleSecondary = Color(0xFF625B71)

/** On Secondary — Text/icons on secondary-colored surfaces */
val M3PurpleOnSecondary = Color(0xFFFFFFFF)

/** Secondary Container — Expressive secondary surface */
val M3PurpleSecondaryContainer = Color(0xFFE8DEF8)

/** On Secondary Container — Text/icons on Secondary Container */
val M3PurpleOnSecondaryContainer = Color(0xFF1D192B)

/** Tertiary — Accent details and contrasting emphasis */
val M3PurpleTertiary = Color(0xFF7D5260)

/** On Tertiary — Text/icons on tertiary-colored surfaces */
val M3PurpleOnTertiary = Color(0xFFFFFFFF)

/** Tertiary Container — Contrasting expressive container */
val M3PurpleTertiaryContainer = Color(0xFFFFD8E4)

/** On Tertiary Container — Text/icons on Tertiary Container */
val M3PurpleOnTertiaryContainer = Color(0xFF31111D)

/** Error — Safety-critical states */
val M3PurpleError = Color(0xFFB3261E)

/** On Error — Text/icons on error-colored surfaces */
val M3PurpleOnError = Color(0xFFFFFFFF)

/** Error Container — Strongly legible failure state container */
val M3PurpleErrorContainer = Color(0xFFF9DEDC)

/** On Error Container — Text/icons on Error Container */
val M3PurpleOnErrorContainer = Color(0xFF410E0B)

/** Background — Root canvas for light mode */
val M3PurpleBackground = Color(0xFFFEF7FF)

/** On Background — Text/icons on root background */
val M3PurpleOnBackground = Color(0xFF1D1B20)

/** Surface — Base large-area surface for light mode */
val M3PurpleSurface = Color(0xFFFEF7FF)

/** On Surface — High-emphasis text/icons on surfaces */
val M3PurpleOnSurface = Color(0xFF1D1B20)

/** Surface Variant — Secondary surfaces, framing panels, supporting chrome */
val M3PurpleSurfaceVariant = Color(0xFFE7E0EC)

/** On Surface Variant — Medium-emphasis text/icons on variant surfaces */
val M3PurpleOnSurfaceVariant = Color(0xFF49454F)

/** Outline — Boundary lines, dividers */
val M3PurpleOutline = Color(0xFF79747E)

/** Outline Variant — Decorative / subdued boundaries */
val M3PurpleOutlineVariant = Color(0xFFCAC4D0)

/** Surface Container Lowest — Deepest structural surface */
val M3PurpleSurfaceContainerLowest = Color(0xFFFFFFFF)

/** Surface Container Low — Slightly tonal structural surface */
val M3PurpleSurfaceContainerLow = Color(0xFFF7F2FA)

/** Surface Container — Grouped background behind functional blocks */
val M3PurpleSurfaceContainer = Color(0xFFF3EDF7)

/** Surface Container High — Elevated grouped surfaces */
val M3PurpleSurfaceContainerHigh = Color(0xFFECE6F0)

/** Surface Container Highest — Most pronounced neutral tonal surface */
val M3PurpleSurfaceContainerHighest = Color(0xFFE6E0E9)

// ── Dark Theme Colors ────────────────────────────────────────────────────────────

/** Primary (Dark) — Main accent in dark environments */
val M3PurplePrimaryDark = Color(0xFFD0BCFF)

/** On Primary (Dark) — Text/icons on primary in dark mode */
val M3PurpleOnPrimaryDark = Color(0xFF381E72)

/** Primary Container (Dark) — Selected/active containers in dark mode */
val M3PurplePrimaryContainerDark = Color(0xFF4F378B)

/** On Primary Container (Dark) */
val M3PurpleOnPrimaryContainerDark = Color(0xFFEADDFF)

/** Secondary (Dark) */
val M3PurpleSecondaryDark = Color(0xFFCCC2DC)

/** On Secondary (Dark) */
val M3PurpleOnSecondaryDark = Color(0xFF332D41)

/** Secondary Container (Dark) */
val M3PurpleSecondaryContainerDark = Color(0xFF4A4458)

/** On Secondary Container (Dark) */
val M3PurpleOnSecondaryContainerDark = Color(0xFFE8DEF8)

/** Tertiary (Dark) */
val M3PurpleTertiaryDark = Color(0xFFEFB8C8)

/** On Tertiary (Dark) */
val M3PurpleOnTertiaryDark = Color(0xFF492532)

/** Tertiary Container (Dark) */
val M3PurpleTertiaryContainerDark = Color(0xFF633B48)

/** On Tertiary Container (Dark) */
val M3PurpleOnTertiaryContainerDark = Color(0xFFFFD8E4)

/** Error (Dark) */
val M3PurpleErrorDark = Color(0xFFF2B8B5)

/** On Error (Dark) */
val M3PurpleOnErrorDark = Color(0xFF601410)

/** Error Container (Dark) */
val M3PurpleErrorContainerDark = Color(0xFF8C1D18)

/** On Error Container (Dark) */
val M3PurpleOnErrorContainerDark = Color(0xFFF9DEDC)

/** Background (Dark) */
val M3PurpleBackgroundDark = Color(0xFF141218)

/** On Background (Dark) */
val M3PurpleOnBackgroundDark = Color(0xFFE6E0E9)

/** Surface (Dark) */
val M3PurpleSurfaceDark = Color(0xFF141218)

/** On Surface (Dark) */
val M3PurpleOnSurfaceDark = Color(0xFFE6E0E9)

/** Surface Variant (Dark) */
val M3PurpleSurfaceVariantDark = Color(0xFF49454F)

/** On Surface Variant (Dark) */
val M3PurpleOnSurfaceVariantDark = Color(0xFFCAC4D0)

/** Outline (Dark) */
val M3PurpleOutlineDark = Color(0xFF938F99)

/** Outline Variant (Dark) */
val M3PurpleOutlineVariantDark = Color(0xFF49454F)

/** Surface Container Lowest (Dark) */
val M3PurpleSurfaceContainerLowestDark = Color(0xFF0F0D13)

/** Surface Container Low (Dark) */
val M3PurpleSurfaceContainerLowDark = Color(0xFF1D1B20)

/** Surface Container (Dark) */
val M3PurpleSurfaceContainerDark = Color(0xFF211F26)

/** Surface Container High (Dark) */
val M3PurpleSurfaceContainerHighDark = Color(0xFF2B2930)

/** Surface Container Highest (Dark) */
val M3PurpleSurfaceContainerHighestDark = Color(0xFF36343B)

// ═════════════════════════════════════════════════════════════════════════════════
// Palette Colors
// ═════════════════════════════════════════════════════════════════════════════════

val BluePrimary = Color(0xFF0066FF)
/**
 * Each palette group holds four shades: Primary, then Dark (deeper), Light (paler) and Accent
 * (palest or most vivid). Keep that order and count when adding a palette, so every family offers
 * the same four roles to pick from.
 */
val BlueDark = Color(0xFF004CBD)
val BlueLight = Color(0xFF388BFD)
/**
 * Accent shades are brighter than Primary, so they may not give legible contrast on white
 * surfaces; check contrast before using them behind text.
 */
val BlueAccent = Color(0xFF00D2FF)

/**
 * EmeraldPrimary shares its value with OnlineGreen, so changing one does not change the other;
 * edit both if the online indicator should track this palette.
 */
val EmeraldPrimary = Color(0xFF10B981)
val EmeraldDark = Color(0xFF059669)
val EmeraldLight = Color(0xFF34D399)
val EmeraldAccent = Color(0xFF6EE7B7)

/**
 * This is a separate purple family from the M3Purple roles above and does not share any of their
 * values, so changing one set never affects the other.
 */
val PurplePrimary = Color(0xFF8B5CF6)
val PurpleDark = Color(0xFF6D28D9)
val PurpleLight = Color(0xFFA78BFA)
val PurpleAccent = Color(0xFFC4B5FD)

val AmberPrimary = Color(0xFFF59E0B)
val AmberDark = Color(0xFFD97706)
val AmberLight = Color(0xFFFBBF24)
val AmberAccent = Color(0xFFFDE68A)

val RubyPrimary = Color(0xFFEC4899)
val RubyDark = Color(0xFFBE185D)
val RubyLight = Color(0xFFF472B6)
val RubyAccent = Color(0xFFFBCFE8)

/**
 * Despite the group name, these shades are cyan, not dark; the dark backgrounds are the
 * DarkBackground and OLED values below.
 */
val MidnightPrimary = Color(0xFF06B6D4)
val MidnightDark = Color(0xFF0891B2)
val MidnightLight = Color(0xFF22D3EE)
val MidnightAccent = Color(0xFF67E8F9)

/**
 * Three background tiers follow: Dark, OLED and Light, each with a Background, Surface and
 * SurfaceVariant. Keep all three in step so a screen can switch tiers without missing a role.
 */
val DarkBackground = Color(0xFF0B132B)
val DarkSurface = Color(0xFF1C2541)
val DarkSurfaceVariant = Color(0xFF263252)
/**
 * OLEDBackground is darker than DarkBackground, and each OLED tier is darker than its Dark
 * counterpart, so the two stay distinguishable.
 */
val OLEDBackground = Color(0xFF050811)
val OLEDSurface = Color(0xFF0F172A)
val OLEDSurfaceVariant = Color(0xFF1E293B)
/**
 * LightSurface is pure white while LightBackground is slightly tinted, so cards stand out from the
 * page without a border.
 */
val LightBackground = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF1F5F9)
/** Surface Variant sem tema (divisores das listas), a do esquema M3 padrão. */
val SurfaceVariant = M3PurpleSurfaceVariant
/**
 * OnlineGreen and SuccessGreen are different greens; keep them apart if presence and success
 * states must read differently.
 */
val OnlineGreen = Color(0xFF10B981)
val OfflineGray = Color(0xFF94A3B8)
/**
 * DangerRed is a separate value from M3PurpleError, so it is not updated by changes to the
 * Material error roles.
 */
val DangerRed = Color(0xFFEF4444)
val SuccessGreen = Color(0xFF22C55E)
