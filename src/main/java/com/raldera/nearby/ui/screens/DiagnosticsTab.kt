/*
 * Five diagnostics tabs in display order, each with a label string.
 */
package com.raldera.nearby.ui.screens

internal enum class DiagnosticsTab(val label: String) {
    Overview("Overview"),
    Connections("Connections"),
    Mesh("Mesh"),
    Events("Events"),
    Tools("Tools")
}
