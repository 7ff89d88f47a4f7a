package com.raldera.nearby.ui.screens

import androidx.compose.runtime.MutableIntState

/**
 * Same behaviour as RefreshTokenAction: calls refresh on its held token.
 */
internal class RefreshTokenAction2(
    private val refreshToken: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refresh(refreshToken)
    }
}
