/*
 * Maps a list position to its VoiceProfile, then passes that profile to the given content-type
 * function.
 */
package com.weldetix.app.ui.screens

import com.weldetix.app.data.VoiceProfile

class SavedVoicesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<VoiceProfile>
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
