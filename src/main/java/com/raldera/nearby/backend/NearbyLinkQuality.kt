/*
 * Defines four link quality levels, with ordinals rising from Unknown to High.
 */
package com.raldera.nearby.backend

enum class NearbyLinkQuality { Unknown, Low, Medium, High }
