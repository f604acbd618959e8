@file:JvmName("MusicServiceKt")

package at.orf.android.service.media

const val CURRENT_SONG = "at.orf.android.oe3.media.session.CURRENT_SONG"

const val CURRENT_PLAYER_MODE = "at.orf.android.oe3.media.session.CURRENT_PLAYER_MODE"

const val CURRENT_PLAYER_TIME = "at.orf.android.oe3.media.session.CURRENT_PLAYER_TIME"

const val LOAD_BROADCAST = "at.orf.android.oe3.media.session.LOAD_BROADCAST"

const val PLAY_FROM_START = "at.orf.android.oe3.media.session.PLAY_FROM_START"
const val RESTART_ON_DEMAND = "at.orf.android.oe3.media.session.RESTART_ON_DEMAND"

const val PLAY_LIVE_STREAM = "at.orf.android.oe3.media.session.PLAY_LIVE_STREAM"
const val PLAY_PODCAST_EPISODE = "at.orf.android.oe3.media.session.PLAY_PODCAST_EPISODE"

const val SEEK_TO = "at.orf.android.oe3.media.session.SEEK_TO"
const val SEEK_FORWARD = "at.orf.android.oe3.media.session.SEEK_FORWARD"
const val SEEK_REWIND = "at.orf.android.oe3.media.session.SEEK_REWIND"

const val APP_IN_FOREGROUND = "at.orf.android.oe3.media.session.APP_IN_FOREGROUND"
const val NETWORK_FAILURE = "com.example.android.uamp.media.session.NETWORK_FAILURE"

const val KEY_BUNDLE_CURRENT_SONG = "KEY_BUNDLE_CURRENT_SONG"
const val KEY_BUNDLE_CURRENT_PLAYER_MODE = "KEY_BUNDLE_CURRENT_PLAYER_MODE"
const val KEY_BUNDLE_CURRENT_PLAYER_TIME = "KEY_BUNDLE_CURRENT_PLAYER_TIME"

const val KEY_APP_IN_FOREGROUND = "KEY_APP_IN_FOREGROUND"

const val METADATA_KEY_PLAYER_MODE = "METADATA_KEY_PLAYER_MODE"
const val KEY_SEEK_TO = "KEY_SEEK_TO"
const val KEY_SEEK_TIME = "KEY_SEEK_TIME"

const val KEY_ITEM_ID = "KEY_ITEM_ID"
const val KEY_EPISODE_OFFSET = "KEY_EPISODE_OFFSET"
const val KEY_EPISODE = "KEY_EPISODE"
const val KEY_BROADCAST_DAY = "KEY_BROADCAST_DAY"
const val KEY_PROGRAM_KEY = "KEY_PROGRAM_KEY"

private const val CONTENT_STYLE_BROWSABLE_HINT =
  "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
private const val CONTENT_STYLE_LIST = 1
private const val CONTENT_STYLE_GRID = 2
private const val METADATA_TIMER_PERIOD = 1000L
private const val LIVE_CALL_TIMER_PERIOD = 30000L
private const val TIMER_THREAD = "TIMER_THREAD"
private const val UAMP_USER_AGENT = "uamp.next"
