/*
 * Runs RaonDabTuner under Robolectric. The raonDabAir property is pointed at a temporary folder
 * holding services.txt and, where needed, frequency-subchannel frame files. Every AudioTrack write
 * is recorded as a string, so the test can check which frames became sound. tearDown stops
 * playback and restores the shipped folder for later tests.
 */
package eu.cyrilor.digilogradio

import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class RaonDabTunerTest {
    @get:Rule
    val air = TemporaryFolder()
    /**
     * Saved so tearDown can restore the shipped folder the other tests use.
     */
    private val shippedAir = System.getProperty("raonDabAir")
    private val pcm = Collections.synchronizedList(mutableListOf<String>())
    private val tuner = RaonDabTuner(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        DebugLog.clear()
        air.root.resolve("services.txt").writeText(
            "Test One|227360000|100|Test Mux|1|HE-AAC|64\nnot|a|service\n\nTest Two|227360000|101|Test Mux|2|HE-AAC|48\n",
        )
        System.setProperty("raonDabAir", air.root.path)
        // Frames are text, so each recorded write reads as one frame's text without its newline.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> pcm += String(data) }
    }

    @After
    fun tearDown() {
        tuner.stop()
        System.setProperty("raonDabAir", shippedAir)
    }

    private fun log() = DebugLog.snapshot()

    @Test
    fun scanListsTheServicesOfTheAirAndSkipsMalformedLines() {
        AppHost.attachStick(granted = true)
        val stations = tuner.scan(RadioBand.DAB)

        assertEquals(listOf("Test One", "Test Two"), stations.map { it.name })
        assertEquals(
            RadioStation("dab-227360000-100", "Test One", "227.360 MHz", null, 227360000, 100, "Test Mux", 1, "HE-AAC", 64),
            stations[0],
        )
        assertTrue(log().contains("skipped malformed service line=not|a|service"))
        assertEquals(stations, tuner.knownStations(RadioBand.DAB))
        assertEquals(emptyList<RadioStation>(), tuner.knownStations(RadioBand.FM))
        assertEquals(emptyList<RadioStation>(), tuner.scan(RadioBand.AM))
    }

    @Test
    fun tunedFramesReachTheAudioTrackAsPcmUntilStop() {
        // The file name is frequency and subchannel, so it matches Test One at 227360000 with
        // subchannel 1.
        air.root.resolve("227360000-1.frames").writeText((0 until 200).joinToString("") { "frame-$it\n" })
        AppHost.attachStick(granted = true)
        tuner.tune(tuner.scan(RadioBand.DAB)[0])
        assertEquals("Playing Test One  227.360 MHz", tuner.getStatusMessage())

        assertTrue(AppHost.settle(5000) { pcm.size >= 3 })
        tuner.stop()
        val played = pcm.toList()
        // Played frames arrive in order from frame-0 with none skipped.
        assertEquals((0 until played.size).map { "frame-$it" }, played)
        assertTrue(log().contains("playback stopped after"))
        // The wait shows that nothing more is played once stop has returned.
        Thread.sleep(200)
        assertEquals(played, pcm.toList())
    }

    @Test
    fun noStickOrNoPermissionLeavesTheListEmpty() {
        // No stick is attached yet in this test, so the first scan stops at the device check.
        assertEquals(emptyList<RadioStation>(), tuner.scan(RadioBand.DAB))
        assertEquals("No USB DAB stick attached", tuner.getStatusMessage())

        AppHost.attachStick(granted = false)
        assertEquals(emptyList<RadioStation>(), tuner.scan(RadioBand.DAB))
        assertTrue(tuner.getStatusMessage().startsWith("USB permission requested"))
        assertEquals(emptyList<RadioStation>(), tuner.knownStations(RadioBand.DAB))
    }

    @Test
    fun aFrameLargerThanTheDecoderInputTearsThePipelineDown() {
        // The 600-character frame is too large for the decoder input. After it, all three frames
        // count as read, but only small-1 was played.
        air.root.resolve("227360000-1.frames").writeText("small-1\n${"x".repeat(600)}\nsmall-2\n")
        AppHost.attachStick(granted = true)
        tuner.tune(tuner.scan(RadioBand.DAB)[0])

        assertTrue(AppHost.settle(5000) { log().contains("playback ended after 3 frames") })
        assertTrue(log().contains("audio decode failed BufferOverflowException"))
        assertEquals(listOf("small-1"), pcm.toList())
    }
}
