/*
 * Launches the app through the manifest's launch intent, with a granted stick attached by AppHost,
 * and walks through scan, tune and stop. The bridge reads the default raonDabAir data, which
 * yields three stations. Because that work runs on the activity's worker thread, each check polls
 * with settle.
 */
package eu.cyrilor.digilogradio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchedFromTheManifestItScansListsAndTunesAStation() {
        DebugLog.clear()
        val activity = AppHost.launchApp()
        fun labels() = AppHost.screen(activity).map { it.text.toString() }

        AppHost.click(activity, "Scan")
        // Station buttons show the name and the frequency label on two lines.
        assertTrue(AppHost.settle(5000) { "Antenne Wien\n225.648 MHz" in labels() })
        assertTrue(labels().containsAll(listOf("Radio 21 Nord\n227.360 MHz", "Klassik Welle\n227.360 MHz")))
        assertEquals("Found 3 DAB stations", AppHost.status(activity))

        AppHost.click(activity, "Klassik Welle")
        assertTrue(AppHost.settle(5000) { AppHost.status(activity) == "Playing Klassik Welle  227.360 MHz" })
        assertTrue(AppHost.settle(5000) { "played PCM bytes" in DebugLog.snapshot() })
        // Both values and the descriptor come from the bridge's log line; frequency 227360000
        // matches the 227.360 MHz label.
        assertTrue(DebugLog.snapshot().contains("playback started usbFd=0 frequency=227360000 subchannel=5 bitrate=72"))

        AppHost.click(activity, "Stop")
        assertTrue(AppHost.settle(5000) { AppHost.status(activity) == "Stopped" })
    }
}
