package com.raldera.nearby.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable bodies held once in an object, so every use shares the same instance instead of
 * building a new lambda.
 */
object ComposableSingletonsCallActivityKt {
  internal val `lambda$_562963632`: @Composable RowScope.() -> Unit = {
    Text("Open settings")
  }

  internal val `lambda$1682901775`: @Composable () -> Unit = {
    Icon(Icons.Rounded.CallEnd, contentDescription = null)
  }

  internal val `lambda$_1042325306`: @Composable () -> Unit = {
    Icon(Icons.Rounded.Call, contentDescription = null)
  }

  internal val `lambda$1621268911`: @Composable () -> Unit = {
    Icon(Icons.Rounded.CallEnd, contentDescription = null)
  }

  internal val `lambda$_1210060368`: @Composable () -> Unit = {
    Icon(Icons.Rounded.VolumeUp, contentDescription = null)
  }

  internal val `lambda$_1227127306`: @Composable RowScope.() -> Unit = {
    Text("Close")
  }
}
