/*
 * Draws decorative chat backgrounds with Compose: WALLPAPER_PATTERNS lists six presets whose first
 * argument is a "pattern:" key, and ChatWallpaperCanvas maps such a key to one of six composables
 * or falls back to a plain filled box. Each pattern composable applies the caller's modifier to a
 * full-size Box with a solid background. A Canvas fills that Box and draws a faint outline motif
 * repeated on a brick-offset grid, where odd rows start half a step to the right. Both loops run
 * past the right and bottom edges by a margin, so shapes cut by an edge still appear. Coordinates
 * are raw draw-scope pixels, and every draw pass rebuilds the grid from the current size with no
 * state kept between passes.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Each key here matches a branch in ChatWallpaperCanvas, so a new preset also needs a matching
 * branch, or it renders through the fallback box.
 */
val WALLPAPER_PATTERNS = listOf(
    WallpaperPreset("pattern:doodle", "Doodles Clássicos", "Desenhos", Color(0xFF0B141A), "Desenhos de café, notas musicais, smiles e balões"),
    WallpaperPreset("pattern:stars", "Constelações & Galáxia", "Desenhos", Color(0xFF0A0E1A), "Estrelas cósmicas, luas e órbitas celestes"),
    WallpaperPreset("pattern:matrix", "Circuitos Cyber Tech", "Desenhos", Color(0xFF051119), "Linhas de circuitos, processador e dados futuristas"),
    WallpaperPreset("pattern:geom", "Geométrico & Hexágonos", "Desenhos", Color(0xFF14121F), "Triângulos e malha isométrica moderna"),
    WallpaperPreset("pattern:nature", "Folhagens da Natureza", "Desenhos", Color(0xFF091A14), "Silhuetas de folhas botânicas e ramos"),
    WallpaperPreset("pattern:bubbles", "Bolhas Flutuantes", "Desenhos", Color(0xFF0F172A), "Balões de bate-papo e conversas dinâmicas")
)

/**
 * Takes a preset key and shows the matching pattern, passing the modifier through unchanged to the
 * chosen composable.
 */
@Composable
fun ChatWallpaperCanvas(
    patternKey: String,
    modifier: Modifier = Modifier
) {
    // Keys are compared as exact strings, so branch order does not matter, and any other key,
    // including one that differs only in case, reaches the fallback.
    when (patternKey) {
        "pattern:doodle" -> DoodleWallpaper(modifier)
        "pattern:stars" -> StarsWallpaper(modifier)
        "pattern:matrix" -> MatrixWallpaper(modifier)
        "pattern:nature" -> NatureWallpaper(modifier)
        "pattern:bubbles" -> BubblesWallpaper(modifier)
        "pattern:geom" -> GeometricWallpaper(modifier)
        else -> {
            // Unknown keys get only a solid fill, using the same color value as the doodle
            // background, with nothing drawn over it.
            Box(modifier.fillMaxSize().background(Color(0xFF0B141A)))
        }
    }
}

/**
 * Cycles through six small outline icons at 140-pixel spacing.
 */
