/*
 * A view modifier that renders its content in a Merriweather font of a chosen size and weight.
 * Each property setter wraps the assignment in willmutate and didmutate, so changes go through the
 * MutableStruct mutation hooks.
 */
package omnibus.module

import skip.lib.MutableStruct
import skip.ui.ComposeBuilder
import skip.ui.ComposeContext
import skip.ui.Font
import skip.ui.View
import skip.ui.ViewModifier

class Merriweather: ViewModifier, MutableStruct {
    internal var size: Double
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    internal var weight: MerriweatherWeight
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }

    constructor(size: Double, weight: MerriweatherWeight = MerriweatherWeight.regular) {
        this.size = size
        this.weight = weight
    }

    override fun body(content: View): View {
    return ComposeBuilder { composectx: ComposeContext ->
        content.font(Font.custom(weight.fontName, size)).Compose(composectx)
    }
    }

    override var supdate: ((Any) -> Unit)? = null
    override var smutatingcount = 0
    /**
     * Builds a new instance from the current size and weight, so later changes to one object do
     * not reach the other.
     */
    override fun scopy(): MutableStruct = Merriweather(size, weight)
}
