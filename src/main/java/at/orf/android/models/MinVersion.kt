package at.orf.android.models

/**
 * The min version object in the Api Config
 */
data class MinVersion(
        val minimumVersionCode: Int,
        val updateMessage: String?
)
