package com.mp3.music.player.invenio.utils;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;

import com.mp3.music.player.invenio.RingtoneApplication;

public class MediaStoreUtils {

    /**
     * Size in bytes and last modification in ms of the MediaStore audio row id; 0 for what is
     * not known.
     */
    public static Pair<Long, Long> getTrackSizeAndModifdiedDate(long id) {
        long size = 0, modified = 0;
        Cursor cursor = RingtoneApplication.getApplicationInstance().getContentResolver().query(Utils.getUri(id),
                new String[]{MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                size = cursor.getLong(0);
                modified = cursor.getLong(1) * 1000L;
            }
            cursor.close();
        }
        return Pair.create(size, modified);
    }
}