@Composable
fun DoodleWallpaper(modifier: Modifier = Modifier) {
    // The caller's modifier sizes this Box; the Canvas takes a fresh Modifier and simply fills
    // whatever space the Box receives.
    Box(modifier.fillMaxSize().background(Color(0xFF0B141A))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // copy replaces the alpha rather than scaling it, so every doodle is white at 0.07
            // opacity.
            val color = Color.White.copy(alpha = 0.07f)
            val stroke = Stroke(width = 2.2f)

            val stepX = 140f
            val stepY = 140f
            
            var row = 0
            var y = 30f
            // Rows continue while y is below height plus 60. On a 300-pixel-tall canvas, rows sit
            // at y = 30, 170 and 310, and only the top few pixels of the last row reach the
            // canvas.
            while (y < size.height + 60f) {
                var col = 0
                // Odd rows start at 100 instead of 30, exactly half the 140 step, which produces
                // the staggered layout.
                var x = if (row % 2 == 0) 30f else 100f
                while (x < size.width + 60f) {
                    // Adding row*3 shifts each row's sequence by three shapes. Row 0 runs
                    // 0,1,2,3,4,5, row 1 starts at 3, and row 2 starts at 0 again, so the same
                    // column index never repeats a shape in consecutive rows.
                    val shapeType = (row * 3 + col) % 6
                    when (shapeType) {
                        0 -> {
                            // Cup of coffee
                            drawRoundRect(
                                color = color,
                                topLeft = Offset(x - 14f, y - 10f),
                                size = Size(28f, 22f),
                                cornerRadius = CornerRadius(4f, 4f),
                                style = stroke
                            )
                            // Draws the right half of a 10 by 16 ellipse: start -90 sweeping 180
                            // runs clockwise from top to bottom. Its left edge sits at x+12,
                            // beside the body's right side at x+14, forming the handle.
                            drawArc(
                                color = color,
                                startAngle = -90f,
                                sweepAngle = 180f,
                                useCenter = false,
                                topLeft = Offset(x + 12f, y - 8f),
                                size = Size(10f, 16f),
                                style = stroke
                            )
                        }
                        1 -> {
                            // Speech bubble
                            val path = Path().apply {
                                // The outline is a 32 by 20 box from y-12 to y+8, with its bottom
                                // edge broken between x-6 and x for the tail.
                                moveTo(x - 16f, y - 12f)
                                lineTo(x + 16f, y - 12f)
                                lineTo(x + 16f, y + 8f)
                                lineTo(x, y + 8f)
                                // The tail tip drops 8 pixels below the box to y+16 and returns
                                // straight up, so one tail edge is vertical.
                                lineTo(x - 6f, y + 16f) // Tail
                                lineTo(x - 6f, y + 8f)
                                lineTo(x - 16f, y + 8f)
                                close()
                            }
                            drawPath(path = path, color = color, style = stroke)
                        }
                        // The note heads below pass no style, so they are filled rather than
                        // outlined.
                        2 -> {
                            // Two notes
                            drawCircle(color, radius = 5f, center = Offset(x - 8f, y + 6f))
                            drawCircle(color, radius = 5f, center = Offset(x + 8f, y + 2f))
                            // Each stem rises from the right edge of its head: centre x-8 plus
                            // radius 5 gives x-3, and x+8 plus 5 gives x+13.
                            drawLine(color, Offset(x - 3f, y + 6f), Offset(x - 3f, y - 12f), strokeWidth = 2.2f)
                            drawLine(color, Offset(x + 13f, y + 2f), Offset(x + 13f, y - 16f), strokeWidth = 2.2f)
                            // The beam joins the two stem tops, sloping from y-12 up to y-16, and
                            // is drawn slightly thicker than the stems.
                            drawLine(color, Offset(x - 3f, y - 12f), Offset(x + 13f, y - 16f), strokeWidth = 2.6f)
                        }
                        3 -> {
                            // Heart
                            val path = Path().apply {
                                // Two mirrored cubic curves run from the bottom point at y+10 out
                                // to each side and meet at the top notch at y-8.
                                moveTo(x, y + 10f)
                                cubicTo(x - 18f, y - 2f, x - 12f, y - 16f, x, y - 8f)
                                cubicTo(x + 12f, y - 16f, x + 18f, y - 2f, x, y + 10f)
                            }
                            drawPath(path = path, color = color, style = stroke)
                        }
                        // The band is the upper half of a 30 by 28 ellipse: starting at 180
                        // degrees (left) and sweeping 180 clockwise passes through the top.
                        4 -> {
                            // Headphones
                            drawArc(
                                color = color,
                                startAngle = 180f,
                                sweepAngle = 180f,
                                useCenter = false,
                                topLeft = Offset(x - 15f, y - 16f),
                                size = Size(30f, 28f),
                                style = stroke
                            )
                            // Ear cups are 7 pixels wide, at x-18 to x-11 and x+11 to x+18, so
                            // each overlaps one end of the band at x-15 or x+15.
                            drawRoundRect(color, Offset(x - 18f, y - 2f), Size(7f, 14f), CornerRadius(3f, 3f), style = stroke)
                            drawRoundRect(color, Offset(x + 11f, y - 2f), Size(7f, 14f), CornerRadius(3f, 3f), style = stroke)
                        }
                        5 -> {
                            // Smiley face
                            drawCircle(color, radius = 15f, center = Offset(x, y), style = stroke)
                            drawCircle(color, radius = 1.8f, center = Offset(x - 5f, y - 4f))
                            drawCircle(color, radius = 1.8f, center = Offset(x + 5f, y - 4f))
                            // The mouth spans 20 to 160 degrees of an ellipse centred at (x, y+2),
                            // which is its lower part on the y-down canvas; the eyes above are
                            // filled dots.
                            drawArc(color, 20f, 140f, false, Offset(x - 8f, y - 4f), Size(16f, 12f), style = stroke)
                        }
                    }
                    // col only feeds the shape index; x advances on its own by the fixed step.
                    x += stepX
                    col++
                }
                y += stepY
                row++
            }
        }
    }
}

