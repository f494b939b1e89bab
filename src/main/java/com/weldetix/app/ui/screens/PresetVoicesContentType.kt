/*
 * Maps a list position to its stored speaker index, then calls contentType with it.
 */
package com.weldetix.app.ui.screens

class PresetVoicesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
