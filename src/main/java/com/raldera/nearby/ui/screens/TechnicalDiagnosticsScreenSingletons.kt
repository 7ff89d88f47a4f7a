/*
 * Holds composable lambdas as vals on an object, so each one is built once when the object
 * initializes and the same instance is handed out on every use. The receiver type decides where
 * each fits: LazyItemScope lambdas are list items (a loading spinner and empty-state cards),
 * RowScope lambdas are row content (a label, or an icon, a spacer and a label), and receiverless
 * lambdas are icon or text content.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, stateless composable lambdas used by the technical diagnostics screen.
internal object TechnicalDiagnosticsScreenSingletons {
    /**
     * The full-width box with 64dp vertical padding gives the small spinner a tall, centered row
     * of its own in the list.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 64.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
        }
    }

    /**
     * Like the other empty-state cards, this passes only a fixed heading and a fixed sentence to
     * EmptyCard.
     */
    internal val noPhoneRecordsCard: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(
            "No phone records yet",
            "Discovery and authenticated phones will appear here."
        )
    }

    internal val outboxClearCard: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(
            "Outbox clear",
            "No direct packets are waiting for delivery."
        )
    }

    internal val meshCacheEmptyCard: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(
            "Mesh cache empty",
            "No relay packets are currently stored on this phone."
        )
    }


    internal val allLevelsText: @Composable () -> Unit = { Text("All levels") }

    internal val allSystemsText: @Composable () -> Unit = { Text("All systems") }

    internal val nothingMatchesCard: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(
            "Nothing matches",
            "Change a filter or resume live updates."
        )
    }

    /**
     * The icon's content description is null, so accessibility services read only the "Stop
     * Offgrid" text beside it.
     */
    internal val stopOffgridContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PowerSettingsNew, null)
        Spacer(Modifier.width(8.dp))
        Text("Stop Offgrid")
    }

    internal val pingText: @Composable RowScope.() -> Unit = { Text("Ping") }

    /**
     * The icon is fixed at 18dp with a 6dp gap, while the Stop Offgrid icon keeps its default size
     * and an 8dp gap.
     */
    internal val disconnectContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.LinkOff, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Disconnect")
    }

    internal val retryText: @Composable RowScope.() -> Unit = { Text("Retry") }


    /**
     * Unlike the row icons, this has no text beside it, so its content description is its only
     * accessible label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, "Refresh now")
    }

    internal val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
