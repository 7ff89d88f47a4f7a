/*
 * Exception that carries an HTTP status code, which failure classification inspects.
 */
package com.raldera.nearby.backend

class RelayHttpException(
    val statusCode: Int,
    message: String
) : Exception(message)
