/*
 * Fetches stream server addresses from the remote config, stores them in SharedPreferences, and
 * reads them back with string-resource defaults. Until loadConfig has stored a value, each getter
 * returns its built-in URL.
 */
package at.orf.android.player.repository

import android.content.Context
import android.content.SharedPreferences

import at.orf.android.R
import at.orf.android.api.RabApi

import timber.log.Timber

private const val KEY_AUDIO_STREAM_SERVER = "KEY_AUDIO_STREAM_SERVER"
private const val KEY_ON_DEMAND_AUDIO_STREAM_SERVER = "KEY_ON_DEMAND_AUDIO_STREAM_SERVER"
private const val KEY_SHOUTCAST_AUDIO_STREAM_SERVER = "KEY_SHOUTCAST_AUDIO_STREAM_SERVER"

class ConfigRepository(private val rabApi: RabApi, private val sharedPreferences: SharedPreferences) {

    /**
     * Each server is saved only when non-null and non-empty, so a missing or blank value keeps the
     * one stored before. A non-2xx response or a null body changes nothing, and an exception from
     * getConfig reaches the caller.
     */
    suspend fun loadConfig() {
        val response = rabApi.getConfig()
        if (response.isSuccessful) {
            response.body()?.let { config ->
                config.audioStreamServer?.let { value ->
                    if (value.isNotEmpty()) sharedPreferences.edit()
                        .putString(KEY_AUDIO_STREAM_SERVER, config.audioStreamServer).apply()
                }
                config.onDemandAudioStreamServer?.let { value ->
                    if (value.isNotEmpty()) sharedPreferences.edit()
                        .putString(
                            KEY_ON_DEMAND_AUDIO_STREAM_SERVER,
                            config.onDemandAudioStreamServer
                        ).apply()
                }
                config.shoutcastAudioStreamServer?.let { value ->
                    if (value.isNotEmpty()) sharedPreferences.edit()
                        .putString(
                            KEY_SHOUTCAST_AUDIO_STREAM_SERVER,
                            config.shoutcastAudioStreamServer
                        ).apply()
                }
            }
        } else {
            Timber.d("Config Call failed, because not 2xx response code")
        }
    }

    /**
     * The resource is only the fallback for a key never stored; the nullable return comes from
     * getString.
     */
    fun getLiveUrl(context: Context) : String? {
        return sharedPreferences.getString(KEY_AUDIO_STREAM_SERVER, context.getString(R.string.live_stream_url))
    }

    fun getOnDemandPreUrl(context: Context) : String? {
        return sharedPreferences.getString(KEY_ON_DEMAND_AUDIO_STREAM_SERVER, context.getString(R.string.on_demand_stream_url_pre))
    }

    fun getShoutcastLiveUrl(context: Context) : String? {
        return sharedPreferences.getString(KEY_SHOUTCAST_AUDIO_STREAM_SERVER, context.getString(R.string.live_shoutcast_stream_url))
    }

}
