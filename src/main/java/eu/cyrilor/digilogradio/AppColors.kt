/*
 * Fixed dark colour palette for the UI; each value comes from Color.rgb, so it is an opaque packed
 * ARGB Int.
 */
package eu.cyrilor.digilogradio

import android.graphics.Color

object AppColors {
    val background = Color.rgb(12, 15, 18)
    val panel = Color.rgb(31, 35, 39)
    val favorite = Color.rgb(66, 64, 110)
    val favoriteDark = Color.rgb(43, 41, 76)
    val station = Color.rgb(55, 60, 64)
    val band = Color.rgb(43, 48, 52)
    val bandSelected = Color.rgb(84, 92, 96)
    val accent = Color.rgb(197, 70, 37)
    val selected = Color.rgb(28, 123, 112)
    val selectedDark = Color.rgb(18, 84, 78)
    val mutedText = Color.rgb(178, 186, 190)
    val placeholder = Color.rgb(110, 116, 126)

    /**
     * Six colours in a fixed order, so anything that picks one by position gets a different colour
     * if entries are added or reordered.
     */
    val logoColors = listOf(
        Color.rgb(72, 112, 186),
        Color.rgb(206, 78, 94),
        Color.rgb(63, 148, 105),
        Color.rgb(216, 156, 53),
        Color.rgb(126, 85, 178),
        Color.rgb(53, 146, 168),
    )
}
