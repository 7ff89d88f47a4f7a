/*
 * Grades connection quality; declaration order gives Unknown the lowest ordinal and High the
 * highest.
 */
package com.raldera.nearby.ui.model

enum class ConnectionQuality {
    Unknown,
    Low,
    Medium,
    High,
}
