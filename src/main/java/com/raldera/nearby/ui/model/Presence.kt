/*
 * Status a Person carries, with exactly three states and no offline value.
 */
package com.raldera.nearby.ui.model

enum class Presence { Available, Busy, Away }