/**
 * Mixes four celestial shapes in two colors on a 110-pixel grid, with odd rows offset by 55
 * pixels, half a step.
 */
@Composable
fun StarsWallpaper(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFF090D18))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val starColor = Color(0xFF81D4FA).copy(alpha = 0.10f)
            val cyanColor = Color(0xFFE1BEE7).copy(alpha = 0.08f)
            val stroke = Stroke(width = 1.8f)

            val stepX = 110f
            val stepY = 110f
            
            var row = 0
            var y = 25f
            while (y < size.height + 50f) {
                var col = 0
                var x = if (row % 2 == 0) 25f else 80f
                while (x < size.width + 50f) {
                    // A row offset of 2 in a cycle of 4 means row 0 runs 0,1,2,3, row 1 runs
                    // 2,3,0,1, and row 2 repeats row 0.
                    val shapeType = (row * 2 + col) % 4
                    when (shapeType) {
                        0 -> {
                            // Star
                            val path = Path().apply {
                                // Each of the four quadratic curves uses the centre as its control
                                // point, so the sides bow inward and form a four-point sparkle
                                // with tips 14 pixels out.
                                moveTo(x, y - 14f)
                                quadraticBezierTo(x, y, x + 14f, y)
                                quadraticBezierTo(x, y, x, y + 14f)
                                quadraticBezierTo(x, y, x - 14f, y)
                                quadraticBezierTo(x, y, x, y - 14f)
                            }
                            drawPath(path = path, color = starColor, style = stroke)
                        }
                        1 -> {
                            // Crescent Moon
                            val path = Path().apply {
                                // Both curves join the tips at y-12 and y+12. The outer curve
                                // bulges further right (controls at x+12) than the inner one
                                // (x+6), leaving a crescent between them.
                                moveTo(x, y - 12f)
                                cubicTo(x + 12f, y - 6f, x + 12f, y + 6f, x, y + 12f)
                                cubicTo(x + 6f, y + 4f, x + 6f, y - 4f, x, y - 12f)
                            }
                            drawPath(path = path, color = cyanColor, style = stroke)
                        }
                        // Three filled dots, linked by lines from the first to the second and from
                        // the second to the third; the first and third dots are not joined.
                        2 -> {
                            // Star Constellation
                            drawCircle(starColor, radius = 3f, center = Offset(x - 8f, y - 8f))
                            drawCircle(starColor, radius = 2.5f, center = Offset(x + 10f, y - 4f))
                            drawCircle(starColor, radius = 3f, center = Offset(x + 4f, y + 10f))
                            drawLine(starColor, Offset(x - 8f, y - 8f), Offset(x + 10f, y - 4f), strokeWidth = 1f)
                            drawLine(starColor, Offset(x + 10f, y - 4f), Offset(x + 4f, y + 10f), strokeWidth = 1f)
                        }
                        // The ring is a flat 28 by 10 ellipse centred on the planet. Sweeping 220
                        // degrees from -20 draws its lower part and leaves the 140 degrees across
                        // the top undrawn.
                        3 -> {
                            // Orbital Planet
                            drawCircle(cyanColor, radius = 7f, center = Offset(x, y), style = stroke)
                            drawArc(starColor, -20f, 220f, false, Offset(x - 14f, y - 5f), Size(28f, 10f), style = stroke)
                        }
                    }
                    x += stepX
                    col++
                }
                y += stepY
                row++
            }
        }
    }
}

