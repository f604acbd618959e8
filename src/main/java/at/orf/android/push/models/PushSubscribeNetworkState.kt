/*
 * Pairs a Status with data and an optional exception; each factory fixes the status, and only
 * error takes an exception, so e is null for success and loading.
 */
package at.orf.android.push.models

import at.orf.android.api.Status

class PushSubscribeNetworkState<T>(val status: Status,
                                   val data: T,
                                   val e: Exception?) {

    companion object {

        fun <T> success(data: T): PushSubscribeNetworkState<T> {
            return PushSubscribeNetworkState(Status.SUCCESS, data, null)
        }

        fun <T> error(data: T, e: Exception): PushSubscribeNetworkState<T> {
            return PushSubscribeNetworkState(Status.ERROR, data, e)
        }

        fun <T> loading(data: T): PushSubscribeNetworkState<T> {
            return PushSubscribeNetworkState(Status.LOADING, data, null)
        }

    }

}
