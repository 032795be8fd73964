/*
 * Draws a rule-of-thirds guide: two vertical and two horizontal lines at one and two thirds of the
 * draw area, for example at x = 100 and 200 for a 300 px width.
 */
package com.valvavo.app.ui.common

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/** Linhas de terços sobre a área de recorte. */
internal object RuleOfThirdsGrid : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // The 1 dp stroke is converted with the scope's density, and white at 35% alpha keeps the
        // photo visible under the lines.
        val strokePx = canvas.run { 1.dp.toPx() }
        val accent = Color.White.copy(alpha = 0.35f)
        val w = canvas.size.width
        val h = canvas.size.height

        canvas.drawLine(accent, Offset(w / 3f, 0f), Offset(w / 3f, h), strokePx)
        canvas.drawLine(accent, Offset(w * 2f / 3f, 0f), Offset(w * 2f / 3f, h), strokePx)
        canvas.drawLine(accent, Offset(0f, h / 3f), Offset(w, h / 3f), strokePx)
        canvas.drawLine(accent, Offset(0f, h * 2f / 3f), Offset(w, h * 2f / 3f), strokePx)
    }
}
