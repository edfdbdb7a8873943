/*
 * Holds the static values the screens share. Most are final. recycleAd, TEMP_IMAGE_PATH and
 * IMAGE_BASE_URL are plain statics that are assigned at run time, and they reset to these start
 * values in a new process. The SharedPreferences entries hold a comma-separated value whose last
 * part is a session id, as the field comments show.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.constants;

/**
 * Names and keys shared by the screens.
 */
public class AppConstants {

    /** SharedPreferences file and key of the suits unlocked in this session ("i#j,sessionId"). */
    public static final String PREFS_KEY = "unlocked_suits";
    /** SharedPreferences file and key of a reward earned with no suit waiting ("true,sessionId"). */
    public static final String REWARD_PREFS_KEY = "reward_earned";

    /** The working picture: the final editor writes it under getImageDirectory(), the tools open it. */
    public static final String IMAGE_FILE_NAME = "wwj_working_image";

    /** The config value recycle_ad, taken at start when it is a number. */
    public static int recycleAd = 5;

    /** The picture the eraser saved last; the suit editor reloads it when the eraser returns. */
    public static String TEMP_IMAGE_PATH = "";
    /** Name (without ".png") of the eraser's result file in the cache folder. */
    public static final String tempFileName = "wwj_erased_result";

    /** Where the posts server serves uploaded post images: its address (config api_base_url) + "images/". */
    public static String IMAGE_BASE_URL = "";
    /** The list row that stands for an ad when no native ad was loaded. */
    public static final Object AD_ITEM = new Object();
    /** Native ads asked for with each page of posts. */
    public static final int NATIVE_AD_COUNT = 1;
    /** Key the app signs its request token with and the posts server checks it with. */
    public static final String TOKEN_SECRET = "wwj-posts-token-key";
    /** A token older than this is no longer taken. */
    public static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;

    /** SharedPreferences file and key of the art effects unlocked in this session ("id#id,sessionId"). */
    public static final String ART_PREFS_KEY = "unlocked_art";

    /** Names (without ".png") of the suit editor's composed picture and of its copy for the eraser. */
    public static final String SCREENSHOT_FILE_NAME = "wwj_suit_picture";
    /**
     * Both names leave out the extension, and the code that builds the file path adds it. Each
     * name is its own file, so the eraser's copy and the composed picture never share a file.
     */
    public static final String ERASED_FILE_NAME = "wwj_erase_source";

    /** What the final editor asks for before it writes a picture. */
    public static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    /** The name sticker layers are given. */
    public static final String DEFAULT_LAYER_NAME = "Sticker";
    /** Which of the final editor's menus a click came from. */
    public static final String HEADER_MENU = "header";
    /**
     * The two menu tags are compared as values, so they must stay different from each other and
     * from any other tag a click handler checks.
     */
    public static final String BOTTOM_MENU = "bottom";
}
