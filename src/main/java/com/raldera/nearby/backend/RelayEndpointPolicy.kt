package com.raldera.nearby.backend

import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object RelayEndpointPolicy {

    fun validate(
        rawUrl: String,
        allowLoopbackHttp: Boolean,
        allowReserved: Boolean
    ): RelayEndpointValidation {
        val value = rawUrl.trim()
        if (value.isBlank()) return RelayEndpointValidation(error = "Enter a relay server URL")

        val uri = runCatching { URI(value) }.getOrNull()
            ?: return RelayEndpointValidation(error = "Enter a complete relay server URL")
        val scheme = uri.scheme?.lowercase().orEmpty()
        // Brackets are stripped so an IPv6 literal compares as "::1"; they are put back when the
        // authority is rebuilt.
        val host = uri.host?.lowercase()?.removePrefix("[")?.removeSuffix("]").orEmpty()
        if (host.isBlank()) return RelayEndpointValidation(error = "Enter a complete relay server URL")
        if (uri.userInfo != null || !uri.path.isNullOrEmpty() || uri.query != null || uri.fragment != null) {
            return RelayEndpointValidation(
                error = "Use only the server origin, without credentials, a path, query, or fragment"
            )
        }
        if (uri.port != -1 && uri.port !in 1..65535) {
            return RelayEndpointValidation(error = "The relay server port is invalid")
        }

        val loopback = host == "localhost" || host == "127.0.0.1" || host == "::1"
        val safeScheme = scheme == "https" || (allowLoopbackHttp && scheme == "http" && loopback)
        if (!safeScheme) return RelayEndpointValidation(error = "Relay servers must use HTTPS")
        if (!allowReserved && isReservedHost(host)) {
            return RelayEndpointValidation(error = "Choose a deployed relay server")
        }

        val authority = if (host.contains(':')) "[$host]" else host
        val explicitPort = uri.port
            .takeIf { it != -1 && !(scheme == "https" && it == 443) && !(scheme == "http" && it == 80) }
        return RelayEndpointValidation("$scheme://$authority${explicitPort?.let { ":$it" }.orEmpty()}")
    }

    fun requireValid(rawUrl: String, allowLoopbackHttp: Boolean, allowReserved: Boolean): String {
        val validation = validate(rawUrl, allowLoopbackHttp, allowReserved)
        return validation.normalizedUrl ?: throw IllegalArgumentException(
            validation.error ?: "Relay URL is invalid"
        )
    }

    fun isConfigured(baseUrl: String): Boolean {
        // Reserved hosts pass validation here and are rejected afterwards, so they yield false
        // rather than an error.
        val validation = validate(baseUrl, allowLoopbackHttp = true, allowReserved = true)
        val host = validation.normalizedUrl
            ?.let { URI(it).host.orEmpty().lowercase().removePrefix("[").removeSuffix("]") }
            .orEmpty()
        return validation.isValid && !isReservedHost(host)
    }

    fun storageScope(baseUrl: String): String {
        val normalized = requireValid(baseUrl, allowLoopbackHttp = true, allowReserved = false)
        return MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(StandardCharsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it) }
    }

    private fun isReservedHost(host: String): Boolean =
        host == "invalid" || host.endsWith(".invalid")
}
