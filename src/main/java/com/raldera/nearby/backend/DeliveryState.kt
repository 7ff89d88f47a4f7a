/*
 * Three delivery outcomes: still queued, delivered, or failed.
 */
package com.raldera.nearby.backend

enum class DeliveryState { Queued, Delivered, Failed }
