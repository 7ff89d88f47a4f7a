/*
 * Maps a list position to a key by applying the selector to that item.
 */
package com.raldera.nearby.ui.screens

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
