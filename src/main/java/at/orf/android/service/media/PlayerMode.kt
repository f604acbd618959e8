/*
 * Kinds of playback; PlayerAudioManager stops and restarts LIVE rather than pausing it.
 */
package at.orf.android.service.media

enum class PlayerMode {
    LIVE,
    ON_DEMAND,
    PODCAST
}
