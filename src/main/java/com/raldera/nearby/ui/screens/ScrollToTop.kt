/*
 * Jumps the list straight to the first item at offset zero, with no animation.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.scrollToItem(0, scrollOffset = 0)
}
