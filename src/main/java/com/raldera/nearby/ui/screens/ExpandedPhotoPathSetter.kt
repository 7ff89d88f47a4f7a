/*
 * Callback that stores a clicked photo path into shared state, replacing any earlier path.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.runtime.MutableState

internal class ExpandedPhotoPathSetter(
    private val expandedPhotoPathDelegate: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(path: String) {
        expandedPhotoPathDelegate.value = path
    }
}
