/*
 * Up-navigation fallback that answers false on every call.
 */
package at.orf.android

object MainActivityFallbackOnNavigateUp : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
