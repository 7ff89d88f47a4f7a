package com.raldera.nearby.ui.screens

/**
 * Same as ConnectionItemsNullLambda1: any argument, including null, yields null.
 */
object ConnectionItemsNullLambda9 : (Any?) -> Nothing? {
        override fun invoke(p1: Any?) = null
    }
