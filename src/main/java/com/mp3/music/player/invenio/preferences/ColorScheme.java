/*
 * Resolves the app's colour resources to colour ints through the application context, without
 * caching, so each getter resolves again on every call.
 */
package com.mp3.music.player.invenio.preferences;

import androidx.core.content.ContextCompat;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;

/**
 * The app's colours, from res/values/colors.xml.
 */
public class ColorScheme {

    /**
     * ContextCompat keeps the lookup working on API levels whose Context lacks getColor.
     */
    private int getColor(int id) {
        return ContextCompat.getColor(RingtoneApplication.getApplicationInstance(), id);
    }

    public int getPrimaryDarkColor() {
        return getColor(R.color.colorPrimaryDark);
    }

    public int getAppBarTextColor() {
        return getColor(R.color.appBarText);
    }

    public int getAccentColor() {
        return getColor(R.color.colorAccent);
    }
}
