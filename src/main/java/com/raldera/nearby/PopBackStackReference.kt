/*
 * Gives the controller's popBackStack as a plain no-argument callback.
 */
package com.raldera.nearby

import androidx.navigation.NavHostController

internal fun NavHostController.popBackStackReference(): () -> Unit = this::popBackStack
