/*
 * Static helpers for audio URIs built from MediaStore ids or track paths, API-level checks,
 * logging that only runs when the app is debuggable, a detector for garbled Cyrillic tags, and a
 * stream copy that closes both ends.
 */
package com.mp3.music.player.invenio.utils;

import android.content.ContentUris;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    public static boolean isQApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Appends the id to the external audio collection, so id 42 gives a URI ending in
     * audio/media/42.
     */
    public static Uri getUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Builds a file: URI from the track's path, not a MediaStore content URI.
     */
    public static Uri getUri(LocalTrack track) {
        return Uri.fromFile(new File(track.getPath()));
    }

    /**
     * The same name always gives the same id.
     */
    public static long getLongIdFromString(String name) {
        // String.hashCode widened to long, so results stay in int range and distinct names can
        // collide. Null gives 0, the same as any name whose hash is 0.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * True for UTF-8 Cyrillic text that was decoded as Latin-1: a 'Ð' or 'Ñ' followed by a
     * character from U+0080 to U+00BF, as "Ð¢" for "Т".
     */
    public static boolean isBadCyrillic(String text) {
        if (text == null) {
            return false;
        }
        // Stopping at length minus 1 keeps charAt(i + 1) in range; a text shorter than two
        // characters returns false.
        for (int i = 0; i + 1 < text.length(); i++) {
            char c = text.charAt(i), next = text.charAt(i + 1);
            // U+00D0 and U+00D1 are the Latin-1 readings of the UTF-8 lead bytes 0xD0 and 0xD1
            // used for Cyrillic. The continuation byte then lands in 0x80 to 0xBF.
            if ((c == '\u00D0' || c == '\u00D1') && next >= '\u0080' && next <= '\u00BF') {
                return true;
            }
        }
        return false;
    }

    private static boolean isDebug() {
        RingtoneApplication app = RingtoneApplication.getApplicationInstance();
        // A null application counts as not debuggable, so both debug helpers stay silent.
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void logForDebug(String tag, String message) {
        if (isDebug()) {
            Log.d(tag, message);
        }
    }

    public static void printStackTraceOnlyForDebug(Exception e) {
        if (isDebug()) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT_TREE first appeared in Lollipop (API 21).
     */
    public static boolean needDocumentPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes output and then input, even when read or write throws. The 64
        // KiB buffer only limits the size of each chunk.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }
}