/**
 * Repeats one identical circuit motif in every cell on a 90-pixel grid, with no column index or
 * shape selection.
 */
@Composable
fun MatrixWallpaper(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFF040E14))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val green = Color(0xFF00E676).copy(alpha = 0.08f)
            val emeraldNode = Color(0xFF00E676).copy(alpha = 0.15f)
            val stroke = Stroke(width = 1.8f)

            val stepX = 90f
            val stepY = 90f
            
            var row = 0
            var y = 20f
            while (y < size.height + 40f) {
                // Odd rows shift by 45, half the 90 step; row is counted only to choose this
                // offset.
                var x = if (row % 2 == 0) 20f else 65f
                while (x < size.width + 40f) {
                    // Connecting lines
                    drawLine(green, Offset(x - 20f, y), Offset(x, y), strokeWidth = 1.8f)
                    // With the segment above, the trace comes in from 20 pixels left of the node,
                    // drops 25 pixels, and then runs 25 pixels right to the second node.
                    drawLine(green, Offset(x, y), Offset(x, y + 25f), strokeWidth = 1.8f)
                    drawLine(green, Offset(x, y + 25f), Offset(x + 25f, y + 25f), strokeWidth = 1.8f)
                    
                    // Nodes use the same green at 0.15 alpha instead of 0.08, so they stand out
                    // against the traces. The square that follows sits at x+30 to x+46, right of
                    // the trace's end at x+25.
                    drawCircle(emeraldNode, radius = 3.5f, center = Offset(x, y))
                    drawCircle(emeraldNode, radius = 2.5f, center = Offset(x + 25f, y + 25f))
                    
                    // Micro square
                    drawRoundRect(green, Offset(x + 30f, y - 10f), Size(16f, 16f), CornerRadius(2f, 2f), style = stroke)
                    
                    x += stepX
                }
                y += stepY
                row++
            }
        }
    }
}

/**
 * Draws one leaf with a midrib and a cluster of three bead rings in each cell of a 120-pixel grid.
 */
@Composable
fun NatureWallpaper(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFF071710))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val green = Color(0xFFA5D6A7).copy(alpha = 0.09f)
            val stroke = Stroke(width = 1.8f)

            val stepX = 120f
            val stepY = 120f
            
            var row = 0
            var y = 30f
            while (y < size.height + 60f) {
                var x = if (row % 2 == 0) 30f else 90f
                while (x < size.width + 60f) {
                    // Leaf shape
                    val path = Path().apply {
                        // The leaf runs between opposite tips at lower-left (x-15, y+15) and
                        // upper-right (x+15, y-15). Each quadratic bows to one side of that
                        // diagonal, returning the outline to its start.
                        moveTo(x - 15f, y + 15f)
                        quadraticBezierTo(x - 18f, y - 8f, x + 15f, y - 15f)
                        quadraticBezierTo(x + 18f, y + 8f, x - 15f, y + 15f)
                    }
                    drawPath(path = path, color = green, style = stroke)
                    // The midrib is the straight diagonal between the same two tips.
                    drawLine(green, Offset(x - 15f, y + 15f), Offset(x + 15f, y - 15f), strokeWidth = 1.4f)
                    
                    // Beads
                    drawCircle(green, radius = 3.5f, center = Offset(x + 25f, y + 18f), style = stroke)
                    // Together with the ring above, this forms three 3.5-pixel rings centred
                    // within a few pixels of each other, below and to the right of the leaf.
                    drawCircle(green, radius = 3.5f, center = Offset(x + 32f, y + 18f), style = stroke)
                    drawCircle(green, radius = 3.5f, center = Offset(x + 28f, y + 13f), style = stroke)
                    
                    x += stepX
                }
                y += stepY
                row++
            }
        }
    }
}

