/*
 * Collects the constants the legacy code shares: backend endpoint URLs, stored preference keys,
 * intent action and extra names, a log tag and activity result codes. Most feed and game URLs are
 * built by concatenating onto HOST, so the system property "radio.backend", read once when the
 * class initializes, moves them all to another host; without the property the built-in default is
 * used. Several URLs are format templates whose %s or %1$s placeholders must be filled with
 * String.format before the request is made.
 */
package at.orf.android.legacy;

public final class Constants {

    public static final String HOST = System.getProperty("radio.backend", "https://meta.radio.example/");

    /**
     * API ends with a slash too, so feed file names like "NewsFeed.json" are appended directly to
     * form the endpoints below.
     */
    public static final String API = HOST + "oe3clientapi/v1/oe3data.php/";

    public static final String PHONE_NUMBER = "0800600600";

    public static final String PREF_IDENTIFIER = "oe3_preferences";

    /**
     * STREAM_URL and STUDIO_CAM_URL use fixed hosts and ignore the radio.backend property, unlike
     * the two static audio URLs that follow, which are built from HOST.
     */
    public static final String STREAM_URL = "http://stream.radio.example:8000/";
    public static final String TRAFFIC_STREAM_URL = HOST + "oe3mdata/StaticAudio/Verkehr.mp3";
    public static final String NEWS_STREAM_URL = HOST + "oe3mdata/StaticAudio/Nachrichten.mp3";
    public static final String STUDIO_CAM_URL = "http://video.radio.example/ipad/oe3sd/orf.sdp/playlist.m3u8";

    public static final String COMEDYFEED_URL = API + "ComedyFeed.json";
    public static final String NEWSFEED_URL = API + "NewsFeed.json";
    public static final String SHOWINFO_URL = API + "ShowInfo.json?Res=MobileHD";
    public static final String TRAFFIC_INFO_URL = API + "TrafficInfo.json";
    public static final String NEWSFLASH_URL = API + "NewsFlash.json";
    public static final String PLAYLIST_URL = API + "PlayList.json?Res=400";
    /**
     * The %s placeholder expects a push id: String.format(SONG_REMINDER_ACTIVE_URL, "abc") ends in
     * "SongReminder.json?PushId=abc"; the subscribe and push-service templates below work the same
     * way.
     */
    public static final String SONG_REMINDER_ACTIVE_URL = API + "SongReminder.json?PushId=%s";
    /**
     * The positional %1$s receives the whole query fragment placed before "&Res=400", and this
     * path carries no ".json" suffix.
     */
    public static final String HITSERVICE_URL = API + "SongHistory?%1$s&Res=400";
    /**
     * MessageToOe3Request posts its multipart contact message to this endpoint.
     */
    public static final String CONTACT_URL = API + "Contact.json";
    public static final String PUSH_CHANNELS_URL = API + "PushServices.json";
    public static final String SONG_REMINDER_SUBSCRIBE_URL = API + "SongReminder.json?PushId=%s&DeviceType=Android";
    public static final String PUSH_SUBSCRIBE_URL = API + "PushServices.json?PushId=%s&DeviceType=Android";
    public static final String PUSH_ACTIVE_CHANNELS_URL = API + "PushServices.json?PushId=%s";
    public static final String OTHERAPPS_URL = HOST + "oe3clientapi/v1/static/ORF_Android_Apps.json";

    public static final String SONG_DETAIL_RATE_URL = "http://club.radio.example/interface/Song/iPhoneLikeIt.php";

    /**
     * These strings are storage keys rather than values; renaming one leaves data saved under the
     * old key unreadable.
     */
    public static final String PROPERTY_REG_ID = "gcm_registration_id";
    public static final String PROPERTY_APP_VERSION = "app_version";
    public static final String PROPERTY_UNIQUE_USER_ID = "unique_user_id";

