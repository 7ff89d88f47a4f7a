/*
 * Sends a photo through the repository while raising a preparing flag, and shows a toast when
 * sending throws.
 */
package com.raldera.nearby

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.raldera.nearby.backend.OffgridRepository

internal suspend fun preparePhoto(
    repository: OffgridRepository,
    personId: String,
    uri: Uri,
    context: Context,
    isPreparingPhoto: MutableState<Boolean>,
) {
    isPreparingPhoto.value = true
    // The try expression yields sendPhoto's result or null on an exception; the finally value is
    // discarded, so a null result also shows the toast.
    try {
        repository.sendPhoto(personId, uri)
    } catch (e: Exception) {
        null
    } finally {
        // Clearing the flag here resets it after success, failure or cancellation.
        isPreparingPhoto.value = false
    } ?: Toast.makeText(context, "That photo could not be prepared", Toast.LENGTH_SHORT).show()
}
