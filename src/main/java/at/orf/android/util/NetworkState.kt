/*
 * Describes the state of a load: loaded, loading, or failed with an optional message.
 */
package at.orf.android.util

data class NetworkState private constructor(val status: Status, val msg: String? = null) {
    companion object {
        /**
         * LOADED and LOADING are shared instances, but error() creates a new one on each call.
         */
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)
        fun error(msg: String?) = NetworkState(Status.FAILED, msg)
    }
}
