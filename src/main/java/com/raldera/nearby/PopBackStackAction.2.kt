package com.raldera.nearby

import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

/**
 * Lambda form of popBackStack for a coroutine launch; the Boolean result is discarded.
 */
internal fun popBackStackAction(navController: NavHostController): suspend CoroutineScope.() -> Unit =
    { navController.popBackStack() }
