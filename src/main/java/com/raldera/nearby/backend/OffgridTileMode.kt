/*
 * Names four distinct modes as plain enum constants, carrying no data or behavior.
 */
package com.raldera.nearby.backend

enum class OffgridTileMode { Active, Stopped, NotRunning, SetupRequired }
