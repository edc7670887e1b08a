/*
 * Thin pass-through to Toast.makeText that returns the toast unshown, so callers still call
 * show().
 */
package com.mp3.music.player.invenio.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {

    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
