/*
 * Loads logos from the loopback RadioBrowserServer. The shared preferences file station_logos
 * holds the favicon URLs the resolver remembers, keyed by normalized station name. The load helper
 * checks that the callback does not fire inside the call and then fires exactly once.
 */
package eu.cyrilor.digilogradio

import android.content.Context
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AppHost
import stubs.RadioBrowserServer

@RunWith(RobolectricTestRunner::class)
class StationLogoResolverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("station_logos", Context.MODE_PRIVATE)
    private val resolver = StationLogoResolver(context)
    private val server = RadioBrowserServer.url

    @Before
    fun setUp() {
        DebugLog.clear()
        System.setProperty("radioBrowserUrl", server)
    }

    private fun load(station: RadioStation): Bitmap? {
        var calls = 0
        var result: Bitmap? = null
        resolver.load(station) {
            calls++
            result = it
        }
        // A load that needs the network never answers inside the call itself.
        assertEquals(0, calls)
        assertTrue(AppHost.settle(5000) { calls == 1 })
        return result
    }

    @Test
    fun explicitAndRememberedUrlsLoadWithoutDiscovery() {
        // An explicit logoUrl is fetched directly, and the 16-pixel placeholder image proves it
        // loaded.
        assertEquals(16, load(RadioStation("a", "Nowhere FM", "", logoUrl = "$server/logos/red.png"))?.width)
        prefs.edit().putString("nowhere-fm", "$server/logos/blue.png").commit()
        // Nowhere FM! normalizes to nowhere-fm, so the stored URL is used without a search.
        assertEquals(16, load(RadioStation("b", "Nowhere FM!", ""))?.width)
        assertFalse(DebugLog.snapshot().contains("query radio-browser"))
    }

    @Test
    fun discoveryAsksGermanyFirstThenAnyCountryAndRemembersTheFavicon() {
        assertNotNull(load(RadioStation("w", "Antenne Wien", "")))
        assertEquals("$server/logos/green.png", prefs.getString("antenne-wien", null))
        assertNotNull(load(RadioStation("n", "Radio 21 Nord", "")))
        assertEquals("$server/logos/blue.png", prefs.getString("radio-21-nord", null))

        var cached: Bitmap? = null
        // No settle is needed: an already loaded station is answered during the call from the
        // cache.
        resolver.load(RadioStation("w", "Antenne Wien", "")) { cached = it }
        assertNotNull(cached)
        assertTrue(DebugLog.snapshot().contains("cache hit station=Antenne Wien"))
    }

    @Test
    fun aStationThatNothingFindsGetsNull() {
        assertNull(load(RadioStation("u", "Unknown Station", "")))
        // Exactly two searches run before null is returned, and the unknown station gets no stored
        // URL.
        assertEquals(2, DebugLog.snapshot().lines().count { "query radio-browser" in it })
        assertNull(prefs.getString("unknown-station", null))
    }
}
