/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.raldera.nearby.ui.screens

object NullContentTypeFunction : (Any?) -> Nothing? {
        override fun invoke(p1: Any?) = null
    }
