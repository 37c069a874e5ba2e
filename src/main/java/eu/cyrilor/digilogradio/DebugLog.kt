/*
 * Keeps timestamped log lines in one size-capped in-memory buffer, can copy them to a file or
 * stream, and pushes updates to observers on the main thread. Each call to add formats the line,
 * writes it to the active writer, appends it to the buffer and takes a snapshot under one lock,
 * then posts both the line and the snapshot. The writer and its display path are shared state that
 * changes only under that lock.
 */
package eu.cyrilor.digilogradio

import android.os.Handler
import android.os.Looper
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugLog {
    /**
     * The buffer is cut back to this many characters, and the truncation notice is then added on
     * top of that.
     */
    private const val MAX_CHARS = 5_000_000

    private val lock = Any()
    private val lines = StringBuilder()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val listeners = linkedSetOf<(String) -> Unit>()
    /**
     * These listeners get only the newest line, without its trailing newline; the listeners above
     * get the whole buffer.
     */
    private val lineListeners = linkedSetOf<(String) -> Unit>()
    private var fileWriter: BufferedWriter? = null
    private var filePath: String? = null

    fun add(source: String, message: String) {
        // SimpleDateFormat is not thread-safe, so every use of timestamp holds the lock.
        val line = synchronized(lock) { "${timestamp.format(Date())} [$source] $message\n" }
        val headline = line.trimEnd()
        var snapshot = ""
        synchronized(lock) {
            // If a write or flush fails, the writer is closed and the reason is recorded only in
            // the buffer, so later lines are still kept in memory.
            fileWriter?.let { writer ->
                runCatching {
                    writer.write(line)
                    writer.flush()
                }.onFailure { error ->
                    closeFileLoggingLocked()
                    lines.append("${timestamp.format(Date())} [DebugLog] file logging disabled after ${error.javaClass.simpleName}: ${error.message}\n")
                }
            }
            lines.append(line)
            // Example: at 4,999,990 chars, a 20-char line makes 5,000,010, so the first 10 are
            // dropped and then the notice is prepended.
            if (lines.length > MAX_CHARS) {
                lines.delete(0, lines.length - MAX_CHARS)
                lines.insert(0, "... debug log truncated to last $MAX_CHARS characters ...\n")
            }
            snapshot = lines.toString()
        }
        // Callbacks run on the main thread, and copying each set with toList lets a listener
        // unsubscribe while it is being called.
        mainHandler.post {
            lineListeners.toList().forEach { it(headline) }
            listeners.toList().forEach { it(snapshot) }
        }
    }

    fun snapshot(): String = synchronized(lock) { lines.toString() }

    fun snapshotTail(maxChars: Int): String = synchronized(lock) {
        if (lines.length <= maxChars) return@synchronized lines.toString()
        "... showing last $maxChars characters of debug log ...\n" + lines.substring(lines.length - maxChars)
    }

    fun clear() {
        synchronized(lock) {
            lines.clear()
        }
        // Only full-buffer listeners hear the clear, as an empty string; line listeners are not
        // called.
        mainHandler.post {
            listeners.toList().forEach { it("") }
        }
    }

    fun observe(listener: (String) -> Unit): () -> Unit {
        listeners += listener
        // The new listener gets the current buffer at once, on the caller's thread, before any
        // update that is already posted.
        listener(snapshot())
        return { listeners -= listener }
    }

    fun observeLines(listener: (String) -> Unit): () -> Unit {
        lineListeners += listener
        return { lineListeners -= listener }
    }

    /**
     * FileOutputStream with append=false truncates an existing file, and any previous writer is
     * closed first.
     */
    fun startFileLogging(file: File): String = synchronized(lock) {
        closeFileLoggingLocked()
        file.parentFile?.mkdirs()
        startLoggingLocked(file.absolutePath, FileOutputStream(file, false))
    }

    fun startStreamLogging(displayPath: String, output: OutputStream): String = synchronized(lock) {
        closeFileLoggingLocked()
        startLoggingLocked(displayPath, output)
    }

    /**
     * Returns the path that was active, or null if none was; errors while writing the stop line
     * are ignored.
     */
    fun stopFileLogging(): String? = synchronized(lock) {
        val path = filePath
        fileWriter?.let { writer ->
            runCatching {
                writer.write("${timestamp.format(Date())} [DebugLog] file logging stopped path=$path\n")
                writer.flush()
            }
        }
        closeFileLoggingLocked()
        path
    }

    fun activeFilePath(): String? = synchronized(lock) { filePath }

    /**
     * The caller must hold lock; close errors are swallowed and both fields are cleared
     * regardless.
     */
    private fun closeFileLoggingLocked() {
        fileWriter?.let { writer ->
            runCatching { writer.close() }
        }
        fileWriter = null
        filePath = null
    }

    /**
     * The writer takes ownership of output, and closeFileLoggingLocked closes it later.
     */
    private fun startLoggingLocked(displayPath: String, output: OutputStream): String {
        val writer = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8))
        fileWriter = writer
        filePath = displayPath
        writer.write("${timestamp.format(Date())} [DebugLog] file logging started path=$displayPath\n")
        writer.flush()
        return displayPath
    }
}
