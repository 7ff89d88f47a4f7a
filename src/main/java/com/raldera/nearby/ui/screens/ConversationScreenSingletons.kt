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

/**
 * Holds content lambdas that capture nothing, each created once and shared, so passing one as a
 * parameter gives the same instance on every recomposition.
 */
internal object ConversationScreenSingletons {
  internal val `lambda$485470828`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "Back",
    )
  }

  /**
   * A null contentDescription marks the icon as decorative, so screen readers skip it.
   */
  internal val `lambda$_1942388697`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.AddPhotoAlternate,
      contentDescription = null,
    )
  }

  internal val `lambda$289315920`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.NotificationsActive,
      contentDescription = null,
    )
  }

  /**
   * Tinted white whatever the theme, unlike the other icons here, which keep the default tint.
   */
  internal val `lambda$_972434836`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "Close photo",
      tint = Color.White,
    )
  }

  /**
   * The RowScope receiver lets these fill Row-based slots such as button content.
   */
  internal val `lambda$1253234638`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Dismiss")
  }

  internal val `lambda$1759843387`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  internal val `lambda$1396376889`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Send urgent alert")
  }

  internal val `lambda$_1567398336`: @Composable () -> Unit = @Composable {
    Text(text = "Send urgent alert?")
  }

  internal val `lambda$709871347`: @Composable () -> Unit = @Composable {
    Text(text = "Urgent alert")
  }

  internal val `lambda$1137375114`: @Composable () -> Unit = @Composable {
    Text(text = "Photo")
  }

  internal val `lambda$_1818981295`: @Composable () -> Unit = @Composable {
    Text(text = "Message")
  }

  internal val `lambda$1972220962`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Accept")
  }

  internal val `lambda$1633803927`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Decline")
  }

  internal val `lambda$_521668231`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Decline")
  }

  /**
   * orEmpty turns a missing "alex" entry into an empty list, so the screen still renders with no
   * messages.
   */
  internal val `lambda$1958320091`: @Composable () -> Unit = @Composable {
    val person = PreviewData.person("alex")
    val messages = PreviewData.messages["alex"].orEmpty()
    ConversationScreen(
      person = person,
      messages = messages,
    )
  }
}
