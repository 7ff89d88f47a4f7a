/*
 * Runs one capture thread and one playback thread per call; both are daemon threads and both stop
 * on the shared closed flag. Capture fills a frame of samplesPerFrame from the microphone or the
 * looping tone, zeroes it when muted, then encodes, seals and offers it with a rising sequence.
 * Playback reads frames, keeps only those that decrypt, decode and advance the sequence, and
 * writes them as PCM. close sets the flag, closes the input and stops both devices to wake blocked
 * calls, and each thread releases the device it opened.
 */
package com.raldera.nearby.call

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Device audio for one call: the microphone (or the looping range-test tone when
 * [rangeTestPcm16] is given) is encoded, sealed and framed into the output queue; incoming frames
 * are opened, decoded and played. A frame that fails authentication, or repeats an earlier
 * sequence, is dropped unplayed. The peer's stream ending ends playback quietly: the hang-up
 * signal, not the closed stream, tells why.
 */
internal class AndroidVoiceIo(
    private val rangeTestPcm16: ByteArray? = null,
) : CallVoiceIo {
    private val closed = AtomicBoolean(false)
    private val muted = AtomicBoolean(false)
    /**
     * These are read by close() on another thread; the capture and playback threads assign them
     * after opening.
     */
    @Volatile private var record: AudioRecord? = null
    @Volatile private var track: AudioTrack? = null
    @Volatile private var input: InputStream? = null

    @SuppressLint("MissingPermission")
    override fun startCapture(
        codec: VoiceCodec,
        cipher: CallMediaCipher,
        output: DroppingFrameQueue,
        onFailure: (Throwable) -> Unit,
    ) {
        val source = rangeTestPcm16?.let(::LoopingPcm16Source)
        // Frame length in milliseconds: for example, 960 samples at 48000 Hz gives 20 ms. Integer
        // division rounds down.
        val frameMillis = 1_000L * codec.samplesPerFrame / codec.sampleRate
        thread(name = "offgrid-call-capture", isDaemon = true) {
            var microphone: AudioRecord? = null
            try {
                microphone = if (source == null) openRecord(codec).also { record = it } else null
                val samples = ShortArray(codec.samplesPerFrame)
                // Counts every frame sent, muted ones included, starting from 0.
                var sequence = 0L
                while (!closed.get()) {
                    if (microphone != null) {
                        var filled = 0
                        while (filled < samples.size && !closed.get()) {
                            // read may return fewer samples than asked, so the loop runs until the
                            // frame is full. A negative value is an error code and ends capture.
                            val read = microphone.read(samples, filled, samples.size - filled)
                            check(read >= 0) { "Microphone read failed ($read)" }
                            filled += read
                        }
                    } else {
                        source?.read(samples)
                        // The tone has no clock of its own, so it is paced at the frame's length.
                        Thread.sleep(frameMillis)
                    }
                    // A frame interrupted by close is not sent.
                    if (closed.get()) break
                    // Muted calls keep sending silence, so the peer still sees a live call.
                    if (muted.get()) samples.fill(0)
                    output.offer(CallFrameProtocol.encode(sequence++, codec.encode(samples), cipher))
                }
            } catch (error: Throwable) {
                // Errors after close come from stopping the devices and are not reported.
                if (!closed.get()) onFailure(error)
            } finally {
                microphone?.release()
            }
        }
    }

    override fun startPlayback(
        codec: VoiceCodec,
        cipher: CallMediaCipher,
        input: InputStream,
        onAuthenticatedFrame: () -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        // Stored before the thread starts so that close() can close it and wake a blocked read.
        this.input = input
        thread(name = "offgrid-call-playback", isDaemon = true) {
            var speaker: AudioTrack? = null
            try {
                speaker = openTrack(codec).also { track = it }
                speaker.play()
                var lastSequence = -1L
                while (!closed.get()) {
                    // A null frame marks the end of the stream and ends playback without calling
                    // onFailure.
                    val frame = CallFrameProtocol.read(input) ?: break
                    // Frames at or below the last accepted sequence are skipped. lastSequence
                    // advances only after decryption and decoding succeed, so a frame that fails
                    // cannot move it.
                    if (frame.sequence <= lastSequence) continue
                    val plaintext = runCatching { cipher.decrypt(frame.sequence, frame.ciphertext) }
                        .getOrNull() ?: continue
                    val samples = runCatching { codec.decode(plaintext) }.getOrNull() ?: continue
                    lastSequence = frame.sequence
                    onAuthenticatedFrame()
                    val bytes = ByteArray(samples.size * 2)
                    // Samples become little-endian 16-bit PCM: 0x1234 is written as 0x34, then
                    // 0x12.
                    samples.forEachIndexed { index, sample ->
                        bytes[index * 2] = sample.toByte()
                        bytes[index * 2 + 1] = (sample.toInt() shr 8).toByte()
                    }
                    // In stream mode this write blocks until the track has room, which paces the
                    // loop.
                    speaker.write(bytes, 0, bytes.size)
                }
            } catch (error: Throwable) {
                if (!closed.get()) onFailure(error)
            } finally {
                speaker?.release()
            }
        }
    }

    override fun setMuted(muted: Boolean) {
        this.muted.set(muted)
    }

    override fun close() {
        // compareAndSet makes close run only once; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Stopping wakes a blocked read; each thread releases its own device when it leaves.
        runCatching { input?.close() }
        runCatching { record?.stop() }
        runCatching { track?.stop() }
    }

    @SuppressLint("MissingPermission")
    private fun openRecord(codec: VoiceCodec): AudioRecord {
        // The buffer holds at least four frames of 16-bit mono, or the platform minimum if that is
        // larger. For example, 960 samples × 2 bytes × 4 = 7680 bytes.
        val minimum = AudioRecord.getMinBufferSize(
            codec.sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            codec.sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, codec.samplesPerFrame * 2 * 4),
        )
        // A recorder that failed to initialize throws IllegalStateException here, which reaches
        // onFailure through the capture thread.
        check(record.state == AudioRecord.STATE_INITIALIZED) { "Microphone is unavailable" }
        record.startRecording()
        return record
    }

    private fun openTrack(codec: VoiceCodec): AudioTrack {
        // Uses the same four-frame floor as the microphone buffer.
        val minimum = AudioTrack.getMinBufferSize(
            codec.sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(codec.sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minimum, codec.samplesPerFrame * 2 * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }
}
