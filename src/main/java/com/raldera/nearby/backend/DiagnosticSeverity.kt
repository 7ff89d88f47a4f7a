/*
 * Three severity levels whose declaration order gives ordinals Info 0, Warning 1, Error 2.
 */
package com.raldera.nearby.backend

enum class DiagnosticSeverity {
    Info,
    Warning,
    Error,
}
