/*
 * Describes a track stored on the device, built either from an id, name and path or from one
 * serialized line whose fields are split on a fixed separator. The line constructor repairs the
 * name: checkIsValidName replaces empty or placeholder names with the file name, and names whose
 * byte size suggests a bad encoding are replaced with tags read by MediaMetadataRetriever. Size,
 * last-modified time and a derived quality value load lazily on first request, from the media
 * store on Android Q and later and from the file otherwise. URIs are also built one way on Q and
 * another way below it.
 */
package com.mp3.music.player.invenio.musicplayer.models;

import android.content.ContentUris;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Pair;

import com.mp3.music.player.invenio.utils.MediaStoreUtils;
import com.mp3.music.player.invenio.utils.Utils;
import com.mp3.music.player.invenio.web.SecureConstants;

import java.io.File;

public class LocalTrack  extends Track {
    public static String TAG = "local_track";
    public static final int ID = 0;

    //TYPE
    public String audioType;
    public int audioTypeIntValue = 0;
    public String extension = null;

    public int backupStatus = 1;
    public int backupChangesStatus = 2;

    // File changes
    public String oldPath = null;



    public LocalTrack(long id, String name, String path) {
        super(id, name, path);
        KIND = ID;
    }

    /**
     * Fields are path, name, artist, album, duration and an optional extension. String.split drops
     * trailing empty fields, so a line ending in an empty extension yields five fields and
     * extension stays null.
     */
    public LocalTrack(String line) throws Exception {
        super(-3, null, null);
        KIND = ID;

        String[] fields = line.split("__,__");
        path = fields[0];
        name = fields[1];
        boolean alredyFoundTagsData = false;
        if (checkIsValidName()) {
            Utils.logForDebug("TRACK", "name " + name + Utils.isBadCyrillic(name));
            // Encoding heuristic: more than one and a half bytes per character (for example, over
            // 15 bytes for 10 characters) together with isBadCyrillic sends the name to the tag
            // reader.
            if (name.getBytes().length > (name.length() + (name.length() / 2)) && Utils.isBadCyrillic(name)) {
                //not normal utf-16
                MediaMetadataRetriever meta = new MediaMetadataRetriever();
                meta.setDataSource(path);
                name = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                album = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                meta.release();

                // If the title tag is missing or still bad, the name comes from the last path
                // segment without its extension; a segment without a dot throws, and the name
                // becomes NO_NAME.
                if (name == null || Utils.isBadCyrillic(name)) {
                    try {
                        String[] pathParts = path.split(SecureConstants.getInstance().PATH_DELIMITER);
                        String fileName = pathParts[pathParts.length - 1];
                        int dot = fileName.lastIndexOf(".");
                        name = fileName.substring(0, dot);
                    } catch (Exception ignored) {
                        name = NO_NAME;
                    }
                }
                Utils.logForDebug("TRACK", "name2 " + name);

                if (artist == null) {
                    artist = NO_NAME;
                }
                if (album == null) {
                    album = NO_NAME;
                }
                alredyFoundTagsData = true;
            }
        }


        // Artist and album from the line are used only when the tags were not read, and empty
        // fields become NO_NAME.
        if (!alredyFoundTagsData) {
            if (fields[2].isEmpty()) {
                artist = NO_NAME;
            } else {
                artist = fields[2];
            }

            if (fields[3].isEmpty()) {
                album = NO_NAME;
            } else {
                album = fields[3];
            }


        }

        artistID = Utils.getLongIdFromString(artist);
        albumID = Utils.getLongIdFromString(album);



        // A missing or non-numeric duration field is reported as Invalid duration.
        try {
            duration = Long.parseLong(fields[4]);
        } catch (Exception e) {
            throw new Exception("Invalid duration");
        }

        if (fields.length == 6) {
            //extension realted
            try {
                extension = fields[5].isEmpty() ? null : fields[5];
            } catch (Exception e) {
                Utils.printStackTraceOnlyForDebug(e);
            }

        }

        // Set last so displayName reflects every rewrite of name above.
        displayName = name;
    }



    @Override
    public String getDirectUri() {
        if(Utils.isQApi()){
            return String.valueOf(Utils.getUri(getLongId()));
        }else {
            return Utils.getUri(this).toString();
        }
    }

    @Override
    public Uri getImageUri(boolean small) {
        if(Utils.isQApi()){
            return Utils.getUri(getLongId());
        }else {
            Uri uri = null;
            // Without a positive album-art id there is no artwork URI, and null is returned.
            if (getIdToFetchAlbumArt() > 0) {
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");
                uri = ContentUris.withAppendedId(sArtworkUri,
                        getIdToFetchAlbumArt());
            }
            return uri;
        }
    }

    @Override
    public long getSize() {
        // -3 marks a value not yet loaded; before Q, a missing file leaves it at -3, so each later
        // call tries again.
        if (size == -3) {
            initSizeAndLastModified();
        }
        return size;
    }

    public long getLastModified() {
        if (lastModified == -3) {
            initSizeAndLastModified();
        }
        return lastModified;
    }
    private void initSizeAndLastModified() {
        if(Utils.isQApi()) {
            Pair<Long, Long> res = MediaStoreUtils.getTrackSizeAndModifdiedDate(getLongId());
            size = res.first;
            lastModified = res.second;
        }else {
            File file = new File(path);
            if (file.exists()) {
                size = file.length();
                lastModified = file.lastModified();
            }
        }

        // Integer division truncates at each step: size 3,000,000 and duration 1,000 give 3,000,
        // then 2. A zero or negative duration leaves quality unchanged.
        if (duration > 0) {
            // size per unit of duration, in kilobytes
            quality = size / duration / 1024L;
        }
    }
    @Override
    public LocalTrack clone() {
        LocalTrack track = new LocalTrack(getLongId(), name, path);

        cloneIntoObject(track);
        // extension is copied here in addition to what cloneIntoObject sets.
        track.extension = extension;
        return track;
    }

    @Override
    public boolean checkIsValidName(){
        if (path == null) return false;
        try {
            Utils.logForDebug("AAAAAAAAAa", " name  " + name + "   " + path);
            // A name is invalid when it is empty, is NO_NAME, or contains a dot and equals the
            // path minus its extension. It is then replaced by the file name without extension, or
            // by the whole path if that fails, and false is returned. Any other exception, such as
            // a null name, also sets the name to the path but returns true.
            if (name.isEmpty() || name.equals(NO_NAME)
                    || (name.contains(".") && name.equals(path.substring(0, path.lastIndexOf("."))))) {
                try {
                    String[] pathParts = path.split(File.separator);
                    String fileName = pathParts[pathParts.length - 1];
                    int dot = fileName.lastIndexOf(".");
                    name = fileName.substring(0, dot);
                } catch (Exception e) {
                    name = path;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            name = path;
        }
        return true;
    }
}
