package com.raldera.nearby

import androidx.navigation.NavHostController

/**
 * Ignores popBackStack's Boolean result, so an empty back stack is silent.
 */
internal class PopBackStackAction3(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
