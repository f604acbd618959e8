package at.orf.android.podcasts.repository

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RabApi
import at.orf.android.api.Resource
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.models.Podcast
import at.orf.android.podcasts.models.PodcastDetail
import com.google.gson.Gson

private const val PODCAST_EPISODE_STORE: String = "PODCAST_EPISODE_STORE"

class PodcastRepository(private val rabApi: RabApi, val gson: Gson, val sharedPreferences: SharedPreferences) {
    val currentEpisode: MutableLiveData<Episode> = MutableLiveData()

    init {
        currentEpisode.postValue(loadCurrentEpisode())
    }

    /**
     * Podcasts served as live data as async call
     */
    fun getPodcasts(): LiveData<Resource<List<Podcast>>> = liveData {
        // Observers get loading first; any Exception from the request becomes an error Resource
        // instead of escaping the builder.
        try {
            emit(Resource.loading())
            val podcasts = rabApi.getPodcasts()
            emit(Resource.success(podcasts))
        } catch (exception: Exception) {
            emit(Resource.error(exception))
        }
    }

    /**
     * Podcast detail served as live data as async call
     *
     * @param feedUrl url of the podcast feed to load
     */
    fun getPodcastDetail(feedUrl: String): LiveData<Resource<PodcastDetail>> = liveData {
        try {
            emit(Resource.loading())
            val podcastDetail = rabApi.getPodcastDetail(feedUrl)
            emit(Resource.success(podcastDetail))
        } catch (exception: Exception) {
            emit(Resource.error(exception))
        }
    }

    private fun loadCurrentEpisode(): Episode? {
        val json = sharedPreferences.getString(PODCAST_EPISODE_STORE, "")
        return gson.fromJson(json, Episode::class.java)
    }

    /**
     * Store the current episode as shared preference item as json object string
     */
    fun setCurrentEpisode(episode: Episode) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following loadCurrentEpisode already sees this episode.
        sharedPreferences.edit().putString(PODCAST_EPISODE_STORE, gson.toJson(episode).toString()).apply()
        currentEpisode.postValue(episode)
    }

    /**
     * Update the current playback position of the podcast episode
     */
    fun setCurrentEpisodePosition(position: Long) {
        // Works on the stored copy rather than currentEpisode's value, then saves and posts it
        // again; if no episode is stored, the position is discarded.
        loadCurrentEpisode()?.let {
            it.currentPosition = position
            setCurrentEpisode(it)
        }
    }
}
