/*
 * Holds shared keys and codes in one place: the Remote Config keys for the what's-new entry and
 * its content, the SharedPreferences names under which fetched config and user flags are cached,
 * and integer states for a like check.
 */
package eu.ixtetro.Consts;

/**
 * Firebase Remote Config keys and related shared preference names.
 */

public class FirebaseConsts {
    public static final String KEY_WHATS_NEW = "whatsNew";
    public static final String KEY_VERSION = "version";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_CONTENT_EN = "contentEN";

    public static final String SHAREDPREFS_REMOTE_CONFIG_JSON = "rem_con_json";
    public static final String SHAREDPREFS_LAST_NEW_VERSION = "last_new_version";
    public static final String SHAREDPREFS_LAST_SECRET_SEARCH_CONTENT = "secret_search_content";
    public static final String SHAREDPREFS_LAST_WHATSNEW_NODE = "rem_con_whatsnew";
    public static final String SHAREDPREFS_LIKE_BUTTON_CLICK_STATUS = "like_btn_clicked";
    public static final String SHAREDPREFS_SECRET_SEARCH = "secret_search";

    /**
     * The like-check codes are plain ints: 1 for a liker, 0 for not, and negative for the two
     * unresolved states.
     */
    public static final int FB_LIKE_CHECK_STATE_UNKNOWN = -1;
    public static final int FB_LIKE_CHECK_IS_LIKER = 1;
    public static final int FB_LIKE_CHECK_IS_NOT_LIKER = 0;
    public static final int FB_LIKE_CHECK_CANNOT_CONNECT = -1;
}
