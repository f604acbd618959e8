package at.orf.android.models

/**
 * Api Config
 */
data class Config(
    val minVersion: MinVersion?,

    val audioStreamServer: String?,
    val videoStreamServer: String?,
    val onDemandAudioStreamServer: String?,
    val shoutcastAudioStreamServer: String?
)
