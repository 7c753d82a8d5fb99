package com.pelvivik.www.honreportingservice.helpers

/**
 * Only Error carries data; its message is null when none should be shown.
 */
sealed class SystemStatus {

    class Ok() : SystemStatus()
    class UnsupportedVersion() : SystemStatus()
    class Error(val errorMessage: String? = null) : SystemStatus()
}
