package at.orf.android.models

/**
 * The live radio information
 */
data class LiveRadioInfo(
    val coverImageUrl: String?
)
