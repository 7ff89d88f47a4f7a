/*
 * Maps a list position to a content type by applying the selector to that item.
 */
package com.raldera.nearby.ui.screens

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
