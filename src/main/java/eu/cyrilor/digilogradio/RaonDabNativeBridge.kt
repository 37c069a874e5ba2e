/*
 * Connects a native DAB library to Android audio output. The native side is driven through the
 * external scan, start and stop calls, and it calls back into logFromNative with log lines and
 * into audioFromNative with AAC frames. startDabPlusAudio must run before any frame is accepted.
 * It tears down any earlier pipeline, builds a MediaCodec AAC decoder and a streaming AudioTrack,
 * and publishes both under audioLock. Each frame is then queued into the decoder and drained to
 * the track on the thread that delivered it, and stopAll stops the native side before the audio.
 */
package eu.cyrilor.digilogradio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

object RaonDabNativeBridge {
    private const val AUDIO_MIME_AAC = MediaFormat.MIMETYPE_AUDIO_AAC

    /**
     * Guards codec and audioTrack, and serializes starting, stopping and frame decoding, so a
     * frame is never decoded while the pipeline is being replaced.
     */
    private val audioLock = Any()
    /**
     * Read without the lock by audioFromNative so frames arriving while stopped return at once;
     * the fields are still re-checked under the lock.
     */
    private val audioRunning = AtomicBoolean(false)
    private var codec: MediaCodec? = null
    private var audioTrack: AudioTrack? = null

    init {
        // Runs on first access to the object, so any call, native callbacks included, loads the
        // library first; a load failure surfaces as an initialization error of the object.
        System.loadLibrary("raon_dab")
        DebugLog.add("RaonNative", "loaded libraon_dab")
    }

    external fun nativeScan(usbFd: Int): Array<String>

    external fun nativeStartDabPlus(
        usbFd: Int,
        frequencyHz: Int,
        subchannel: Int,
        bitrate: Int,
    )

    external fun nativeStop()

