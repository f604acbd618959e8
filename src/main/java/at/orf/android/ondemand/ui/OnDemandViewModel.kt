/*
 * Supplies the on-demand screen with highlights, broadcast days and the broadcasts of the chosen
 * day as LiveData. Highlights and days load through switchMap on private trigger LiveData, so each
 * refresh call runs the matching repository query again. The selected day feeds the broadcast list
 * through a plain map, and a null day means highlight mode.
 */
package at.orf.android.ondemand.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import at.orf.android.api.Resource
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.models.Highlight
import at.orf.android.ondemand.repository.BroadcastRepository
import at.orf.android.ondemand.repository.HighlightRepository
import at.orf.android.sevendays.models.BroadcastDay

class OnDemandViewModel(
    private val broadcastRepository: BroadcastRepository,
    private val highlightRepository: HighlightRepository
) : ViewModel() {

    /**
     * Starts as null so switchMap loads once when first observed. Setting null again still
     * dispatches a value, and refreshHighlight relies on that.
     */
    private val highlightRefreshTrigger = MutableLiveData<Unit>().apply { value = null }
    val highlight: LiveData<Resource<List<Highlight>>> = Transformations.switchMap(highlightRefreshTrigger) {
        highlightRepository.getHighlights()
    }

    private val broadcastDaysRefreshTrigger = MutableLiveData<Unit>().apply { value = null }
    val broadcastDays: LiveData<Resource<List<BroadcastDay>>> = Transformations.switchMap(broadcastDaysRefreshTrigger) {
        broadcastRepository.getBroadcasts()
    }
    val selectedBroadcastDay = MutableLiveData<BroadcastDay>().apply { value = null }
    val broadcasts: LiveData<List<Broadcast>?> = Transformations.map(selectedBroadcastDay) { it?.broadcasts }

    fun refreshHighlight() {
        highlightRefreshTrigger.value = null
    }

    fun refreshBroadcastDays() {
        broadcastDaysRefreshTrigger.value = null
    }

    fun selectBroadcastDay(broadcastDay: BroadcastDay?) {
        selectedBroadcastDay.value = broadcastDay
    }

    fun isModeHighlight(): Boolean {
        return selectedBroadcastDay.value == null
    }

    /**
     * Sets broadcast flags in place across all loaded days. With id 5 and reset false, only
     * broadcast 5 is selected. With reset true, or a null id, every flag is cleared.
     */
    fun setPlayingBroadcast(id: Int?, reset: Boolean) {
        broadcastDays.value?.data?.forEach {
            it.broadcasts?.forEach { broadcast ->
                broadcast.selected = if (id != null && broadcast.id == id) !reset else false
            }
        }
    }

}
