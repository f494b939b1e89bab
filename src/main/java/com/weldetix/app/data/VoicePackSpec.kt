/*
 * Describes one installable pack: the text shown for it, its size, its engine architecture and its
 * download artifacts. recommended is false unless set.
 */
package com.weldetix.app.data

data class VoicePackSpec(
    val id: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val tags: List<String>,
    val sizeMb: Double,
    val speakerCount: Int,
    val architecture: EngineArchitecture,
    val recommended: Boolean = false,
    val artifacts: List<DownloadArtifact>
)
