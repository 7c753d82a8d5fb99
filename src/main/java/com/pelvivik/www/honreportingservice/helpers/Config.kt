/*
 * Wraps the raw status string in a Status enum and decides whether an app version is below the
 * minimum supported one.
 */
package com.pelvivik.www.honreportingservice.helpers

class Config(
    val _status: String?,
    val minimumSupportedVersion: String?,
    val maintenanceMessage: String?
) {
     /**
      * This runs at construction, so a null or unknown status makes the constructor throw
      * IllegalArgumentException.
      */
     val status: Status = when(_status) {
        "Ok" -> Status.Ok
        "Unavailable" -> Status.Unavailable
        else -> throw IllegalArgumentException("Unknown status")
    }

    enum class Status {
        Ok,
        Unavailable
    }

    // Compares version parts from left to right; a missing part counts as 0.
    private fun isSupported(minimumSupportedVersion: List<Int>, currentVersion: List<Int>): Boolean {
        return when {
            // For minimum 1.2 and current 1.2.0, 1 and 2 tie, then [] vs [0] compares 0 with 0,
            // then both lists are empty, giving true.
            minimumSupportedVersion.isEmpty() && currentVersion.isEmpty() -> true
            (minimumSupportedVersion.firstOrNull() ?: 0) > (currentVersion.firstOrNull() ?: 0) -> false
            (minimumSupportedVersion.firstOrNull() ?: 0) < (currentVersion.firstOrNull() ?: 0) -> true
            else -> isSupported(minimumSupportedVersion.drop(1), currentVersion.drop(1))
        }
    }

    /**
     * toInt throws NumberFormatException on a non-numeric part.
     */
    private fun versionStringToList(string: String) = string.split(".").map { it.toInt() }

    fun unsupportedVersion(currentVersion: String): Boolean {
        return minimumSupportedVersion?.let {
            val minimumVersionParts = versionStringToList(it)
            val currentVersionParts = versionStringToList(currentVersion)
            !isSupported(minimumVersionParts, currentVersionParts)
        } ?: false

    }
}
