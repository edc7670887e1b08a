/*
 * Singleton over the app's private "app_prefs" SharedPreferences, which holds the granted storage
 * tree URI, the RTL flag and per-key home folders. It also answers whether the default locale lays
 * out right to left.
 */
package com.mp3.music.player.invenio.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.utils.StorageHelper;

import java.util.Locale;

public class ApplicationPrefrences {
    private static final String PREFS_NAME = "app_prefs";
    private static final String USE_RTL = "use_rtl";
    private static final String TREE_URI = "tree_uri";
    private static ApplicationPrefrences instance;

    private final SharedPreferences prefs;

    private ApplicationPrefrences() {
        prefs = RingtoneApplication.getApplicationInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Created lazily and without synchronization. The first call needs the application instance
     * already set, because the constructor reads preferences through it.
     */
    public static ApplicationPrefrences getInstance() {
        if (instance == null) {
            instance = new ApplicationPrefrences();
        }
        return instance;
    }

    /**
     * The stored folder for key, or the public Music folder when none is stored.
     */
    public String getHomeFolder(String key) {
        return prefs.getString(key, StorageHelper.getInstance().getDefaultMusicDirectory());
    }

    /**
     * Whether the screens set their layout direction themselves.
     */
    public boolean isUseRTLFlag() {
        return prefs.getBoolean(USE_RTL, false);
    }

    /**
     * Reads the default locale rather than the stored flag, so it can disagree with isUseRTLFlag.
     */
    public boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Counts any stored string as granted; the URI itself is not checked.
     */
    public boolean isTreeUriGranted() {
        return prefs.getString(TREE_URI, null) != null;
    }

    public String getTreeUri() {
        return prefs.getString(TREE_URI, null);
    }

    public void setTreeUri(String treeUri) {
        // apply() writes to disk in the background, but a getTreeUri later in the same process
        // sees the new value at once.
        prefs.edit().putString(TREE_URI, treeUri).apply();
    }
}
