/*
 * Contract for a tuner backend: pick a band, list or scan its stations, tune one, stop, and report
 * status.
 */
package eu.cyrilor.digilogradio

interface RadioTuner {
    fun selectBand(band: RadioBand)

    fun knownStations(band: RadioBand): List<RadioStation>

    fun scan(band: RadioBand): List<RadioStation>

    fun tune(station: RadioStation)

    fun stop()

    fun getStatusMessage(): String
}
