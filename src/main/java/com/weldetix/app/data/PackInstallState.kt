package com.weldetix.app.data

/**
 * State machine for a single pack install. `Downloading` carries both the progress
 * fraction and the absolute MB values.
 */
sealed class PackInstallState {
    /**
     * Being a data object gives NotInstalled a readable toString, like the data classes.
     */
    data object NotInstalled : PackInstallState()
    /**
     * Example: 30.0 of 120.0 MB downloaded gives progress 0.25.
     */
    data class Downloading(
        val progress: Float,
        val downloadedMb: Double,
        val totalMb: Double,
        val statusText: String,
    ) : PackInstallState()
    data class Extracting(val statusText: String) : PackInstallState()
    data class Installed(val diskUsageMb: Double) : PackInstallState()
    data class Error(val message: String) : PackInstallState()
}
