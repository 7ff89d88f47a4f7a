/*
 * IOException subtype for photo processing failures, carrying a message and an optional cause.
 */
package com.raldera.nearby.backend

import java.io.IOException

class PhotoProcessingException(message: String, cause: Throwable? = null) : IOException(message, cause)
