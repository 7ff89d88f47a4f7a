/*
 * Offers a back-stack pop as a plain callback and as a suspend CoroutineScope block.
 */
package com.raldera.nearby

import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

internal class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}

/**
 * Returns a new lambda on each call; the Boolean popBackStack returns is ignored.
 */
internal fun popBackStackAction(navController: NavHostController): suspend CoroutineScope.() -> Unit =
    { navController.popBackStack() }
