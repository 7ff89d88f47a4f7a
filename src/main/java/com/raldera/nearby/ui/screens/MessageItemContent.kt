/*
 * Draws one message from the list as a MessageBubble inside a lazy list item, passing a click
 * handler that records the tapped photo path in shared state. Before drawing, it builds change
 * bits for the item scope and index. Compose uses these bits to decide whether to redraw the item
 * or skip to the end of its group.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.raldera.nearby.ui.model.ChatMessage

@OptIn(InternalComposeApi::class)
class MessageItemContent(
    private val items: List<ChatMessage>,
    private val expandedPhotoPathDelegate: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * A nonzero value in itemScopeBits under mask 6 or 0x30 means the caller already knows whether
     * that input changed, so the composer is not asked again.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, itemScopeBits: Int) {
        // Low bits carry the scope's change state, the next group the index's
        var dirty = if (itemScopeBits and 6 == 0) {
            (if (composer.changed(scope)) 4 else 2) or itemScopeBits
        } else {
            itemScopeBits
        }
        // Index state: 32 if the index changed, 16 if it did not.
        if (itemScopeBits and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs scope unchanged (2), index unchanged (16) and bit 0x80, which only the
        // caller can supply; for example, itemScopeBits 0 with nothing changed gives dirty 18, and
        // 18 and 0x93 is 18, not 146, so the item is still drawn.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                // Every trace start here is matched by the traceEventEnd below, and both run only
                // while tracing is active.
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val message = items[index]
            // This group holds the remembered setter and must be closed by endReplaceGroup before
            // returning.
            composer.startReplaceGroup(-1126258360)
            // The setter is rebuilt only when the state object itself changes, so MessageBubble
            // receives the same handler instance across redraws.
            val changed = composer.changed(expandedPhotoPathDelegate)
            var remembered = composer.rememberedValue()
            if (changed || remembered == Composer.Empty) {
                remembered = ExpandedPhotoPathSetter(expandedPhotoPathDelegate)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onPhotoClick = remembered as (String) -> Unit
            MessageBubble(message, onPhotoClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When skipping, the output from the previous pass is kept unchanged.
        composer.skipToGroupEnd()
    }
}
