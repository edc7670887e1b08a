/*
 * Holds one lazily created object whose public string fields name server addresses, HTTP header
 * names and values, and event tags. Field initialisers run top to bottom, so composite values are
 * built from fields declared earlier. The constructor runs after all initialisers and replaces
 * EULA with a page on the static files server. reset swaps in a fresh object, restoring every
 * field to its initial value for later getInstance calls.
 */
package com.mp3.music.player.invenio.web;

public final class SecureConstants {

    /**
     * This static field is not part of the instance, so reset does not touch it.
     */
    public static final String EXTERNAL_LIB_KEY = "aaa";

    private static SecureConstants instance;

    public String HTTP = "http";
    /**
     * A field can only use fields declared above it; a reference to a later String field would see
     * null.
     */
    public String HTTPS = HTTP + "s";
    public String WWW = "www";
    public String PROTOCOL = "://";
    public String POST = "POST";
    public String GET = "GET";
    public String OPTIONS = "OPTIONS";
    public String PATH_DELIMITER = "/";
    public String UTF8 = "utf-8";
    public String GOOGLE_ADS = "googleads";

    public String APPSPOT_COM = ".appspot.example";

    /**
     * APPSPOT_COM is appended to each host, so changing it moves every composed address at
     * construction time.
     */
    public String STATIC_FILES_SERVER = HTTPS + PROTOCOL + "files-host" + APPSPOT_COM;

    public String PRIVACY_FOLDER = "/privacy";

    public String MAIN_SERVER = HTTPS + PROTOCOL + "player-host" + APPSPOT_COM;
    /**
     * These values are built once from MAIN_SERVER. Reassigning MAIN_SERVER on the instance later
     * does not update them.
     */
    public String ___DYNAMIC = MAIN_SERVER + "/dynamic";
    public String ABOUT = MAIN_SERVER + "/about";
    public String CAPTCHA_CONFIRM = "/middle.php?server=";
    /**
     * This value is replaced in the constructor.
     */
    public String EULA = MAIN_SERVER;


    /**
     * Unlike the other servers, this address is built with HTTP, not HTTPS.
     */
    public String _DEBUG_SERVER = HTTP + PROTOCOL + "debug-host" + APPSPOT_COM + "/receiver";
    public String STATISTIC_SERVER = HTTPS + PROTOCOL + "stats-host" +  APPSPOT_COM + "/initplayer";

    public String LANGUAGE = "lng";
    public String VERSION = "ver";


    public String TRACK_YT_EVENTS_V = "DEBUGBASEYT_V";
    public String TRACK_YT_EVENTS_DB = "DEBUGYT_DB";


    public String TRACK_WEB_SEARCH_STATISTIC = "DEBUG_WEB_STAT";

    public String TRACK_WEB_SEARCH_DB = "TRACKWEBDB";
    public String TRACK_DND_EVENTS_DB = "DEBUGDND_DB";
    public String TRACK_BILLING_EVENTS = "DEBUGBILLING";
    public String TRACK_BACKUP_EVENTS = "DEBUGBACKUP";
    public String TRACK_ADVERTISER_STATISTIC = "DEBUG_ADV";
    public String TRACK_PLAYER_PLAYBACK = "DEBUG_PLAYBACK";
    public String TRACK_CHINA = "DEBUG_CHN";
    public String DOWNLOAD_FOLDER = "C D F";
    public String WAIT_WHILE_REQUEST_COMPLETED = " W W C";
    public String DIALOG_CORRUPTED_FILE = "D C F";

    public String USER_AGENT = "User-Agent";
    public String SET_COOKIE = "Set-Cookie";
    public String X_REQUESTED_WITH = "X-Requested-With";
    public String URL_ENCODED = "application/x-www-form-urlencoded";
    public String CONTENT_TYPE = "Content-Type";
    public String ACCEPT = "Accept";
    public String CONTENT_LENGTH = "Content-Length";
    public String ACCEPT_ENCODING = "Accept-Encoding";
    public String ACCEPT_LANGUAGE = "Accept-Language";
    public String REFERER = "Referer";
    public String COOKIE = "Cookie";
    public String CONNECTION = "Connection";
    public String UPGRADE_INSECURE_REQUESTS = "Upgrade-Insecure-Requests";
    public String KEEP_ALIVE_LC = "keep-alive";
    public String KEEP_ALIVE = "Keep-Alive";
    public String OCTET_STREAM = "application/octet-stream";
    public String TEXT_HTML = "text/html";
    public String X_HTTP_REQUEST = "XMLHttpRequest";
    public String DEFLATE = "deflate";
    public String GZIP = "gzip";
    public String BROTLI = "br";
    public String CONTENT_ENCODING = "Content-Encoding";
    public String ACCEPT_RANGES = "Accept-Ranges";
    public String PRAGMA = "pragma";
    public String NO_CACHE = "no-cache";
    public String EMPTY = "empty";
    public String CORS = "cors";
    public String CACHE_CONTROL = "cache-control";
    public String SEC_FETCH_DEST = "sec-fetch-dest";
    public String SEC_FETCH_MODE = "sec-fetch-mode";
    public String SEC_FETCH_SITE = "sec-fetch-site";
    public String DOCUMENT = "document";
    public String NAVIGATE = "navigate";
    public String NONE = "none";
    public String SAME_OROGIN = "same-origin";
    public String X_SPF_PREV = "x-spf-previous";
    public String X_SPF_REFERER = "x-spf-referer";
    /**
     * Same value as TEXT_HTML.
     */
    public String MIME_HTML = "text/html";

    private SecureConstants(){
        // EULA ends as the static files server address, followed by the privacy folder and the
        // page name.
        EULA = STATIC_FILES_SERVER + PRIVACY_FOLDER + "/converter.html";
    }

    /**
     * The object is created on the first call; later calls return it until reset runs.
     */
    public static SecureConstants getInstance(){
        if(instance == null){
            instance = new SecureConstants();
        }
        return instance;
    }

    /**
     * Always builds a new object, discarding changes made to the public fields. References
     * obtained earlier keep pointing to the old object.
     */
    public static void reset(){
        instance = new SecureConstants();
    }
}
