/*
 * Shared Compose building blocks for the nearby screens: a card surface, pill badges, captions,
 * section headers, an initials avatar with a presence dot, two fixed-height buttons that share one
 * content row, and helpers that turn connection quality and signal strength into text. Colours
 * come from MaterialTheme plus the signalColors extension, so active badges and the avatar's
 * presence dot use the same available tint. Every composable here is stateless: callers pass text,
 * model objects and click handlers, and SectionHeader reuses SignalBadge for its trailing badge.
 */
package com.raldera.nearby.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.raldera.nearby.ui.model.ConnectionQuality
import com.raldera.nearby.ui.model.Person
import com.raldera.nearby.ui.model.Presence
import com.raldera.nearby.ui.model.SignalStrength
import com.raldera.nearby.ui.theme.signalColors

@Composable
fun DiscoveryDetailsIcon() {
    // The icon carries no click handler, so any action comes from the element that hosts it; the
    // fixed content description is what accessibility services read.
    Icon(Icons.Outlined.MoreHoriz, contentDescription = "Discovery details")
}

/** A surface card holding a column of content. */
@Composable
fun SignalCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        // The caller's modifier goes to the Surface and the padding goes to the inner Column, so
        // the card's colour and shape also cover the padded area.
        Column(Modifier.padding(contentPadding), content = content)
    }
}

/** A small pill with a label; active marks a live state, inverse a status on a card. */
@Composable
fun SignalBadge(
    text: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    inverse: Boolean = false,
) {
    // inverse is checked before active, so a badge with both flags set takes the inverse colours;
    // content below uses the same order, which keeps each container and text colour pair matched.
    val container = when {
        inverse -> MaterialTheme.colorScheme.inverseSurface
        active -> MaterialTheme.signalColors.availableContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val content = when {
        inverse -> MaterialTheme.colorScheme.inverseOnSurface
        active -> MaterialTheme.signalColors.available
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = container) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = content,
        )
    }
}

/** A small upper-case caption above a title. */
@Composable
fun SignalLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() does not depend on the device locale, so the caption looks the same in
    // every locale; callers pass normal-case text.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A section title with an optional status text or badge at its end. */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    status: String? = null,
    badge: String? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width left over after the status and badge, which
        // pushes them to the end of the row; a long title shrinks before they do.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
        // Status and badge are independent; when both are given they sit side by side, status
        // first, with no gap between them.
        status?.let {
            Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        badge?.let { SignalBadge(it) }
    }
}

/** A round avatar with the person's initials and a presence dot. */
@Composable
fun PersonAvatar(
    person: Person,
    modifier: Modifier = Modifier,
    diameter: Dp = 44.dp,
    size: Dp = diameter,
) {
    // size defaults to diameter, so either one sets the avatar size; when both are passed, size
    // wins and diameter has no effect.
    Box(modifier.size(size)) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(
                    if (person.isFriend) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = person.initials,
                style = if (size >= 60.dp) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (person.isFriend) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The dot appears only for an Available person who is not blocked; it is a quarter of the
        // size, 11 dp for the default 44 dp, and sits over the bottom-right of the circle.
        if (person.presence == Presence.Available && !person.isBlocked) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(size / 4)
                    .clip(CircleShape)
                    .background(MaterialTheme.signalColors.available),
            )
        }
    }
}

/**
 * A filled 48 dp button; its icon parameter comes before modifier, unlike SecondarySignalButton,
 * so named arguments keep calls to the two consistent.
 */
@Composable
fun PrimarySignalButton(
    text: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    Button(onClick = onClick, modifier = modifier.height(48.dp), shape = MaterialTheme.shapes.medium) {
        SignalButtonContent(text, icon)
    }
}

/**
 * The outlined counterpart, with the same height, shape and shared content row as the primary
 * button.
 */
@Composable
fun SecondarySignalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    OutlinedButton(onClick = onClick, modifier = modifier.height(48.dp), shape = MaterialTheme.shapes.medium) {
        SignalButtonContent(text, icon)
    }
}

@Composable
private fun SignalButtonContent(text: String, icon: ImageVector?) {
    // The icon has no content description because the text already labels the button; the 8 dp
    // spacer is added only when an icon is present.
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

fun ConnectionQuality.connectionQualityLabel(): String = when (this) {
    ConnectionQuality.High -> "High"
    ConnectionQuality.Medium -> "Medium"
    ConnectionQuality.Low -> "Low"
    // Unknown is shown as "Measuring"; because the when is exhaustive, a new quality value will
    // not compile until it gets a label here.
    ConnectionQuality.Unknown -> "Measuring"
}

/** One line about how the person is reached, for the connection fact of a contact. */
fun Person.signalDescription(): String {
    val strength = when (signal) {
        SignalStrength.Strong -> "Strong signal"
        SignalStrength.Medium -> "Medium signal"
        SignalStrength.Fading -> "Fading signal"
    }
    // Any non-null connection adds the "Direct link" prefix, so Fading with a link reads "Direct
    // link · Fading signal"; the connection's own quality is not used in this text.
    return connection?.let { "Direct link · $strength" } ?: strength
}
