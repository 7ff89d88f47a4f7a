/*
 * Carries either a normalized URL or an error; it is valid only when it has a URL and no error.
 */
package com.raldera.nearby.backend

data class RelayEndpointValidation(
    val normalizedUrl: String? = null,
    val error: String? = null
) {
    val isValid: Boolean get() = normalizedUrl != null && error == null
}
