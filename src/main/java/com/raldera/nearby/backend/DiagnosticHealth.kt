/*
 * Three health levels, declared in the order Healthy, Degraded, Broken.
 */
package com.raldera.nearby.backend

enum class DiagnosticHealth { Healthy, Degraded, Broken }
