/*
 * Turns a per-item content-type function into a lookup by index over the given list.
 */
package com.weldetix.app.ui.screens

@Suppress("INVISIBLE_MEMBER")
class PackStoreScreenItemsType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
