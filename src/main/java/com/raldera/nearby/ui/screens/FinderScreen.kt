/*
 * Renders a screen that tracks another person's distance and direction during a UWB ranging
 * session. All of its content comes from the passed-in UwbSessionState and LocalUwbCapability, and
 * the screen keeps no state of its own. FinderScreen lays out an avatar, a phase badge, a circular
 * dial, a distance readout and a hint line, and each of these reads session.phase to choose its
 * text or graphic. Leaving and stopping are handed back to the caller through onBack and onStop.
 */
package com.raldera.nearby.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LocationSearching
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.raldera.nearby.backend.FindPhase
import com.raldera.nearby.backend.LocalUwbCapability
import com.raldera.nearby.backend.UwbSessionState
import com.raldera.nearby.ui.components.PersonAvatar
import com.raldera.nearby.ui.components.SecondarySignalButton
import com.raldera.nearby.ui.components.SignalBadge
import com.raldera.nearby.ui.model.Person
import java.util.Locale

@Composable
fun FinderScreen(person: Person, session: UwbSessionState, localCapability: LocalUwbCapability, modifier: Modifier = Modifier, onBack: () -> Unit = {}, onStop: () -> Unit = {}) {
    // The system back gesture calls the same onBack as the top-bar arrow and the Done button, so
    // all exits share one path.
    BackHandler(onBack = onBack)
    Scaffold(modifier.fillMaxSize(), topBar = { FinderTopBar(onBack) }, containerColor = MaterialTheme.colorScheme.background) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(horizontal = 22.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            PersonAvatar(person, size = 66.dp)
            Spacer(Modifier.height(12.dp))
            // Only the first word of the name is shown, for example "Ana Ruiz" gives "Finding
            // Ana". A name with no space is shown whole.
            Text("Finding " + person.name.substringBefore(' '), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            // The badge is drawn as active only while the session is in Ranging.
            SignalBadge(phaseLabel(session.phase), active = session.phase == FindPhase.Ranging)
            Spacer(Modifier.height(34.dp))
            RangingDial(session, localCapability)
            Spacer(Modifier.height(28.dp))
            // A reported distance is shown in every phase. Without a distance the text falls back
            // by phase, and Idle, Requesting, AwaitingApproval and Connecting all show
            // "Connecting…".
            Text(session.distanceMeters?.let { formatDistance(it) } ?: when (session.phase) {
                FindPhase.Ranging -> "Searching…"; FindPhase.Error -> "Unavailable"; FindPhase.Ended -> "Session ended"; else -> "Connecting…"
            }, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            // A message set on the session replaces the hint that is worked out from the phase and
            // the device capability.
            Text(session.message ?: directionHelp(session, localCapability), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Spacer(Modifier.weight(1f))
            // isLive decides whether the bottom button stops the session or only leaves the
            // screen.
            if (session.isLive) SecondarySignalButton("Stop finding", onStop, Modifier.fillMaxWidth(), Icons.Outlined.Close)
            else SecondarySignalButton("Done", onBack, Modifier.fillMaxWidth())
        }
    }
}

@Composable private fun RangingDial(session: UwbSessionState, capability: LocalUwbCapability) {
    val ring = MaterialTheme.colorScheme.outlineVariant; val pulse = MaterialTheme.colorScheme.primary; val az = session.azimuthDegrees
    Box(Modifier.size(228.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)).border(1.dp, ring, CircleShape), contentAlignment = Alignment.Center) {
        // The outer ring is inset 17dp on each side, so the 228dp box leaves 194dp, and the faint
        // inner ring has a radius of 0.31 × 194 ≈ 60dp.
        Canvas(Modifier.fillMaxSize().padding(17.dp)) { drawCircle(ring, style = Stroke(1.dp.toPx())); drawCircle(pulse.copy(alpha = 0.22f), size.minDimension * 0.31f, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round)) }
        when {
            // The branches are checked in order, so the direction arrow needs all three conditions
            // at once. rotate takes degrees, so 90 points the arrow right. toInt truncates the
            // spoken angle, so 45.9 is read as "45 degrees".
            session.phase == FindPhase.Ranging && capability.azimuthSupported && az != null -> Icon(Icons.Filled.Navigation, "Direction ${az.toInt()} degrees", Modifier.size(98.dp).rotate(az), tint = pulse)
            // AwaitingApproval gets no spinner and falls through to the static search icon.
            session.phase == FindPhase.Requesting || session.phase == FindPhase.Connecting -> CircularProgressIndicator(Modifier.size(58.dp), strokeWidth = 3.dp)
            else -> Icon(Icons.Outlined.LocationSearching, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable private fun FinderTopBar(onBack: () -> Unit) {
    // statusBarsPadding keeps the 62dp row below the system status bar.
    Surface(color = MaterialTheme.colorScheme.background) { Column { Row(Modifier.fillMaxWidth().statusBarsPadding().height(62.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }; Spacer(Modifier.width(4.dp)); Text("Find nearby", style = MaterialTheme.typography.titleMedium)
    }; HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) } }
}

/**
 * Below 1 m the value is truncated to whole centimetres, so 0.456 gives "45 cm". Below 10 m it
 * keeps two decimals, so 3.14159 gives "3.14 m", and from 10 m it keeps one, so 12.34 gives "12.3
 * m". The decimal separator follows the device locale.
 */
private fun formatDistance(m: Float): String = when { m < 1f -> "${(m * 100).toInt()} cm"; m < 10f -> String.format(Locale.getDefault(), "%.2f m", m); else -> String.format(Locale.getDefault(), "%.1f m", m) }
/**
 * This when has no else, so it must cover every FindPhase value, and adding a phase requires
 * adding a label here.
 */
private fun phaseLabel(p: FindPhase) = when (p) { FindPhase.Idle -> "Ready"; FindPhase.Requesting -> "Request sent"; FindPhase.AwaitingApproval -> "Approval needed"; FindPhase.Connecting -> "Connecting"; FindPhase.Ranging -> "Live ranging"; FindPhase.Error -> "Could not connect"; FindPhase.Ended -> "Ended" }
/**
 * The checks run in order. Any phase other than Ranging gets the generic hint, and while ranging a
 * reported azimuth wins. Without one, the hint tells apart hardware that supports direction but
 * has no reading yet from hardware that can only measure distance.
 */
private fun directionHelp(session: UwbSessionState, capability: LocalUwbCapability) = if (session.phase != FindPhase.Ranging) "Keep both phones nearby." else if (session.azimuthDegrees != null) "Point your phone forward." else if (capability.azimuthSupported) "Direction unavailable." else "Distance only."

@Composable private fun BackIcon() { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
