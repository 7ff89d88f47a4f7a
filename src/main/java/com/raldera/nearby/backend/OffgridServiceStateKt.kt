@file:JvmName("OffgridServiceStateKt")

package com.raldera.nearby.backend

/**
 * Examples: null with permissions gives true, null without gives null, and a stored false stays
 * false.
 */
fun packageReplacementEnabledState(
    current: Boolean?,
    transportPermissionsGranted: Boolean,
): Boolean? = current ?: if (transportPermissionsGranted) true else null

// An unset preference counts as enabled for interactive use.
fun interactiveEnabledState(current: Boolean?): Boolean = current ?: true