/**
 * Draws a ring with a filled highlight and a smaller trailing ring in each cell of a 100-pixel
 * grid.
 */
@Composable
fun BubblesWallpaper(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFF0F172A))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val bubbles = Color(0xFF60A5FA).copy(alpha = 0.09f)
            val stroke = Stroke(width = 1.8f)

            val stepX = 100f
            val stepY = 100f
            
            var row = 0
            var y = 25f
            while (y < size.height + 50f) {
                var x = if (row % 2 == 0) 25f else 75f
                while (x < size.width + 50f) {
                    // Bubble
                    drawCircle(bubbles, radius = 14f, center = Offset(x, y), style = stroke)
                    // copy sets alpha to 0.15, above the ring's 0.09, so this filled spot up and
                    // left of centre reads as a brighter highlight.
                    drawCircle(bubbles.copy(alpha = 0.15f), radius = 3.5f, center = Offset(x - 5f, y - 5f))
                    
                    // Trailing small bubble
                    drawCircle(bubbles, radius = 6f, center = Offset(x + 18f, y + 14f), style = stroke)
                    
                    x += stepX
                }
                y += stepY
                row++
            }
        }
    }
}

/**
 * Draws a hexagon outline with a fainter triangle inside it in each cell of a 100-pixel grid.
 */
@Composable
fun GeometricWallpaper(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFF100E1C))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val indigo = Color(0xFFB388FF).copy(alpha = 0.09f)
            val stroke = Stroke(width = 1.6f)

            val stepX = 100f
            val stepY = 100f
            
            var row = 0
            var y = 30f
            while (y < size.height + 60f) {
                var x = if (row % 2 == 0) 30f else 80f
                while (x < size.width + 60f) {
                    // Hexagon 
                    val radius = 16f
                    // The hexagon path is built fresh for each cell because its vertices depend on
                    // that cell's x and y.
                    val hexPath = Path()
                    for (i in 0..5) {
                        // Angles step by 60 degrees from -30, giving -30, 30, 90, 150, 210 and
                        // 270. With y pointing down, 90 gives the bottom point (x, y+16) and 270
                        // the top point (x, y-16), so the hexagon stands on a vertex.
                        val angle = Math.toRadians((i * 60 - 30).toDouble())
                        val px = x + (radius * Math.cos(angle)).toFloat()
                        val py = y + (radius * Math.sin(angle)).toFloat()
                        // The first vertex starts the path and the other five are joined with
                        // lines; close() then adds the sixth edge back to the start.
                        if (i == 0) hexPath.moveTo(px, py) else hexPath.lineTo(px, py)
                    }
                    hexPath.close()
                    drawPath(path = hexPath, color = indigo, style = stroke)
                    
                    // Small triangle
                    val tri = Path().apply {
                        // A downward-pointing triangle with its tip at y+10 and its top edge at
                        // y-6. Its farthest corner is about 10.8 pixels from the centre, so it
                        // stays inside the hexagon's 13.9-pixel inner radius.
                        moveTo(x, y + 10f)
                        lineTo(x - 9f, y - 6f)
                        lineTo(x + 9f, y - 6f)
                        close()
                    }
                    // copy sets alpha to 0.05 rather than scaling 0.09, so the triangle is drawn
                    // fainter than the hexagon.
                    drawPath(path = tri, color = indigo.copy(alpha = 0.05f), style = stroke)
                    
                    x += stepX
                }
                y += stepY
                row++
            }
        }
    }
}
