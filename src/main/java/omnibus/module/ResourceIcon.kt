/*
 * Draws a drawable resource so that it keeps the drawable's own width-to-height ratio, with an
 * optional color tint. When the painter reports a usable intrinsic size, a custom Layout measure
 * policy works out the largest box of that ratio that the incoming constraints allow. It then
 * measures the Image at exactly that size. Otherwise the image simply fills a Box and relies on
 * ContentScale.Fit.
 */
package omnibus.module

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Constraints
import skip.lib.Double
import skip.lib.sref
import skip.ui.Color
import skip.ui.ContentMode

/**
 Draws a drawable resource at its intrinsic aspect ratio, optionally tinted with the given color.
 */
@Composable
private fun resourceIconFittedImage(modifier: Modifier, resId: Int, color: Color?) {
    val painter = painterResource(resId)
    // The intrinsic size can be Size.Unspecified or hold NaN or zero sides, for example for some
    // vector or color drawables. These cases are checked below.
    val intrinsicSize = painter.intrinsicSize.sref()
    val width = intrinsicSize.width.sref()
    val height = intrinsicSize.height.sref()
    // Without a usable intrinsic size the image fills the available space
    if (intrinsicSize == Size.Unspecified || width.isNaN() || width <= 0.0f || height.isNaN() || height <= 0.0f) {
        Box(modifier = modifier) {
            if (color != null) {
                Image(painter = painter, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(color.colorImpl()))
            } else {
                Image(painter = painter, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        return
    }

    // For example, a 48 by 24 drawable gives an aspect ratio of 2.0.
    val aspectRatio = Double(width / height)
    val contentMode = ContentMode.fit
    // The policy is remembered per aspect ratio, so it is rebuilt only when the drawable's ratio
    // changes.
    val measurePolicy = remember(aspectRatio) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // Largest size with the image's aspect ratio that the constraints allow
                val fittedWidth: Double
                val fittedHeight: Double
                if (constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
                    val maxWidth = constraints.maxWidth.toDouble()
                    val maxHeight = constraints.maxHeight.toDouble()
                    // Compares the ratio of the available box with the image's ratio. For a 200 by
                    // 100 box and a ratio of 1.0, 2.0 < 1.0 is false, so the height limits the fit
                    // and the result is 100 by 100.
                    val widthLimited = maxWidth / maxHeight < aspectRatio
                    val useWidth = if (contentMode == ContentMode.fit) widthLimited else !widthLimited
                    if (useWidth) {
                        fittedWidth = maxWidth
                        fittedHeight = maxWidth / aspectRatio
                    } else {
                        fittedWidth = maxHeight * aspectRatio
                        fittedHeight = maxHeight
                    }
                } else if (constraints.hasBoundedWidth) {
                    fittedWidth = constraints.maxWidth.toDouble()
                    fittedHeight = fittedWidth / aspectRatio
                } else if (constraints.hasBoundedHeight) {
                    fittedHeight = constraints.maxHeight.toDouble()
                    fittedWidth = fittedHeight * aspectRatio
                } else {
                    // With no bound on either side there is nothing to fit against, so the minimum
                    // constraints are used.
                    fittedWidth = constraints.minWidth.toDouble()
                    fittedHeight = constraints.minHeight.toDouble()
                }
                // toInt truncates the fractional pixels, and coerceIn keeps the result inside the
                // constraints even if the computed size falls outside them.
                val layoutWidth = fittedWidth.toInt().coerceIn(constraints.minWidth, constraints.maxWidth)
                val layoutHeight = fittedHeight.toInt().coerceIn(constraints.minHeight, constraints.maxHeight)
                // Children are measured at the fixed fitted size and placed at the origin, so the
                // image covers exactly the box that the layout reports.
                val placeables = measurables.map { it.measure(Constraints.fixed(layoutWidth, layoutHeight)) }
                return layout(layoutWidth, layoutHeight) {
                    placeables.forEach { it.place(0, 0) }
                }
            }
        }
    }
    Layout(content = {
        if (color != null) {
            // FillBounds is safe to use here because the layout has already given the image a box
            // with its own aspect ratio, so nothing gets distorted.
            Image(painter = painter, contentDescription = null, contentScale = ContentScale.FillBounds, colorFilter = ColorFilter.tint(color.colorImpl()))
        } else {
            Image(painter = painter, contentDescription = null, contentScale = ContentScale.FillBounds)
        }
    }, modifier = modifier, measurePolicy = measurePolicy)
}
