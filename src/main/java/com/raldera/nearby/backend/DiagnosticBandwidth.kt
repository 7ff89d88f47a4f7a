/*
 * Defines four bandwidth levels, keeping Unknown apart from Low.
 */
package com.raldera.nearby.backend

enum class DiagnosticBandwidth { Unknown, Low, Medium, High }
