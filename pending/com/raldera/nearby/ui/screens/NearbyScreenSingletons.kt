/*
 * Holds fixed composable content for lazy list items, including spacers, two section headers and
 * an explanatory note, plus two lambdas that render NearbyScreen. Each is built once through
 * composableLambdaInstance under its own integer key and stored in an object field, so each
 * instance lasts for the object's lifetime. Item lambdas are cast to functions of LazyItemScope,
 * Composer and the change-flag Int, while the screen lambdas take no scope and have two
 * parameters.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldera.nearby.ui.components.SectionHeader

@Suppress("ktlint:standard:class-naming", "UNCHECKED_CAST")
internal object NearbyScreenSingletons {
    /**
     * Draws a 22 dp gap and then a note in the onSurfaceVariant colour. The item scope is ignored.
     */
    internal val `lambda$-1476810198` =
        composableLambdaInstance(-1476810198, false, @Composable { _: LazyItemScope ->
            Spacer(
                Modifier
                    .height(
                        22.dp,
                    ),
            )
            // The positional padding arguments are start, top, end and bottom, so only the end
            // side gets 20 dp.
            Text(
                "Signals show who your phone can currently reach. Range changes as people move.",
                Modifier
                    .padding(
                        0.dp,
                        0.dp,
                        20.dp,
                        0.dp,
                    ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This takes no LazyItemScope, so its cast has one parameter fewer than the item lambdas.
     */
    internal val `lambda$1703588745` =
        composableLambdaInstance(1703588745, false, @Composable {
            NearbyScreen()
        }) as Function2<Composer, Int, Unit>

    /**
     * Draws the header and then a 7 dp gap beneath it.
     */
    internal val `lambda$1793785424` =
        composableLambdaInstance(1793785424, false, @Composable { _: LazyItemScope ->
            SectionHeader("Friends in range")
            Spacer(
                Modifier
                    .height(
                        7.dp,
                    ),
            )
        }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Draws only a 24 dp gap. Its key must differ from every other entry's key.
     */
    internal val `lambda$-1846789703` =
        composableLambdaInstance(-1846789703, false, @Composable { _: LazyItemScope ->
            Spacer(
                Modifier
                    .height(
                        24.dp,
                    ),
            )
        }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Same layout as lambda$1793785424, with a different title and key.
     */
    internal val `lambda$-246889681` =
        composableLambdaInstance(-246889681, false, @Composable { _: LazyItemScope ->
            SectionHeader("Other signals")
            Spacer(
                Modifier
                    .height(
                        7.dp,
                    ),
            )
        }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Same content as lambda$1703588745, but held under a separate key and field.
     */
    internal val `lambda$1871243249` =
        composableLambdaInstance(1871243249, false, @Composable {
            NearbyScreen()
        }) as Function2<Composer, Int, Unit>

    /**
     * Draws only a 16 dp gap.
     */
    internal val `lambda$-1918669506` =
        composableLambdaInstance(-1918669506, false, @Composable { _: LazyItemScope ->
            Spacer(
                Modifier
                    .height(
                        16.dp,
                    ),
            )
        }) as Function3<LazyItemScope, Composer, Int, Unit>
}
