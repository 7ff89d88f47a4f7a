/*
 * Holds the conversation screen's icons, button labels, titles and a preview as composable lambdas
 * stored as fields of one object. Each lambda is built once, so every caller gets the same
 * instance instead of a new lambda on each composition. Icons pass a contentDescription only where
 * the icon needs a spoken label.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.raldera.nearby.ui.model.PreviewData

internal object ConversationScreenSingletons {
  /**
   * The "Back" description is read by accessibility services, while the photo and alert icons
   * below pass null and are treated as decorative.
   */
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "Back",
    )
  }

  internal val addPhotoAlternateIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.AddPhotoAlternate,
      contentDescription = null,
    )
  }

  internal val notificationsActiveIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.NotificationsActive,
      contentDescription = null,
    )
  }

  /**
   * The white tint overrides the default content color that the other icons inherit.
   */
  internal val closePhotoIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "Close photo",
      tint = Color.White,
    )
  }

  /**
   * The RowScope receiver matches the content slot type of Material 3 buttons, so these labels can
   * be passed straight in as button content.
   */
  internal val dismissText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Dismiss")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  internal val sendUrgentAlertText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Send urgent alert")
  }

  internal val sendUrgentAlertTitle: @Composable () -> Unit = @Composable {
    Text(text = "Send urgent alert?")
  }

  internal val urgentAlertText: @Composable () -> Unit = @Composable {
    Text(text = "Urgent alert")
  }

  internal val photoText: @Composable () -> Unit = @Composable {
    Text(text = "Photo")
  }

  internal val messageText: @Composable () -> Unit = @Composable {
    Text(text = "Message")
  }

  internal val acceptText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Accept")
  }

  internal val declineText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Decline")
  }

  /**
   * Renders the screen with sample data for a Compose preview.
   */
  internal val preview: @Composable () -> Unit = @Composable {
    val person = PreviewData.person("alex")
    // If the sample map has no "alex" entry, orEmpty gives an empty list and the screen shows no
    // messages instead of failing.
    val messages = PreviewData.messages["alex"].orEmpty()
    ConversationScreen(
      person = person,
      messages = messages,
    )
  }
}
