/*
 * One text run, flagged as dialogue or narration, for voice selection.
 */
package com.weldetix.app.engine

data class SpeechSegment(val text: String, val isDialogue: Boolean)
