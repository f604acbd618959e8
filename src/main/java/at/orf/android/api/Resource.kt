/*
 * Pairs a loaded value with a Status. The factories keep data and e apart: success has no error,
 * error has no data, and loading has neither.
 */
package at.orf.android.api

class Resource<out T>(
    val status: Status,
    val data: T?,
    val e: Exception?
) {
    companion object {
        /**
         * A success may still carry null data.
         */
        fun <T> success(data: T?): Resource<T> =
            Resource(Status.SUCCESS, data, null)

        fun <T> error(e: Exception): Resource<T> =
            Resource(Status.ERROR, null, e)

        fun <T> loading(): Resource<T> =
            Resource(Status.LOADING, null, null)
    }
}
