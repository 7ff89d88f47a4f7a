/*
 * Keeps the reusable parts of the person detail UI as composable lambdas stored in vals: a contact
 * settings header, a red block action, a back arrow, a sent-request label and a preview. Each
 * lambda is built once, when the object is first used, and then shared by every reader.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldera.nearby.backend.FriendshipState
import com.raldera.nearby.ui.components.SectionHeader
import com.raldera.nearby.ui.model.PreviewData

object PersonDetailScreenSingletons {

    /**
     * The 2dp spacer adds a small gap above the section header inside the same list item.
     */
    internal val contactSettingsHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
        SectionHeader("Contact settings")
    }

    /**
     * The text beside the icon already names the action, so the icon has no content description.
     * Both the icon and the text use the theme's error color, and an 8dp spacer separates the 18dp
     * icon from the label.
     */
    internal val blockThisPersonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Block,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Spacer(Modifier.width(8.dp))
        Text("Block this person", color = MaterialTheme.colorScheme.error)
    }

    /**
     * With no receiver, this fits slots typed as a plain composable lambda, such as a top app
     * bar's navigationIcon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }

    /**
     * Uses the same 18dp icon and 8dp spacing as the block action, so the two row contents line
     * up.
     */
    internal val friendRequestSentContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.GroupAdd, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Friend request sent")
    }

    // Preview content: a sample person shown as a friend.
    internal val preview: @Composable () -> Unit = {
        PersonDetailScreen(PreviewData.person("alex"), FriendshipState.Friend, true, true, false)
    }
}
