/*
 * Checks getNormalizedName: lowercase letters and digits stay, other characters such as Ö, ü, !
 * and double spaces become single hyphens or vanish.
 */
package eu.cyrilor.digilogradio

import org.junit.Assert.assertEquals
import org.junit.Test

class RadioStationTest {
    @Test
    fun normalizedNameKeepsLowercaseAsciiLettersAndDigitsJoinedByHyphens() {
        assertEquals("radio-21-nord", RadioStation("1", "Radio 21 Nord!", "").getNormalizedName())
        assertEquals("1-s-d-welle", RadioStation("2", "Ö1 Süd  Welle", "").getNormalizedName())
    }
}
