/*
 * Gives each request index a content type; every index yields null.
 */
package com.raldera.nearby.ui.screens

import com.raldera.nearby.ui.model.KnockRequest

class RequestContentType(
    private val items: List<KnockRequest>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
