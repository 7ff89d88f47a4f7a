/*
 * Shows the details of one nearby person as a scrolling list: a header, a card of connection and
 * relationship facts, message and find buttons, a card of toggles for friends only, and a block
 * button. The screen holds no state of its own. Every value comes in as a parameter, and every
 * user action goes out through a callback, so the caller must pass new values for any change to
 * appear. FriendshipState decides which items are built: Blocked removes messaging and the block
 * button, and Friend adds the settings card and a Finding fact. UWB rows also depend on the local
 * capability and on whether the peer advertises "uwb-v1".
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.LocationSearching
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.raldera.nearby.backend.FriendshipState
import com.raldera.nearby.backend.LocalUwbCapability
import com.raldera.nearby.backend.hasSharedUwbSecurity
import com.raldera.nearby.ui.components.PersonAvatar
import com.raldera.nearby.ui.components.PrimarySignalButton
import com.raldera.nearby.ui.components.SecondarySignalButton
import com.raldera.nearby.ui.components.SignalBadge
import com.raldera.nearby.ui.components.SignalCard
import com.raldera.nearby.ui.components.connectionQualityLabel
import com.raldera.nearby.ui.components.signalDescription
import com.raldera.nearby.ui.model.Person
import com.raldera.nearby.ui.model.Presence
import com.raldera.nearby.ui.theme.SignalTheme

/**
 * Every callback defaults to a no-op, so a caller can wire only the actions it handles.
 * onFindPerson is the only nullable callback, and when it is null the Find button is left out.
 */
@Composable
fun PersonDetailScreen(
    person: Person,
    friendshipState: FriendshipState,
    isFavorite: Boolean,
    prominentAlerts: Boolean,
    nearbyAlerts: Boolean,
    localUwbCapability: LocalUwbCapability = LocalUwbCapability(),
    peerCapabilities: Set<String> = emptySet(),
    allowFinding: Boolean = false,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onSendFriendRequest: () -> Unit = {},
    onAcceptFriendRequest: () -> Unit = {},
    onRemoveFriend: () -> Unit = {},
    onBlockPerson: () -> Unit = {},
    onUnblockPerson: () -> Unit = {},
    onFavoriteChange: (Boolean) -> Unit = {},
    onProminentAlertsChange: (Boolean) -> Unit = {},
    onNearbyAlertsChange: (Boolean) -> Unit = {},
    onAllowFindingChange: (Boolean) -> Unit = {},
    onOpenConversation: () -> Unit = {},
    onFindPerson: (() -> Unit)? = null,
) {
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { ContactInfoTopBar(onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header gets only the person and the friendship state, because its badges need
            // nothing else.
            item { CompactPersonHero(person, friendshipState) }
            item {
                // The overview card receives only the friendship-changing callbacks. Blocking is
                // handled by the separate button at the bottom, and unblocking goes through this
                // card's action button.
                ContactOverviewCard(
                    person = person,
                    friendshipState = friendshipState,
                    localUwbCapability = localUwbCapability,
                    peerCapabilities = peerCapabilities,
                    onSendFriendRequest = onSendFriendRequest,
                    onAcceptFriendRequest = onAcceptFriendRequest,
                    onRemoveFriend = onRemoveFriend,
                    onUnblockPerson = onUnblockPerson,
                )
            }
            // The conversation opens for anyone not blocked; finding only when UWB can range.
            if (friendshipState != FriendshipState.Blocked) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PrimarySignalButton("Message", onOpenConversation, Icons.AutoMirrored.Outlined.Chat, Modifier.weight(1f))
                        // The Find button is built only when a find callback was supplied, so the
                        // caller decides whether finding is offered here.
                        onFindPerson?.let {
                            SecondarySignalButton("Find", it, Modifier.weight(1f), Icons.Outlined.LocationSearching)
                        }
                    }
                }
            }
            // Favorite, alert and finding toggles appear only for friends. For any other state the
            // card and its label are not built at all.
            if (friendshipState == FriendshipState.Friend) {
                item { SectionLabel("Friend settings") }
                item {
                    SignalCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
                        SettingRow(
                            icon = if (isFavorite) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                            title = "Favorite",
                            subtitle = "Keep this person at the top",
                            checked = isFavorite,
                            onCheckedChange = onFavoriteChange,
                        )
                        SettingDivider()
                        SettingRow(
                            icon = if (prominentAlerts) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsNone,
                            title = "Prominent alerts",
                            subtitle = "Make their messages and calls stand out",
                            checked = prominentAlerts,
                            onCheckedChange = onProminentAlertsChange,
                        )
                        SettingDivider()
                        SettingRow(
                            icon = Icons.Outlined.RadioButtonChecked,
                            title = "Nearby alert",
                            subtitle = "Notify me when they return to range",
                            checked = nearbyAlerts,
                            onCheckedChange = onNearbyAlertsChange,
                        )
                        // The finding toggle needs both local UWB hardware and a peer that
                        // advertises "uwb-v1". It does not check security compatibility or
                        // readiness, so the toggle can show while the Finding fact reads "Not
                        // compatible with this phone". substringBefore(' ') keeps the first word
                        // of the name, for example "Ana Lima" becomes "Ana", and a name without a
                        // space is used whole.
                        if (localUwbCapability.hardwareSupported && peerCapabilities.contains("uwb-v1")) {
                            SettingDivider()
                            SettingRow(
                                icon = Icons.Outlined.LocationSearching,
                                title = "Allow finding me",
                                subtitle = "Let ${person.name.substringBefore(' ')} find you without asking",
                                checked = allowFinding,
                                onCheckedChange = onAllowFindingChange,
                            )
                        }
                    }
                }
            }
            // The block button appears for every state except Blocked, so a blocked person can
            // only be unblocked through the overview card.
            if (friendshipState != FriendshipState.Blocked) {
                item {
                    TextButton(onClick = onBlockPerson, modifier = Modifier.fillMaxWidth()) {
                        Text("Block")
                    }
                }
            }
        }
    }
}

