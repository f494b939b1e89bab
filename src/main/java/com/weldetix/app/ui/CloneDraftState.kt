/*
 * Immutable UI state for a voice-clone draft: the decoded clip, its waveform bars, trim bounds in
 * seconds, reference text and processing flags.
 */
package com.weldetix.app.ui

import com.weldetix.app.engine.DecodedAudioClip

/**
 * The defaults describe an empty draft with no clip, zero trim bounds and no work in progress.
 */
data class CloneDraftState(
    val rawClip: DecodedAudioClip? = null,
    val sourceLabel: String = "",
    val waveformBars: List<Float> = emptyList(),
    val trimStartSec: Float = 0f,
    val trimEndSec: Float = 0f,
    val referenceText: String = "",
    val aiDenoiseVocal: Boolean = false,
    val detectedBgmOrNoise: Boolean = false,
    val isProcessingAudio: Boolean = false,
    val isTranscribing: Boolean = false,
)
