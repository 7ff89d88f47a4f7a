package com.raldera.nearby.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Built once and shared; none captures anything, so tracking is off (false) and the same instance
 * is reused on every recomposition.
 */
@Suppress("ktlint:standard:class-naming", "UNCHECKED_CAST")
internal object MessagesScreenSingletons {
    /**
     * The key must stay unique; the cast adds the Composer and change-flag Int that composable
     * lambdas take.
     */
    // Left a ComposableLambda: a cast to Function3 fails, since Kotlin counts its arity as 2. For the
    // same reason the runtime can't invoke it with a RowScope, so MessagesScreen writes its own.
    internal val seePeopleText =
        composableLambdaInstance(-1275146601, false, @Composable { _: RowScope ->
            Text("See people")
        })

    internal val preview =
        composableLambdaInstance(1348809934, false, @Composable {
            MessagesScreen()
        }) as Function2<Composer, Int, Unit>

    internal val settingsIcon =
        composableLambdaInstance(-1765536906, false, @Composable {
            Icon(
                Icons.Outlined.Settings,
                "Settings",
            )
        }) as Function2<Composer, Int, Unit>

    internal val otherPreview =
        composableLambdaInstance(-728527086, false, @Composable {
            MessagesScreen()
        }) as Function2<Composer, Int, Unit>
}