/**
 * Builds its own top bar from a Row. statusBarsPadding keeps the 56dp row below the status bar,
 * and the divider underneath sits below the padded row.
 */
@Composable
private fun ContactInfoTopBar(onBack: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.background) {
        Column(horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, content = PersonDetailScreenSingletons.backIcon)
                Spacer(Modifier.width(2.dp))
                Text(
                    text = "Contact info",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

@Composable
private fun CompactPersonHero(person: Person, friendshipState: FriendshipState) {
    // The column is centred horizontally, so the avatar, the name and the badge row all stack down
    // the middle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PersonAvatar(person = person, diameter = 72.dp)
        Spacer(Modifier.height(10.dp))
        Text(
            text = person.name,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A live connection takes priority over presence. With a connection the text becomes
            // "Direct · " plus the quality label, and without one the three Presence values map to
            // plain words.
            val presence = person.connection
                ?.let { "Direct · ${it.quality.connectionQualityLabel()}" }
                ?: when (person.presence) {
                    Presence.Available -> "Available"
                    Presence.Busy -> "Busy"
                    Presence.Away -> "Away"
                }
            // The badge is highlighted when there is a connection or the person is Available, so
            // Busy or Away without a connection shows as inactive.
            SignalBadge(
                text = presence,
                active = person.connection != null || person.presence == Presence.Available,
            )
            // A second badge comes from the friendship state. None returns null, so no
            // relationship badge is drawn.
            friendshipState.relationshipBadge()?.let { (label, active) ->
                SignalBadge(text = label, active = active)
            }
        }
    }
}

@Composable
private fun ContactOverviewCard(
    person: Person,
    friendshipState: FriendshipState,
    localUwbCapability: LocalUwbCapability,
    peerCapabilities: Set<String>,
    onSendFriendRequest: () -> Unit,
    onAcceptFriendRequest: () -> Unit,
    onRemoveFriend: () -> Unit,
    onUnblockPerson: () -> Unit,
) {
    SignalCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        // The order of the checks matters. Blocked comes first and hides connection details even
        // while a connection exists. Next comes a live connection, then any presence other than
        // Away, which shows the person's note or "Nearby now". Only Away with no connection
        // reaches the fallback text.
        val connectionText = when {
            friendshipState == FriendshipState.Blocked -> "Blocked"
            person.connection != null -> person.signalDescription()
            person.presence != Presence.Away -> person.note ?: "Nearby now"
            else -> "Not nearby · other routes may still deliver"
        }
        ContactFact("Connection", connectionText)
        // Link quality and radio path facts are added only while a connection object exists. Each
        // fact is separated by a spacer, a divider and another spacer.
        person.connection?.let { connection ->
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Spacer(Modifier.height(10.dp))
            ContactFact("Link quality", connection.quality.connectionQualityLabel())
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Spacer(Modifier.height(10.dp))
            // The radio path text is fixed; it never reflects the actual radio in use.
            ContactFact("Radio path", "Managed by Google Nearby · exact radio not reported")
        }
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(10.dp))
        ContactFact("Relationship", friendshipState.relationshipDescription())
        // The Finding fact appears under the same Friend condition as the settings card, so the
        // two always appear together.
        if (friendshipState == FriendshipState.Friend) {
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Spacer(Modifier.height(10.dp))
            ContactFact("Finding", findingDescription(person, localUwbCapability, peerCapabilities))
        }
        Spacer(Modifier.height(14.dp))
        // The card always ends with exactly one action button, chosen by the friendship state.
        FriendshipActionButton(
            friendshipState = friendshipState,
            modifier = Modifier.fillMaxWidth(),
            onSendFriendRequest = onSendFriendRequest,
            onAcceptFriendRequest = onAcceptFriendRequest,
            onRemoveFriend = onRemoveFriend,
            onUnblockPerson = onUnblockPerson,
        )
    }
}

