/*
 * Maps a list position to its VoiceProfile, then passes it to the given key function.
 */
package com.weldetix.app.ui.screens

import com.weldetix.app.data.VoiceProfile

class SavedVoicesKey(
    private val key: (Any?) -> Any?,
    private val items: List<VoiceProfile>
) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
