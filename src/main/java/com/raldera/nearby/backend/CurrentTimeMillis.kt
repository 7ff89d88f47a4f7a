/*
 * Exposes System.currentTimeMillis as a function value returning milliseconds.
 */
package com.raldera.nearby.backend

internal val CurrentTimeMillis: () -> Long = System::currentTimeMillis
