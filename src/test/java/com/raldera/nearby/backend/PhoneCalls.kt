package com.raldera.nearby.backend

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.raldera.nearby.OffgridApplication
import com.raldera.nearby.call.CallPhase
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallStartResult
import com.raldera.nearby.call.OffgridCallService
import com.raldera.nearby.call.TelecomCallsShadow
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The calls of a phone in the runner. A command comes in the file <air>/<radio>.do as
 * "<tag> call <peer id>", "<tag> answer" or "<tag> decline" (the incoming call notification's
 * actions), "<tag> hangup" (the ongoing call notification's action), "<tag> rangetest on|off" (the
 * diagnostics switch's setting), "<tag> telecom on|off" (whether the host has a telecom service),
 * "<tag> relay <server url>|off" (the internet relay setting), "<tag> linked <peer id>" (whether
 * the direct link is up) or "<tag> heard" (the bytes of audio played so far), and is acknowledged as "done <tag> <result>". Events: "call <call id>
 * <phase> [end reason] <routes>",
 * "incoming <call id>" (the incoming call notification), "audio <call id>" (a second of the peer's
 * audio played while active), "sound <call id>" (some of it not silence), "missed <call id>" (in
 * the call history, with its notification) and "cleared <call id>".
 * Robolectric plays the system: it runs what the app sends its call service, TelecomCallsShadow is
 * its telecom service, and its microphone gives silence at a real microphone's pace.
 */
internal class PhoneCalls(
    private val app: OffgridApplication,
    private val air: File,
    private val radio: String,
    private val say: (String) -> Unit,
) {
    private val runtime = CallRuntime.get(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val played = AtomicLong()
    private val sounding = AtomicLong()
    private val whenActive = mutableMapOf<String, Pair<Long, Long>>()
    private var service: ServiceController<OffgridCallService>? = null
    private var startId = 0
    private var lastCallId: String? = null

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_OWN_CALLS)
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            played.addAndGet(bytes.size.toLong())
            if (bytes.any { it != 0.toByte() }) sounding.incrementAndGet()
        }
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(1_000L * size / record.sampleRate)
                    audioData.fill(0, offset, offset + size)
                    return size
                }
            }
        }
    }

    fun step() {
        runCallService()
        runCommand()
        val session = runtime.coordinator.state.value
        lastCallId?.takeIf { it != session?.callId }?.let { say("cleared $it") }
        lastCallId = session?.callId
        if (session != null) {
            say(
                listOfNotNull("call", session.callId, session.phase.name, session.endReason?.name, session.routes.sorted().joinToString(","))
                    .joinToString(" "),
            )
            if (session.phase == CallPhase.Ringing && posted().any { it.fullScreenIntent != null }) say("incoming ${session.callId}")
            if (session.phase == CallPhase.Active) {
                val (playedBefore, soundingBefore) = whenActive.getOrPut(session.callId) { played.get() to sounding.get() }
                if (played.get() - playedBefore >= 32_000) say("audio ${session.callId}")
                if (sounding.get() > soundingBefore) say("sound ${session.callId}")
            }
        }
        if (posted().any { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().startsWith("Missed call from") }) {
            runtime.history.missedCalls().forEach { say("missed ${it.callId}") }
        }
    }

    private fun posted(): List<Notification> = notifications.allNotifications

    /** Each command the app sends its call service goes to the running service, created when needed. */
    private fun runCallService() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != OffgridCallService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(OffgridCallService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }

    private fun runCommand() {
        val file = File(air, "$radio.do")
        if (!file.exists()) return
        val words = file.readText().trim().split(' ')
        file.delete()
        val result = when (words.getOrNull(1)) {
            "call" -> when (val started = runtime.coordinator.startOutgoing(words[2])) {
                is CallStartResult.Started -> "Started ${started.callId}"
                else -> started.toString()
            }
            "answer" -> tap("Answer")
            "decline" -> tap("Decline")
            "hangup" -> tap("Hang up")
            "rangetest" -> app.callRangeTestSettingsStore.setEnabled(words[2] == "on").isSuccess.toString()
            "telecom" -> (words[2] == "on").also { TelecomCallsShadow.available = it }.toString()
            "relay" -> relay(words[2]).toString()
            "heard" -> played.get().toString()
            "linked" -> app.repository.snapshot.value.peers.any { it.deviceId == words[2] && it.isConnected }.toString()
            else -> "unknown"
        }
        say("done ${words[0]} $result")
    }

    /** Turns the internet relay on at that server, as in Settings, or "off"; the host's network has internet. */
    private fun relay(serverUrl: String): Boolean {
        PhoneHarness.giveInternet(app)
        val result = if (serverUrl == "off") app.setRelayEnabled(false) else app.updateRelaySettings(true, serverUrl)
        return result.isSuccess
    }

    /** Sends a call notification's action, as a tap on it does. */
    private fun tap(title: String): String {
        val action = posted().flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == title }
            ?: return "no $title action"
        action.actionIntent.send()
        return "tapped"
    }
}
