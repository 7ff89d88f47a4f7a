/*
 * Three ordered signal levels, declared from Strong down to Fading.
 */
package com.raldera.nearby.ui.model

enum class SignalStrength {
    Strong,
    Medium,
    Fading
}
