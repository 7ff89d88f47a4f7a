/*
 * Top-level values hold composable lambdas, so each lambda is created once and every caller of a
 * given value gets the same object. The header and placeholder lambdas take a LazyItemScope
 * receiver, so they can be passed as item content in a lazy list. Each header puts 22dp of space
 * above its SectionHeader and 4dp below it.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldera.nearby.ui.components.SectionHeader
import com.raldera.nearby.ui.model.PreviewData

/**
 * Shared composable lambdas for the People screen: section headers, the empty-list
 * placeholder, the top-bar settings icon and the preview screens.
 */
@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal val friendsHeader: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(22.dp))
    SectionHeader("Friends")
    Spacer(Modifier.height(4.dp))
}

/**
 * Uses the same 22dp and 4dp spacing as the Friends header. A spacing change made to one header
 * has to be copied to all three to keep the sections even.
 */
@Suppress("ktlint:standard:property-naming")
internal val nearbyHeader: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(22.dp))
    SectionHeader("Nearby")
    Spacer(Modifier.height(4.dp))
}

/**
 * Same layout as the other two headers; only the title text differs.
 */
@Suppress("ktlint:standard:property-naming")
internal val blockedHeader: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(22.dp))
    SectionHeader("Blocked")
    Spacer(Modifier.height(4.dp))
}

/**
 * The tint is read from the MaterialTheme in effect where the icon is composed, so it follows that
 * theme's onBackground color.
 */
@Suppress("ktlint:standard:property-naming")
internal val peopleSettingsIcon: @Composable (() -> Unit) =
    {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "Settings",
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }

/**
 * Passes a fixed message to EmptyListRow.
 */
@Suppress("ktlint:standard:property-naming")
internal val noFriendsYetRow: @Composable (LazyItemScope.() -> Unit) =
    { EmptyListRow("No friends yet") }

// Preview with nearby access enabled.
@Suppress("ktlint:standard:property-naming")
internal val peopleScreenPreview: @Composable (() -> Unit) = {
    PeopleScreen(PreviewData.people, true, null, {}, {})
}

// Preview with nearby access disabled.
@Suppress("ktlint:standard:property-naming")
internal val peopleScreenNoAccessPreview: @Composable (() -> Unit) = {
    PeopleScreen(PreviewData.people, false, "Nearby access is off", {}, {})
}
