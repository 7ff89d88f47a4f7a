/*
 * The four states a request can be in, from pending onwards.
 */
package com.raldera.nearby.backend

enum class RequestStatus { Pending, Accepted, Rejected, Dismissed }
