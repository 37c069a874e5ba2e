/*
 * Exercises DebugLog: line format, the size cap, tail snapshots, observers, and file or stream
 * logging. DebugLog is a process-wide object, so the setup clears it and drains the main looper
 * before each test. That keeps callbacks posted by an earlier test from reaching a later one.
 */
package eu.cyrilor.digilogradio

import android.os.Looper
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugLogTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun clear() {
        DebugLog.clear()
        // Runs any observer callbacks still posted, so the next test starts with none pending.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun linesCarryTimestampAndSourceAndOldestTextGoesPastTheLimit() {
        DebugLog.add("Tuner", "hello")
        // Each line is a millisecond timestamp, the source in brackets, the message and a newline.
        assertTrue(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} \[Tuner] hello\n""").matches(DebugLog.snapshot()))

        // Two 3,000,000-character messages pass the 5,000,000 cap. The oldest text is dropped
        // mid-message, so the kept part starts with x, has exactly 5,000,000 characters after the
        // marker, and the newest line survives whole.
        val big = "x".repeat(3_000_000)
        DebugLog.add("Big", big)
        DebugLog.add("Big", "$big end")
        val marker = "... debug log truncated to last 5000000 characters ...\n"
        val text = DebugLog.snapshot()
        assertTrue(text.startsWith(marker + "x"))
        assertEquals(5_000_000 + marker.length, text.length)
        assertTrue(text.endsWith(" end\n"))
    }

    @Test
    fun snapshotTailAndClear() {
        DebugLog.add("A", "first")
        DebugLog.add("B", "second")
        // second plus its newline is exactly 7 characters, so the tail is that line with a notice
        // in front. When the limit covers the whole log, no notice is added.
        assertEquals("... showing last 7 characters of debug log ...\nsecond\n", DebugLog.snapshotTail(7))
        assertEquals(DebugLog.snapshot(), DebugLog.snapshotTail(1000))
        DebugLog.clear()
        assertEquals("", DebugLog.snapshot())
    }

    @Test
    fun observersHearNewTextOnTheMainLooperUntilUnregistered() {
        DebugLog.add("A", "before")
        idle()
        val snapshots = mutableListOf<String>()
        val lines = mutableListOf<String>()
        // observe calls back at once, synchronously, with the current snapshot; observeLines gets
        // nothing for lines written before it.
        val stopSnapshots = DebugLog.observe { snapshots += it }
        val stopLines = DebugLog.observeLines { lines += it }
        assertEquals(listOf(DebugLog.snapshot()), snapshots)

        DebugLog.add("B", "after")
        // A new line is not delivered during add; it waits on the main looper until idle.
        assertEquals(1, snapshots.size)
        idle()
        // Snapshot observers get the whole log again, while line observers get only the new line.
        assertEquals(listOf(snapshots[0], DebugLog.snapshot()), snapshots)
        assertEquals(1, lines.size)
        assertTrue(lines[0].endsWith(" [B] after"))

        stopSnapshots()
        stopLines()
        DebugLog.add("C", "unheard")
        idle()
        assertEquals(2, snapshots.size)
        assertEquals(1, lines.size)
    }

    @Test
    fun fileLoggingOverwritesTheFileAndFollowsTheLogUntilStopped() {
        // The file starts with old content, so the three-line count shows it was overwritten and
        // not appended.
        val file = folder.newFile("debug.log").apply { writeText("old run\n") }
        assertEquals(file.absolutePath, DebugLog.startFileLogging(file))
        assertEquals(file.absolutePath, DebugLog.activeFilePath())
        DebugLog.add("Tuner", "to file")
        assertEquals(file.absolutePath, DebugLog.stopFileLogging())
        assertNull(DebugLog.activeFilePath())
        // Stopping when nothing is logging returns null.
        assertNull(DebugLog.stopFileLogging())
        DebugLog.add("Tuner", "after stop")

        val lines = file.readLines()
        assertEquals(3, lines.size)
        assertTrue(lines[0].endsWith(" [DebugLog] file logging started path=${file.absolutePath}"))
        assertTrue(lines[1].endsWith(" [Tuner] to file"))
        assertTrue(lines[2].endsWith(" [DebugLog] file logging stopped path=${file.absolutePath}"))
    }

    @Test
    fun aFailingStreamTurnsLoggingOffWithANoticeAheadOfTheFailingLine() {
        // Every single-byte write goes through this override, so setting fail makes the next write
        // throw.
        val stream = object : OutputStream() {
            var fail = false

            override fun write(b: Int) {
                if (fail) throw IOException("disk full")
            }
        }
        assertEquals("stream:log", DebugLog.startStreamLogging("stream:log", stream))
        stream.fail = true
        DebugLog.add("Tuner", "failing line")

        // The IOException switches logging off, and the notice lands in the in-memory log before
        // the line whose write failed.
        assertNull(DebugLog.activeFilePath())
        val lines = DebugLog.snapshot().lines()
        assertTrue(lines[0].endsWith(" [DebugLog] file logging disabled after IOException: disk full"))
        assertTrue(lines[1].endsWith(" [Tuner] failing line"))
    }
}