    public static final String PREF_PUSHSUBSCRIPTIONS = "pref_push_subscriptions";
    public static final String PREF_HITSERVICE_SUBSCRIBE_INFO_SHOWN = "pref_hitservice_subscribe_info_shown";
    public static final String PREF_HITSERVICE_UNSUBSCRIBE_INFO_SHOWN = "pref_hitservice_unsubscribe_info_shown";
    public static final String PREF_NEWSFLASH_LASTTIMESTRING = "pref_newsflash_lasttimestring";

    public static final String FAVORITE_SONG_FUNC_EXPLAINED = "favorite_song_func_explained";

    public static final String BADGE_MUSIC_CHIEF_COUNT = "badge_music_chief_count";
    public static final String BADGE_OE3_DRIVER_COUNT = "badge_oe3_driver_count";
    public static final String BADGE_EARLY_BIRD_COUNT = "badge_early_bird_count";

    public static final String INTENT_EXTRA_URL = "intent_extra_url";

    public static final String INTENT_ACTION_PUSH = "intent_action_push";
    public static final String INTENT_ACTION_ALARM = "intent_action_alarm";
    public static final String INTENT_ACTION_SONGREMINDER = "intent_action_songreminder";
    public static final String INTENT_EXTRA_PUSH_MESSAGE = "intent_action_push_message";

    public static final String TAG = "OE3Music";

    /**
     * The request code and the three result codes are distinct values, so a result handler can
     * tell the request and each outcome apart.
     */
    public static class HitChampion {
        public static final int ACTIVITY_RESULT_REQUEST_CODE = 100;
        public static final int ACTIVITY_RESULT_PLAY_AGAIN = 101;
        public static final int ACTIVITY_RESULT_QUIT = 102;
        public static final int ACTIVITY_RESULT_SHOW_HIGHSCORE = 103;

        /**
         * These game URLs spell out the full "oe3clientapi/v1/oe3data.php/" path after HOST
         * instead of reusing API, giving the same prefix, so they also follow the radio.backend
         * property.
         */
        public static final String APPINFO = HOST + "oe3clientapi/v1/oe3data.php/oe3mc/MCApi.php/AppInfos.json";
        public static final String GAME_DESCRIPTION = HOST + "oe3clientapi/v1/oe3data.php/oe3mc/static/GameDescription.html";
        public static final String GAMEDATA_URL = HOST + "oe3clientapi/v1/oe3data.php/oe3mc/MCApi.php/GameGet.json";
        public static final String HIGHSCORE_URL = HOST + "oe3clientapi/v1/oe3data.php/oe3mc/MCApi.php/HighScores.json";
        public static final String GAMEMODES_URL = HOST + "oe3clientapi/v1/oe3data.php/oe3mc/MCApi.php/GameModes.json";
        public static final String MY_HIGHSCORE_URL = HOST + "oe3clientapi/v1/oe3data.php/oe3mc/MCApi.php/HighScores.json/MyScores";
        public static final String PLAYERDATA_URL = HOST + "oe3clientapi/v1/oe3data.php/oe3mc/MCApi.php/Player.json";
        public static final String SUBMIT_FINISHED_GAME_URL = HOST + "oe3clientapi/v1/oe3data.php/oe3mc/MCApi.php/GameDone";

        public static final String PREF_PLAYERGUID = "hitchampion_playerguid";
    }

    /**
     * CONNECT_BASE_URL is a fixed host independent of radio.backend; the PREF_ names are stored
     * preference keys and EMAIL, FIRST_NAME and LAST_NAME are field names.
     */
    public static class Oe3Connect {
        public static final String CONNECT_BASE_URL = "https://connect.radio.example/interface/apps/oe3connect.php";
        public static final String PREF_CMS_ID = "connect_cms_id";
        public static final String PREF_TOKEN = "connect_token";
        public static final String PREF_TOKEN_FB = "facebook_token";
        public static final String KEY = "YOUR_CONNECT_KEY";

        public static final String EMAIL = "email";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
    }
}
