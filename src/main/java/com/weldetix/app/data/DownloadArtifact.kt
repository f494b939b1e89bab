package com.weldetix.app.data

/**
 * One downloadable file of a voice pack.
 */
data class DownloadArtifact(
    /** Download URL of the artifact. */
    val url: String,
    /** File name of the artifact. */
    val fileName: String,
    /**
     * True if this is an archive that must be unpacked after download,
     * false for a bare file. Defaults to true.
     */
    val isArchive: Boolean = true,
)
