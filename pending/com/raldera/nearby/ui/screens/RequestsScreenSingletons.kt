/*
 * Holds the fixed pieces of the friend-request and knock UI as composable lambdas kept in vals: a
 * back arrow, two empty-state sections, an explanation line and a button label. Each lambda is
 * created once, on first use of the object, and every reader gets that same instance.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object RequestsScreenSingletons {

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item;
     * the knocks section below has the same shape.
     */
    internal val noFriendRequestsSection: @Composable LazyItemScope.() -> Unit = {
        EmptyRequestSection(
            "No friend requests",
            "People who want to connect will wait here for your answer."
        )
    }

    internal val noKnocksWaitingSection: @Composable LazyItemScope.() -> Unit = {
        EmptyRequestSection(
            "No knocks waiting",
            "Short nearby messages will stay here until you reply or dismiss them."
        )
    }

    /**
     * Color and text style come from MaterialTheme while composing, so the text follows whatever
     * theme wraps it.
     */
    internal val requestsExplanationText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Friend requests need your approval. Knocks are direct and only arrive while someone is within range.",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The RowScope receiver matches the content slot of Row-based containers such as Material3
     * buttons.
     */
    internal val viewProfileText: @Composable RowScope.() -> Unit = {
        Text("View profile")
    }
}
