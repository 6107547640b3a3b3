/*
 * Lists the three supported Merriweather weights and maps each one to the font name that is passed
 * to Font.custom.
 */
package omnibus.module

enum class MerriweatherWeight {
    regular,
    semiBold,
    bold;

    internal val fontName: String
        get() = when (this) {
        MerriweatherWeight.regular -> "Merriweather-Regular"
        MerriweatherWeight.semiBold -> "Merriweather-SemiBold"
        MerriweatherWeight.bold -> "Merriweather-Bold"
        }

    companion object {
    }
}
