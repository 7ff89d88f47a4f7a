/*
 * Launches MainActivity with native graphics so the first screen really draws. The test checks the
 * People tabs and bottom-bar labels through semantics, then walks the unmerged semantics tree to
 * print every text and content description, and renders the root to a PNG.
 */
package com.raldera.nearby

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

/**
 * The README's start command: OffgridApplication and MainActivity come up under Robolectric; the
 * visible text of the first screen is printed and a screenshot written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so
     * AndroidKeyStoreStandIn.install() runs before the rule below is created.
     */
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnPeopleWithTheBottomBar() {
        // Exactly two nodes must carry "People"; a third copy or a missing one fails the count.
        rule.onAllNodesWithText("People").assertCountEquals(2)
        rule.onNodeWithText("Friends").assertExists()
        rule.onNodeWithText("Messages").assertExists()
        val texts = mutableListOf<String>()
        // Depth-first walk: a node's own strings come before its children's, and descriptions are
        // bracketed to tell them from visible text.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        // The unmerged tree keeps each child's text on its own node instead of folding it into a
        // clickable parent.
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Visible text of the first screen:\n" + texts.joinToString("\n") { "  $it" })
        val png = File("target/start-screen.png")
        // Writing fails if target/ is missing; parentFile is null only for a bare file name.
        png.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect; use closes the stream even if
        // capture throws.
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
