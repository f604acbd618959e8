/*
 * Shows a list of push topics that the user can subscribe to or leave, driven by a view model and
 * a navigation argument bundle. When the bundle carries no topic, the screen acts as the root: it
 * observes the view model's topic stream, allows swipe-to-refresh and reports the root category.
 * Otherwise it shows the child topics of the passed topic, with refresh turned off. Every new
 * topic list builds a fresh adapter with the click callbacks: an item click toggles a
 * subscription, a group click opens this screen one level deeper, and the header opens the last
 * messages screen.
 */
package at.orf.android.push.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.push.models.KEY_WEATHER
import at.orf.android.push.models.KEY_ZODIAK
import at.orf.android.push.models.PushSubscribeNetworkState
import at.orf.android.push.models.PushTopic
import at.orf.android.util.networkError
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class PushTopicsFragment : Fragment() {

    private val viewModel: PushViewModel by viewModel()
    private val oewaTracker: OewaTracker by inject()

    /**
     * Starts with an empty list and is replaced, not updated, by updateAdapter. Subscription
     * callbacks read this field when they fire, so they reach whichever adapter is current.
     */
    private var adapter: PushTopicsAdapter = PushTopicsAdapter(
        addLastMessages = false, description = null,
        dataSet = emptyList(),
        topicItemClicked = ::topicItemClicked,
        topicGroupClicked = ::topicGroupClicked,
        lastMessagesClicked = ::lastPushMessageHeaderClicked
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_push_topics, container, false)
    }

    /**
     * Loading and the refresh switches look up views through view, which is only set once
     * onCreateView has returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeOrShowLoadedTopics()
        initSwipeToRefresh()

        trackOewa()
    }

    private fun trackOewa() {
        oewaTracker.trackCategory(
            OewaPath.Builder()
                .category(getOewaCategory())
                .build()
        )
    }

    /**
     * A screen opened with a group topic reports the details category and the root screen reports
     * the push service category. With no arguments at all, isRootScreen is false, so details is
     * reported.
     */
    fun getOewaCategory() =
        if (isRootScreen())
            OewaPath.Categories.pushService()
        else
            OewaPath.Categories.pushServiceDetails()

    /**
     * Without an arguments bundle nothing is loaded and the list stays empty. A child screen whose
     * topic has null childTopics also stays empty.
     */
    private fun observeOrShowLoadedTopics() {
        arguments?.let {
            val args = PushTopicsFragmentArgs.fromBundle(it)
            val rootTopic = args.topic

            if (isRootScreen()) {
                enableRefresh()
                observeTopics()
            } else {
                disableRefresh()
                getRootTopic()?.childTopics?.let { updateAdapter(it)}
            }
        }
    }

    private fun getRootTopic(): PushTopic? {
        return arguments?.let { PushTopicsFragmentArgs.fromBundle(it).topic }
    }

    /**
     * Root means an arguments bundle exists and its topic is null; a missing bundle counts as not
     * root.
     */
    private fun isRootScreen(): Boolean {
        return arguments?.let { PushTopicsFragmentArgs.fromBundle(it).topic == null } ?: false
    }

    /**
     * The root screen gets a description with the app name filled in. Child screens get text only
     * for the weather and zodiac keys, and null for any other key or when no topic is present.
     */
    private fun getDescription(): String? {
        if (isRootScreen()) {
            val appName = resources.getString(R.string.app_name);
            return resources.getString(R.string.push_root_description, appName)
        }

        val topContent = getRootTopic()

        topContent ?: return null

        val desc = when (topContent.key) {
            KEY_WEATHER -> resources.getString(R.string.push_weather_description)
            KEY_ZODIAK -> resources.getString(R.string.push_zodiac_description)
            else -> null
        }

        return desc
    }

    /**
     * A pull calls refresh, whose result arrives through the topics stream observed in
     * observeTopics. On child screens the layout is disabled, so this listener never fires.
     */
    private fun initSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            viewModel.refresh()
        }
    }

    /**
     * Loading shows the refresh spinner. Success and error both hide it: success replaces the list
     * when data is present, and error calls networkError. A null emission is ignored.
     */
    private fun observeTopics() {
        viewModel.topics.observe(viewLifecycleOwner, Observer { topics ->
            topics ?: return@Observer

            when (topics.status) {
                Status.SUCCESS -> {
                    hideLoading()

                    topics.data?.let {
                        updateAdapter(it)
                    }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
            }
        })
    }

    /**
     * Each call observes a new LiveData tied to the view lifecycle. The boolean passed to the
     * adapter is false while loading and on error and true on success, the reverse of
     * unsubscribeTopics. Only success sends a toggle action to the tracker.
     */
    private fun subscribeTopics(topicId: String) {
        viewModel.subscribeTopic(topicId)
            .observe(viewLifecycleOwner, Observer<PushSubscribeNetworkState<String>> { response ->
                if (response != null) {
                    val responseTopicId = response.data
                    when (response.status) {

                        Status.SUCCESS -> {
                            adapter.hideLoading(responseTopicId, true)

                            oewaTracker.trackCategory(
                                OewaPath.Builder()
                                    .category(getOewaCategory())
                                    .action(OewaPath.Actions.togglePushService())
                                    .build()
                            )
                        }
                        Status.LOADING -> adapter.showLoading(responseTopicId, false)
                        Status.ERROR -> adapter.hideLoading(responseTopicId, false)
                    }
                }
            })
    }

    /**
     * Passes true to the adapter while loading and on error, and false on success. As with
     * subscribing, only success is tracked.
     */
    private fun unsubscribeTopics(topicId: String) {
        viewModel.unsubscribeTopic(topicId)
            .observe(viewLifecycleOwner, Observer<PushSubscribeNetworkState<String>> { response ->
                if (response != null) {
                    val responseTopicId = response.data
                    when (response.status) {

                        Status.SUCCESS -> {
                            adapter.hideLoading(responseTopicId, false)

                            oewaTracker.trackCategory(
                                OewaPath.Builder()
                                    .category(getOewaCategory())
                                    .action(OewaPath.Actions.togglePushService())
                                    .build()
                            )
                        }
                        Status.LOADING -> adapter.showLoading(responseTopicId, true)
                        Status.ERROR -> adapter.hideLoading(responseTopicId, true)
                    }
                }
            })
    }

    private fun showLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = true
    }

    private fun hideLoading() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }

    private fun enableRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isEnabled = true
    }

    private fun disableRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isEnabled = false
    }

    /**
     * Rebuilt rather than updated: the new adapter takes the root flag and description computed
     * from the current arguments. With false, swapAdapter does not recycle the existing item views
     * first.
     */
    private fun updateAdapter(topics: List<PushTopic>) {
        adapter = PushTopicsAdapter(
            isRootScreen(), getDescription(), topics,
            topicItemClicked = ::topicItemClicked,
            topicGroupClicked = ::topicGroupClicked,
            lastMessagesClicked = ::lastPushMessageHeaderClicked
        )
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.swapAdapter(adapter, false)
    }

    /**
     * A topic with an unknown subscription state or no id is ignored. A subscribed topic is
     * unsubscribed, and any other topic is subscribed.
     */
    private fun topicItemClicked(pushTopic: PushTopic) {
        Timber.d("Subscribe or unsubscribe")

        val isSubscribed = pushTopic.isSubscribed
        val topicId = pushTopic.id

        if(isSubscribed!= null && topicId!=null){
            if (isSubscribed) unsubscribeTopics(topicId) else subscribeTopics(topicId)
        }
    }

    /**
     * Opens this same screen with the group's name as title and the group as topic, which makes
     * the new screen a child screen. Nothing happens without arguments or without a name.
     */
    private fun topicGroupClicked(pushTopic: PushTopic) {
        Timber.d("show sub topics")

        arguments?.let {

            pushTopic.name?.let {
                findNavController().navigate(PushTopicsFragmentDirections.actionPushDestSelf(it, pushTopic))
            }
        }
    }

    private fun lastPushMessageHeaderClicked() {
        findNavController().navigate(PushTopicsFragmentDirections.actionPushDestToLastPushMessageDesc())
    }
}
