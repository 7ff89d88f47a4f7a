/*
 * Decodes an image file at the given path, bounded by maxDimension, into a Compose ImageBitmap; a
 * null decode result stays null.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun decodeLocalImage(path: String, maxDimension: Int): ImageBitmap? {
    return decodeSampledBitmap(path, maxDimension)?.asImageBitmap()
}
