/*
 * Puts DAB behind the RadioTuner interface. A scan takes the first attached USB device, gets
 * permission, opens it and passes its file descriptor to the native bridge. The bridge returns
 * pipe-separated service lines, which are parsed into stations. The open connection and the
 * station list stay in fields between calls, so tune works only after a scan reached the open
 * step. Every status change is also written to DebugLog.
 */
package eu.cyrilor.digilogradio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.util.Locale

/**
 * DAB through the USB stick and RaonDabNativeBridge. AM and FM have no hardware here: their lists
 * stay empty.
 */
class RaonDabTuner(private val context: Context) : RadioTuner {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Left open after a scan because tune needs its file descriptor; the next scan that reaches
     * the open step closes and replaces it.
     */
    private var connection: UsbDeviceConnection? = null
    private var band = RadioBand.DAB
    /**
     * Reset at the start of every DAB scan, so a scan that fails early leaves knownStations empty.
     */
    private var stations = emptyList<RadioStation>()
    private var status = "Ready"

    override fun selectBand(band: RadioBand) {
        this.band = band
        setStatus("Band $band")
    }

    /**
     * AM and FM always give an empty list.
     */
    override fun knownStations(band: RadioBand): List<RadioStation> = if (band == RadioBand.DAB) stations else emptyList()

    override fun scan(band: RadioBand): List<RadioStation> {
        if (band != RadioBand.DAB) {
            setStatus("No $band hardware")
            return emptyList()
        }
        stations = emptyList()
        val device = usbManager.deviceList.values.firstOrNull()
        if (device == null) {
            setStatus("No USB DAB stick attached")
            return stations
        }
        if (!usbManager.hasPermission(device)) {
            // Permission arrives asynchronously, so this scan ends empty and the user scans again.
            // Request code 0 and FLAG_IMMUTABLE are passed for the broadcast.
            val intent = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE)
            usbManager.requestPermission(device, intent)
            setStatus("USB permission requested for ${device.deviceName}, scan again once granted")
            return stations
        }
        // Any earlier connection is closed first, so at most one is held.
        connection?.close()
        val opened = usbManager.openDevice(device)
        // Stored even when null, so after a failed open, tune reports that a scan is needed
        // instead of using a stale descriptor.
        connection = opened
        if (opened == null) {
            setStatus("Could not open ${device.deviceName}")
            return stations
        }
        setStatus("Scanning DAB on ${device.deviceName}")
        // mapNotNull drops every line parseService rejects; the rest keep the bridge's order.
        stations = RaonDabNativeBridge.nativeScan(opened.fileDescriptor).mapNotNull(::parseService)
        setStatus("Found ${stations.size} DAB stations")
        return stations
    }

    override fun tune(station: RadioStation) {
        // The elvis branch returns the Unit from setStatus, which ends tune without touching the
        // bridge.
        val fd = connection?.fileDescriptor ?: return setStatus("Scan before tuning ${station.name}")
        RaonDabNativeBridge.startDabPlusAudio(station)
        // The !! calls hold for stations built by parseService, which always sets these three
        // fields. The Long frequency fits an Int for values like 227360000.
        RaonDabNativeBridge.nativeStartDabPlus(fd, station.frequencyHz!!.toInt(), station.subchannel!!, station.bitrateKbps!!)
        setStatus("Playing ${station.displayName}")
    }

    override fun stop() {
        RaonDabNativeBridge.stopAll()
        setStatus("Stopped")
    }

    override fun getStatusMessage(): String = status

    // name|frequencyHz|serviceId|ensembleName|subchannel|codec|bitrateKbps
    private fun parseService(line: String): RadioStation? {
        val fields = line.split('|')
        val frequencyHz = fields.getOrNull(1)?.toLongOrNull()
        val serviceId = fields.getOrNull(2)?.toLongOrNull()
        val subchannel = fields.getOrNull(4)?.toIntOrNull()
        val bitrate = fields.getOrNull(6)?.toIntOrNull()
        // The field count must be exactly 7 and the name non-blank; ensemble name and codec may be
        // empty.
        if (fields.size != 7 || fields[0].isBlank() || frequencyHz == null || serviceId == null || subchannel == null || bitrate == null) {
            DebugLog.add("RaonDabTuner", "skipped malformed service line=$line")
            return null
        }
        return RadioStation(
            id = "dab-$frequencyHz-$serviceId",
            name = fields[0],
            frequencyLabel = String.format(Locale.US, "%.3f MHz", frequencyHz / 1_000_000.0),
            frequencyHz = frequencyHz,
            serviceId = serviceId,
            ensembleName = fields[3],
            subchannel = subchannel,
            codec = fields[5],
            bitrateKbps = bitrate,
        )
    }

    private fun setStatus(message: String) {
        status = message
        DebugLog.add("RaonDabTuner", message)
    }

    private companion object {
        const val ACTION_USB_PERMISSION = "eu.cyrilor.digilogradio.USB_PERMISSION"
    }
}
