package com.mp3.music.player.invenio.musicplayer.models;

import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;

public abstract class AbstractEntityUtils {

    /**
     * On Q the MediaStore id of the file at path, when it has one; otherwise a number that stays
     * the same for the same path and modification time.
     */
    public long getLocalTrackUniqueId(long lastModified, String path) {
        if (Utils.isQApi()) {
            Cursor cursor = RingtoneApplication.getApplicationInstance().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return Utils.getLongIdFromString(path + lastModified);
    }

    /**
     * The entity's own image, kept in the app's files under its id.
     */
    public File getImageFile(Entity entity) {
        return new File(RingtoneApplication.getApplicationInstance().getFilesDir(), "images/" + entity.getLongId());
    }

    /**
     * A file outside the primary external storage (as for AudioConverterActivity's output folder)
     * is written through the granted tree, from Android 11, which tells each file's volume root.
     */
    public boolean needsTreeUri(String path) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !path.startsWith(Environment.getExternalStorageDirectory().getPath() + "/");
    }

    /**
     * The file can be written directly, or through the granted tree when it needs one.
     */
    public boolean hasWritablePath(Entity entity) {
        return entity.getPath() != null && (needsTreeUri(entity.getPath()) ? ApplicationPrefrences.getInstance().isTreeUriGranted()
                : new File(entity.getPath()).canWrite());
    }
}
