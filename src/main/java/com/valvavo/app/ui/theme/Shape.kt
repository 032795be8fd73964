package com.valvavo.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

// ═════════════════════════════════════════════════════════════════════════════════
// Material Design 3 — Shape (Shapes)
// ═════════════════════════════════════════════════════════════════════════════════

/** Material 3 Shape System */
val Shapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),   // 4dp
    small = RoundedCornerShape(8.dp),        // 8dp
    medium = RoundedCornerShape(12.dp),      // 12dp
    large = RoundedCornerShape(16.dp),       // 16dp
    extraLarge = RoundedCornerShape(28.dp)   // 28dp
)
