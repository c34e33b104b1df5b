/*
 * Draws a small tray icon as a Compose Painter. When a bitmap is given, it takes a centred crop of
 * the source, scales it to the full draw area and optionally tints it. Otherwise it strokes a
 * fallback bag outline with a handle and three rising bars, all sized as fractions of the current
 * size.
 */
package am.easysale.hub.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

internal class HubTrayIconPainter(
    private val image: ImageBitmap?,
    private val tint: Color?,
    private val sourceCropFraction: Float = 1f,
) : Painter() {
    /**
     * Reports 18 by 18 as the natural size, while both drawing paths scale to whatever size the
     * DrawScope has.
     */
    override val intrinsicSize: Size = Size(18f, 18f)

    override fun DrawScope.onDraw() {
        if (image != null) {
            // The crop is clamped to between half and all of each side, so a 64 px image with a
            // fraction of 0.75 uses 48 px from offset 8.
            val cropFraction = sourceCropFraction.coerceIn(0.5f, 1f)
            // The minimum of 1 keeps the source size positive for very small images.
            val sourceWidth = (image.width * cropFraction).roundToInt().coerceAtLeast(1)
            val sourceHeight = (image.height * cropFraction).roundToInt().coerceAtLeast(1)
            drawImage(
                image = image,
                srcOffset = IntOffset(
                    x = (image.width - sourceWidth) / 2,
                    y = (image.height - sourceHeight) / 2,
                ),
                srcSize = IntSize(sourceWidth, sourceHeight),
                dstOffset = IntOffset.Zero,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                colorFilter = tint?.let { ColorFilter.tint(it) },
                filterQuality = FilterQuality.High,
            )
            // Returning here keeps the fallback glyph from being drawn over the bitmap.
            return
        }

        // No bitmap: draw a simple bag-with-bars icon instead.
        val drawColor = tint ?: Color(0xFF4F83C2)
        // Sets the stroke to 9% of the shorter side, so an 18 by 18 icon gets a stroke of about
        // 1.6.
        val stroke = size.minDimension * 0.09f
        drawRoundRect(
            color = drawColor,
            topLeft = Offset(size.width * 0.15f, size.height * 0.34f),
            size = Size(size.width * 0.70f, size.height * 0.52f),
            cornerRadius = CornerRadius(size.minDimension * 0.08f),
            style = Stroke(width = stroke),
        )
        // Starting at 180 degrees and sweeping 180 gives the upper half of the oval, which forms
        // the handle above the bag body.
        drawArc(
            color = drawColor,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(size.width * 0.31f, size.height * 0.12f),
            size = Size(size.width * 0.38f, size.height * 0.42f),
            style = Stroke(width = stroke),
        )
        // Each pair gives a bar's left edge and height as fractions, and all bars end at 75% of
        // the height, so they grow from left to right.
        listOf(
            0.35f to 0.14f,
            0.49f to 0.23f,
            0.63f to 0.34f,
        ).forEach { (x, heightFactor) ->
            drawRoundRect(
                color = drawColor,
                topLeft = Offset(size.width * x, size.height * (0.75f - heightFactor)),
                size = Size(size.width * 0.08f, size.height * heightFactor),
                cornerRadius = CornerRadius(size.minDimension * 0.025f),
            )
        }
    }
}
