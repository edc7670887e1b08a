package com.mp3.music.player.invenio.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

public class StorageHelper {
    /** request code of the folder grant; NeedPermissionActivity receives its result */
    public static final int REQUEST_SDCARD_ROOT = 3;
    private static StorageHelper instance;

    public static StorageHelper getInstance() {
        if (instance == null) {
            instance = new StorageHelper();
        }
        return instance;
    }

    public String getDefaultMusicDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * Asks the user to pick the storage root that the app may write to.
     */
    public void runCheckSdkRootIntent(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SDCARD_ROOT);
    }
}
