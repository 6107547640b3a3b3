/*
 * View helpers. accentFont applies the Merriweather modifier, and registerFonts returns the view
 * unchanged.
 */
package omnibus.module

import skip.lib.sref
import skip.ui.View

fun View.accentFont(size: Double, weight: MerriweatherWeight = MerriweatherWeight.regular): View {
    return modifier(Merriweather(size = size, weight = weight))
}

fun View.registerFonts(): View {
    return this.sref()
}
