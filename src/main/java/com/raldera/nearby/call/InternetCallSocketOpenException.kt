/*
 * Reports a failed socket upgrade, appending the status code to the message when it is known.
 */
package com.raldera.nearby.call

class InternetCallSocketOpenException(
  val statusCode: Int?,
  cause: Throwable,
) : Exception("Internet call socket upgrade failed${statusCode?.let { " ($it)" }.orEmpty()}", cause)