    fun startDabPlusAudio(station: RadioStation) {
        synchronized(audioLock) {
            // Releases the previous station's decoder and track and clears audioRunning, so frames
            // arriving during setup are dropped.
            stopAudioLocked()
            DebugLog.add("RaonAudio", "starting MediaCodec AAC LATM decoder station=${station.name} freq=${station.frequencyHz} subchannel=${station.subchannel} bitrate=${station.bitrateKbps}")
            val format = MediaFormat.createAudioFormat(
                AUDIO_MIME_AAC,
                48000,
                2,
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE)
                // Zero declares that input frames carry no ADTS header.
                setInteger(MediaFormat.KEY_IS_ADTS, 0)
            }
            DebugLog.add("RaonAudio", "decoder input format=$format")
            val decoder = MediaCodec.createDecoderByType(AUDIO_MIME_AAC)
            var track: AudioTrack? = null
            try {
                DebugLog.add("RaonAudio", "created decoder name=${decoder.name}")
                decoder.configure(format, null, null, 0)
                decoder.start()
                DebugLog.add("RaonAudio", "decoder started")

                val channelMask = AudioFormat.CHANNEL_OUT_STEREO
                // Example: a platform minimum of 15376 is raised to 48000, then quadrupled to
                // 192000 bytes, about one second of 48 kHz stereo 16-bit audio (48000 × 2 × 2
                // bytes per second).
                val minBuffer = AudioTrack.getMinBufferSize(
                    48000,
                    channelMask,
                    AudioFormat.ENCODING_PCM_16BIT,
                ).coerceAtLeast(48000)
                val bufferSize = minBuffer * 4
                DebugLog.add("RaonAudio", "AudioTrack minBuffer=$minBuffer configuredBuffer=$bufferSize")
                track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(48000)
                            .setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build(),
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                track.play()
                DebugLog.add("RaonAudio", "AudioTrack playState=${track.playState} sampleRate=${track.sampleRate}")
            } catch (error: Throwable) {
                // Releases what was built, so a failed start leaks no decoder or track.
                track?.release()
                decoder.release()
                throw error
            }

            // Published only after both parts have started; a failed start leaves the fields null
            // because stopAudioLocked already cleared them.
            codec = decoder
            audioTrack = track
            audioRunning.set(true)
            DebugLog.add("RaonAudio", "audio pipeline ready")
        }
    }

    fun stopAll() {
        DebugLog.add("RaonNative", "stopAll requested")
        // Wrapped so that a native failure still lets the audio teardown below run.
        runCatching { nativeStop() }
            .onFailure { DebugLog.add("RaonNative", "nativeStop failed ${it.javaClass.simpleName}: ${it.message}") }
        synchronized(audioLock) { stopAudioLocked() }
    }

    @JvmStatic
    fun logFromNative(source: String, message: String) {
        DebugLog.add(source, message)
    }

    @JvmStatic
    fun audioFromNative(frame: ByteArray) {
        if (!audioRunning.get()) return
        synchronized(audioLock) {
            // These returns leave audioFromNative itself, because synchronized takes an inline
            // lambda.
            val currentCodec = codec ?: return
            val currentAudioTrack = audioTrack ?: return
            runCatching {
                // Waits at most 5 ms (the timeout is in microseconds); with no free buffer the
                // frame is dropped, but draining still runs and frees output buffers.
                val inputIndex = currentCodec.dequeueInputBuffer(5_000)
                if (inputIndex >= 0) {
                    currentCodec.getInputBuffer(inputIndex)?.apply {
                        clear()
                        // A frame larger than the input buffer makes put throw, and onFailure
                        // below turns that into a full audio stop.
                        put(frame)
                    }
                    currentCodec.queueInputBuffer(
                        inputIndex,
                        0,
                        frame.size,
                        System.nanoTime() / 1_000,
                        0,
                    )
                    DebugLog.add("RaonAudio", "queued LATM frame bytes=${frame.size}")
                } else {
                    DebugLog.add("RaonAudio", "decoder input unavailable index=$inputIndex frameBytes=${frame.size}")
                }

                drainCodec(currentCodec, currentAudioTrack)
            }.onFailure {
                DebugLog.add("RaonAudio", "audio decode failed ${it.javaClass.simpleName}: ${it.message}")
                // After any decode error the pipeline is torn down, and later frames are ignored
                // until startDabPlusAudio runs again.
                stopAudioLocked()
            }
        }
    }

    // Plays every decoded PCM buffer until the decoder has no more output ready.
    private fun drainCodec(currentCodec: MediaCodec, currentAudioTrack: AudioTrack) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A timeout of zero keeps the drain from blocking the native callback thread.
            when (val outputIndex = currentCodec.dequeueOutputBuffer(info, 0)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    DebugLog.add("RaonAudio", "decoder output format=${currentCodec.outputFormat}")
                }
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                    DebugLog.add("RaonAudio", "decoder output buffers changed")
                }
                MediaCodec.INFO_TRY_AGAIN_LATER -> return
                else -> if (outputIndex >= 0) {
                    val outputBuffer = currentCodec.getOutputBuffer(outputIndex) ?: ByteBuffer.allocate(0)
                    // Copies the valid region into a fresh array because the codec buffer goes
                    // back to the decoder on release.
                    val pcm = ByteArray(info.size)
                    outputBuffer.position(info.offset)
                    outputBuffer.limit(info.offset + info.size)
                    outputBuffer.get(pcm)
                    if (pcm.isNotEmpty()) {
                        // This write overload blocks until the bytes are queued, which holds back
                        // the native callback thread while the track is full.
                        val written = currentAudioTrack.write(pcm, 0, pcm.size)
                        DebugLog.add("RaonAudio", "played PCM bytes=${pcm.size} written=$written")
                    }
                    // The render flag is false because PCM leaves through the AudioTrack, not a
                    // surface.
                    currentCodec.releaseOutputBuffer(outputIndex, false)
                }
            }
        }
    }

    /**
     * Callers must hold audioLock. Each release is wrapped on its own, so a codec failure doesn't
     * stop the track from being released, and the fields are nulled either way.
     */
    private fun stopAudioLocked() {
        audioRunning.set(false)
        codec?.let {
            runCatching {
                it.stop()
                it.release()
            }.onFailure { error -> DebugLog.add("RaonAudio", "codec stop failed ${error.javaClass.simpleName}: ${error.message}") }
        }
        audioTrack?.let {
            runCatching {
                it.pause()
                it.flush()
                it.release()
            }.onFailure { error -> DebugLog.add("RaonAudio", "AudioTrack stop failed ${error.javaClass.simpleName}: ${error.message}") }
        }
        codec = null
        audioTrack = null
        DebugLog.add("RaonAudio", "audio stopped")
    }
}
