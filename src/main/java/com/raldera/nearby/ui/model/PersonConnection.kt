/*
 * Pairs how a person is connected with that link's quality, both required.
 */
package com.raldera.nearby.ui.model

data class PersonConnection(
    val method: ConnectionMethod,
    val quality: ConnectionQuality,
)