@Composable
private fun FriendshipActionButton(
    friendshipState: FriendshipState,
    modifier: Modifier = Modifier,
    onSendFriendRequest: () -> Unit,
    onAcceptFriendRequest: () -> Unit,
    onRemoveFriend: () -> Unit,
    onUnblockPerson: () -> Unit,
) {
    // Each FriendshipState maps to one button. Only IncomingPending uses the primary style, so
    // accepting a request stands out most.
    when (friendshipState) {
        FriendshipState.None -> SecondarySignalButton(
            text = "Add friend",
            onClick = onSendFriendRequest,
            icon = Icons.Outlined.GroupAdd,
            modifier = modifier,
        )
        // While a request is outgoing, the button is disabled and its click does nothing, so no
        // callback can fire. The height is set here because this button is not one of the signal
        // button components.
        FriendshipState.OutgoingPending -> OutlinedButton(
            onClick = {},
            enabled = false,
            modifier = modifier.height(48.dp),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text("Request sent")
        }
        FriendshipState.IncomingPending -> PrimarySignalButton(
            text = "Accept friend request",
            onClick = onAcceptFriendRequest,
            icon = Icons.Outlined.GroupAdd,
            modifier = modifier,
        )
        FriendshipState.Friend -> SecondarySignalButton(
            text = "Remove friend",
            onClick = onRemoveFriend,
            icon = Icons.Outlined.FavoriteBorder,
            modifier = modifier,
        )
        FriendshipState.Blocked -> SecondarySignalButton(
            text = "Unblock person",
            onClick = onUnblockPerson,
            icon = Icons.Outlined.Block,
            modifier = modifier,
        )
    }
}

@Composable
private fun SettingRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable makes the whole row one switch target that calls onCheckedChange with the
    // opposite of checked. It is applied before padding, so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description. It turns primary-coloured when
        // the setting is on, as does the star or bell icon the caller chooses.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(8.dp))
        // The whole row is toggleable, so the switch only mirrors the state.
        Switch(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.clearAndSetSemantics {},
        )
    }
}

@Composable
private fun SettingDivider() {
    // The 48dp start inset roughly lines the divider up with the row titles, which begin after
    // 14dp padding, a 21dp icon and a 12dp spacer, 47dp in total.
    HorizontalDivider(
        modifier = Modifier.padding(start = 48.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
private fun ContactFact(label: String, value: String) {
    // The label column has a fixed width of 94dp and the value fills the rest. Top alignment keeps
    // the label level with the first line when a value wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            modifier = Modifier.width(94.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * The when has no else branch, so it must list every FriendshipState. A new state will not compile
 * until it is added here.
 */
private fun FriendshipState.relationshipDescription(): String = when (this) {
    FriendshipState.None -> "Not friends"
    FriendshipState.OutgoingPending -> "Friend request sent"
    FriendshipState.IncomingPending -> "Friend request waiting"
    FriendshipState.Friend -> "Friend"
    FriendshipState.Blocked -> "Blocked"
}

/**
 * Returns a badge label and whether it is highlighted, or null for no badge. Only IncomingPending
 * is highlighted, marking a request that is waiting for this user.
 */
private fun FriendshipState.relationshipBadge(): Pair<String, Boolean>? = when (this) {
    FriendshipState.None -> null
    FriendshipState.OutgoingPending -> "Request sent" to false
    FriendshipState.IncomingPending -> "Friend request" to true
    FriendshipState.Friend -> "Friend" to false
    FriendshipState.Blocked -> "Blocked" to false
}

/**
 * The checks run from the peer side to the local side: the peer's "uwb-v1" flag, then local
 * hardware, then shared security, then local readiness. For example, with a peer that advertises
 * "uwb-v1", supported hardware and shared security but readiness false, the result is "Available
 * on both phones · setup needed here".
 */
private fun findingDescription(
    person: Person,
    localCapability: LocalUwbCapability,
    peerCapabilities: Set<String>,
): String = when {
    !peerCapabilities.contains("uwb-v1") ->
        "Not available on ${person.name.substringBefore(' ')}'s phone"
    !localCapability.hardwareSupported -> "Available on their phone, not this one"
    !hasSharedUwbSecurity(localCapability, peerCapabilities) -> "Not compatible with this phone"
    !localCapability.ready -> "Available on both phones · setup needed here"
    else -> "Available on both phones"
}

@Preview(showBackground = true)
@Composable
private fun PersonDetailScreenPreview() {
    SignalTheme {
        // The arguments are positional: the person, Friend, the favorite, prominent and nearby
        // flags all true, a capability, a peer set containing "uwb-v1", and allowFinding true.
        // Friend state makes the settings card and the Finding fact render.
        PersonDetailScreen(samplePeople.first(), FriendshipState.Friend, true, true, true, LocalUwbCapability(true, true, true, true, true, true, true, true, false), setOf("uwb-v1"), true)
    }
}
