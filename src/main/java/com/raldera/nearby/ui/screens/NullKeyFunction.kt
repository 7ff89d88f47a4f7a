/*
 * Key selector that returns null for every item and ignores its argument.
 */
package com.raldera.nearby.ui.screens

object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
