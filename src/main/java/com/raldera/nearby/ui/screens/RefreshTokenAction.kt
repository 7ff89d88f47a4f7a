/*
 * A callback object that calls refresh with its stored counter on each invocation.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.runtime.MutableIntState

internal class RefreshTokenAction(
    private val refreshToken: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refresh(refreshToken)
    }
}
