/*
 * Maps a list position to its stored speaker index, then calls key with it.
 */
package com.weldetix.app.ui.screens

class PresetVoicesKey(
    private val key: (Any?) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
