/*
 * Builds the whole screen in code and keeps it in step with a RaonDabTuner and the shared
 * DebugLog. Band changes, status reads and station-list reads call the tuner directly from click
 * handlers. Scan, tune and stop go through onWorker, which ends each job by calling showStations
 * on the main thread, so the list, status and highlight are always redrawn from the tuner after
 * such a job. The log pane subscribes to DebugLog in onCreate and unsubscribes in onDestroy.
 */
package eu.cyrilor.digilogradio

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors

/**
 * The one screen: bands, scan and stop, the status line, the stations with their logos, and the
 * debug log. Tuner work runs on one worker thread, views change on the main thread.
 */
class MainActivity : Activity() {
    /**
     * One thread runs every scan, tune and stop in click order, so a station clicked during a scan
     * is tuned only after the scan returns.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var tuner: RadioTuner
    private lateinit var logos: StationLogoResolver
    private lateinit var bands: LinearLayout
    private lateinit var status: TextView
    private lateinit var stationList: LinearLayout
    private lateinit var fileLogButton: Button
    private var band = RadioBand.DAB
    /**
     * Set only in a done callback after a tune and cleared after Stop; showStations compares each
     * station to it with == to pick the highlight colour.
     */
    private var tuned: RadioStation? = null
    /**
     * Starts as a no-op so onDestroy can always call it; onCreate replaces it with the unregister
     * function DebugLog.observe returns.
     */
    private var unobserveLog: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both must exist before showBand at the end of onCreate, which calls the tuner and asks
        // the resolver for logos.
        tuner = RaonDabTuner(this)
        logos = StationLogoResolver(this)

        bands = row()
        // Created with an empty label that showFileLog fills once the layout is built.
        fileLogButton = button("", AppColors.band) { toggleFileLog() }
        val actions = row().apply {
            addView(button("Scan", AppColors.accent) { scan() })
            // Clearing tuned before the refresh that onWorker runs next is what removes the
            // highlight from the stopped station.
            addView(button("Stop", AppColors.band) { onWorker({ tuner.stop() }) { tuned = null } })
            addView(fileLogButton)
        }
        status = TextView(this).apply { setTextColor(AppColors.mutedText) }
        stationList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val log = TextView(this).apply {
            setTextColor(AppColors.mutedText)
            textSize = 10f
        }
        val logScroll = ScrollView(this).apply {
            setBackgroundColor(AppColors.panel)
            addView(log)
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(AppColors.background)
                addView(bands)
                addView(actions)
                addView(status)
                // Height 0 with weight 1 on both scroll views splits the leftover height evenly
                // between station list and log.
                addView(ScrollView(context).apply { addView(stationList) }, weighted())
                addView(logScroll, weighted())
            },
        )
        // DebugLog calls an observer at once with the current text, then again on the main looper
        // after each add, so the pane is filled at creation.
        unobserveLog = DebugLog.observe {
            log.text = DebugLog.snapshotTail(LOG_TAIL_CHARS)
            // Posted so the scroll runs after the new text is laid out; scrolling at once would
            // use the old height and stop short of the end.
            logScroll.post { logScroll.fullScroll(View.FOCUS_DOWN) }
        }
        // DebugLog is process-wide, so file logging may already be on from an earlier activity;
        // this labels the button from its real state.
        showFileLog()
        // Pushes the default DAB band to the tuner and draws the band row and station list for it.
        showBand(band)
    }

    override fun onDestroy() {
        // Unregistered before shutdown so later log lines no longer touch the views of this
        // destroyed activity.
        unobserveLog()
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Rebuilds the whole band row each time so only the chosen band gets bandSelected; each button
     * calls back into this method.
     */
    private fun showBand(selected: RadioBand) {
        band = selected
        tuner.selectBand(selected)
        bands.removeAllViews()
        RadioBand.values().forEach { each ->
            bands.addView(button(each.name, if (each == selected) AppColors.bandSelected else AppColors.band) { showBand(each) })
        }
        showStations()
    }

    private fun scan() {
        // Read now so a band change made before the worker starts does not change which band is
        // scanned.
        val scanned = band
        status.text = "Scanning $scanned..."
        // The returned list is not used: the refresh after the job reads the stations through
        // knownStations instead.
        onWorker({ tuner.scan(scanned) }) {}
    }

    /**
     * Each call discards and recreates every station button, so it also restarts every logo load.
     */
    private fun showStations() {
        status.text = tuner.getStatusMessage()
        stationList.removeAllViews()
        tuner.knownStations(band).forEach { station ->
            val view = button(station.shortLabel, if (station == tuned) AppColors.selected else AppColors.station) {
                onWorker({ tuner.tune(station) }) { tuned = station }
            }
            // A square placeholder holds the logo slot, so labels line up and a null result from
            // the resolver leaves it in place.
            view.setLogo(ColorDrawable(AppColors.placeholder))
            // If a later refresh has already replaced this button, setting its logo changes
            // nothing on screen.
            logos.load(station) { bitmap -> bitmap?.let { view.setLogo(BitmapDrawable(resources, it)) } }
            stationList.addView(view)
        }
    }

    private fun toggleFileLog() {
        // A null path means no file logging; starting it truncates debug.log in the app's private
        // files directory.
        if (DebugLog.activeFilePath() == null) {
            DebugLog.startFileLogging(File(filesDir, "debug.log"))
        } else {
            DebugLog.stopFileLogging()
        }
        showFileLog()
    }

    private fun showFileLog() {
        fileLogButton.text = DebugLog.activeFilePath()?.let { "Logging to $it" } ?: "Log to file"
    }

    // Runs work on the worker, then done and the refreshed list on the main thread.
    private fun onWorker(work: () -> Unit, done: () -> Unit) {
        worker.execute {
            work()
            runOnUiThread {
                done()
                // Runs after done, so the redraw sees the tuned value that done just set.
                showStations()
            }
        }
    }

    private fun Button.setLogo(logo: Drawable) {
        // Converts dp to pixels, for example 40 dp at density 2.0 gives 80 px.
        val size = (LOGO_DP * resources.displayMetrics.density).toInt()
        // setCompoundDrawables draws with the drawable's own bounds, so without this line a bitmap
        // logo would be drawn at size zero.
        logo.setBounds(0, 0, size, size)
        setCompoundDrawables(logo, null, null, null)
    }

    private fun button(label: String, color: Int, onClick: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setTextColor(Color.WHITE)
        setBackgroundColor(color)
        setOnClickListener { onClick() }
    }

    private fun row() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(AppColors.panel)
    }

    /**
     * Full width, zero height and weight 1, so the height comes only from the weight.
     */
    private fun weighted() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)

    private companion object {
        // The pane shows at most the last 6000 characters; snapshotTail puts a notice in front
        // when it cuts.
        const val LOG_TAIL_CHARS = 6000
        const val LOGO_DP = 40
    }
}
