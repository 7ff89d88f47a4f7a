package com.raldera.nearby.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.raldera.nearby.backend.DiagnosticCategory
import com.raldera.nearby.backend.DiagnosticSeverity
import com.raldera.nearby.backend.DiagnosticsManager

/**
 * Rings and vibrates while a call is ringing, as the ringer mode allows; the calls channel itself
 * is silent. start and stop may be called any number of times.
 */
internal class CallAlertPlayer(
    private val context: Context,
    private val diagnostics: DiagnosticsManager,
) {
    private var ringtone: Ringtone? = null
    private var vibrating = false

    @Synchronized
    fun start() {
        if (ringtone != null || vibrating) return
        val ringerMode = context.getSystemService(AudioManager::class.java)?.ringerMode
            ?: AudioManager.RINGER_MODE_NORMAL
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            runCatching {
                ringtone = RingtoneManager.getRingtone(
                    context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                )?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
            }.onFailure(::report)
        }
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            runCatching {
                vibrator()?.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0))
                vibrating = true
            }.onFailure(::report)
        }
    }

    @Synchronized
    fun stop() {
        ringtone?.let { runCatching { it.stop() } }
        ringtone = null
        if (vibrating) runCatching { vibrator()?.cancel() }
        vibrating = false
    }

    @Suppress("DEPRECATION")
    private fun vibrator(): Vibrator? = context.getSystemService(Vibrator::class.java)

    private fun report(error: Throwable) {
        diagnostics.record(
            category = DiagnosticCategory.System,
            code = "call_alert_failed",
            message = "Incoming call could not ring or vibrate",
            severity = DiagnosticSeverity.Warning,
            details = mapOf("error" to error.javaClass.simpleName),
        )
    }

    private companion object {
        /** The calls channel's pattern, repeated from the start until stop. */
        val VIBRATION_PATTERN = longArrayOf(0, 700, 260, 700, 260, 1_100)
    }
}
