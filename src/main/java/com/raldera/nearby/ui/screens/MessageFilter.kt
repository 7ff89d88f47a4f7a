/*
 * Declares the three message filter values: All, Unread and Waiting.
 */
package com.raldera.nearby.ui.screens

enum class MessageFilter { All, Unread, Waiting }
