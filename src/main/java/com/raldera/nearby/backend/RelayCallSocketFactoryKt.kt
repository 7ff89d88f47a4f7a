@file:JvmName("RelayCallSocketFactoryKt")

package com.raldera.nearby.backend

import java.time.Duration
import okhttp3.OkHttpClient

/**
 * Redirects are not followed, and pings every 15 seconds detect dead media connections.
 */
fun defaultRelayCallHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .pingInterval(Duration.ofSeconds(15))
    .build()
