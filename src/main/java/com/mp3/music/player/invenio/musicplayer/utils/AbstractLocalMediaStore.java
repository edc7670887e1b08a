/*
 * Keeps an SQLite table of local audio files, one row per file path, and rebuilds in-memory track,
 * album, artist and folder lists from it. synchronizeLocalMediaStore takes scanned paths with type
 * codes, inserts or updates a row for each and fills the holders, while getLocalTrackList reads
 * rows back, deletes rows whose files are gone and fills the same holders. Both pass every kept
 * track through fillAlbumArtistListAndPrepareFolderList, which shares a per-folder count map and a
 * two-flag unknown-name array across one load, and then hand the map to fillFolderList. Audio
 * types are coded 0 music, 1 ringtone, 2 alarm, 3 notification and stored as four 0/1 flag
 * columns.
 */
package com.mp3.music.player.invenio.musicplayer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;

import java.io.File;
import java.util.HashMap;

/**
 * Abstract, so a subclass supplies the name and version through the constructor and may override
 * fillFolderList; onUpgrade is abstract in SQLiteOpenHelper and is not implemented here, so a
 * concrete subclass must provide it.
 */
public abstract class AbstractLocalMediaStore extends SQLiteOpenHelper {
    public static final String ALBUM = "album";
    public static final String ARTIST = "artist";
    public static final String DATA = "_data";
    public static final String DURATION = "duration";
    public static final String TITLE = "title";
    protected final String TRACK_LIST = "tracklist";
    /**
     * Holds the track's own long id, not the row key; rows are keyed by the path in DATA.
     */
    protected final String _ID = "track_id";
    protected final String ARTIST_ID = "artist_id";
    protected final String ALBUM_ID = "album_id";
    /**
     * Resolves to the runtime subclass's simple name, not this abstract class's.
     */
    protected final String LOG_TAG = this.getClass().getSimpleName();
    private final String DISPLAY_NAME = "_display_name";
    /**
     * The four IS_ flags mirror audioTypeIntValue: getContentValuesFromTrack sets exactly one of
     * them for types 0 to 3 and none for any other value.
     */
    private final String IS_MUSIC = "is_music";
    private final String IS_RINGTONE = "is_ringtone";
    private final String IS_ALARM = "is_alarm";
    private final String IS_NOTIFICATION = "is_notification";
    private final String TEXT_TYPE = "text";
    private final String INTEGER_TYPE = "integer";
    private final String PRIMARY_KEY = "primary key";
    private final String COMMA_SEP = ", ";
    /**
     * Nullable; it is written only when track.extension is non-null, so an update from a track
     * without an extension leaves the stored value unchanged.
     */
    private final String EXTENSION = "ext";
    /**
     * DATA is the primary key, so the table holds at most one row per file path, and IF NOT EXISTS
     * makes the statement harmless on an existing table.
     */
    private final String TRACKLIST_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " + TRACK_LIST + " ("
            + _ID + " " + INTEGER_TYPE + COMMA_SEP
            + TITLE + " " + TEXT_TYPE + COMMA_SEP
            + DATA + " " + TEXT_TYPE + " " + PRIMARY_KEY + COMMA_SEP
            + ARTIST + " " + TEXT_TYPE + COMMA_SEP
            + ARTIST_ID + " " + INTEGER_TYPE + COMMA_SEP
            + ALBUM + " " + TEXT_TYPE + COMMA_SEP
            + ALBUM_ID + " " + INTEGER_TYPE + COMMA_SEP
            + DURATION + " " + INTEGER_TYPE + COMMA_SEP
            + DISPLAY_NAME + " " + TEXT_TYPE + COMMA_SEP
            + IS_MUSIC + " " + INTEGER_TYPE + COMMA_SEP
            + IS_RINGTONE + " " + INTEGER_TYPE + COMMA_SEP
            + IS_ALARM + " " + INTEGER_TYPE + COMMA_SEP
            + IS_NOTIFICATION + " " + INTEGER_TYPE + COMMA_SEP
            + EXTENSION + " " + TEXT_TYPE
            + " )";

    public AbstractLocalMediaStore(Context context, String name,
                                   SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created, not on every
        // open.
        db.execSQL(TRACKLIST_CREATE_QUERY);
    }

    /**
     * Opens and closes the database around a single upsert; the return value is the private
     * method's result unchanged.
     */
    public long insertTrack(LocalTrack t) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = insertTrack(db, t);
        db.close();
        return id;
    }

    private long insertTrack(SQLiteDatabase db, LocalTrack t) {
        ContentValues cv = getContentValuesFromTrack(t);
        long _id;
        // Tries an update keyed by path first and falls back to insert only when no row matched,
        // so the result is either the updated-row count (1) or the new row id from insert (-1 if
        // the insert fails).
        _id = db.update(TRACK_LIST, cv, DATA + "=?", new String[]{t.getPath()});
        if (_id == 0) {
            _id = db.insert(TRACK_LIST, null, cv);
        }
        return _id;
    }

    /**
     * Callers must pass a LocalTrack: the private overload casts to it and throws
     * ClassCastException otherwise. Returns the number of rows updated, 0 when no row has the
     * track's path.
     */
    public <T extends Track> long updateTrack(T t) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = updateTrack(db, t);
        db.close();
        return id;
    }

    private <T extends Track> long updateTrack(SQLiteDatabase db, T t) {
        return db.update(TRACK_LIST, getContentValuesFromTrack((LocalTrack) t), DATA + "=?", new String[]{t.getPath()});
    }

    /**
     * Loads rows matching selection into localTracksHolder and builds the album, artist and folder
     * lists from them, reporting one progress step per row; rows whose file no longer exists are
     * deleted instead of loaded.
     */
    public void getLocalTrackList(ListHolder<LocalTrack> localTracksHolder, ListHolder<Album> albumArtListHolder,
                                  ListHolder<Artist> artistListHolder, ListHolder folderHolder, String selection,
                                  DataLoaderProgress progress) {
        SQLiteDatabase db = this.getReadableDatabase();
        //create a boolean array for addition of "Unknown Album" and "Unknown Artist" to album and artist list respectively.
        boolean[] hasUnknownLists = {false, false};
        // selection is a raw SQL WHERE clause with no bound arguments; null returns every row.
        Cursor cursor = db.query(TRACK_LIST, null, selection, null, null, null, null);
        try {
            LocalTrack track;
            String trackName, artistName, albumName, path;
            String extension;
            int audioType;
            long artistId, trackId, trackDuration;
            long albumId;
            String displayName;
            int artistCol, artistIdCol, albumCol, albumIdCol, trackNameCol, trackIdCol, dataCol,
                    displayNameCol, isMusicCol, isRingtoneCol, isAlarmCol, isNotificationCol,
                    trackDurationCol;

            HashMap<String, Integer> folderToMusicCountMap = new HashMap<>();
            // Add values to artist/album list

            if (cursor == null || !cursor.moveToFirst()) {
                //no media on the device
            } else {
                int size = cursor.getCount();
                // The maximum is the raw row count, and updateProgress receives the 1-based row
                // ordinal i, so deleted rows still advance progress.
                if (progress != null)
                    progress.setMaxProgress(size);
                cursor.moveToFirst();
                trackNameCol = cursor.getColumnIndex(TITLE);
                trackIdCol = cursor.getColumnIndex(_ID);
                artistCol = cursor.getColumnIndex(ARTIST);
                artistIdCol = cursor.getColumnIndex(ARTIST_ID);
                albumCol = cursor.getColumnIndex(ALBUM);
                albumIdCol = cursor.getColumnIndex(ALBUM_ID);
                dataCol = cursor.getColumnIndex(DATA);
                displayNameCol = cursor.getColumnIndex(DISPLAY_NAME);
                trackDurationCol = cursor.getColumnIndex(DURATION);
                isMusicCol = cursor.getColumnIndex(IS_MUSIC);
                isNotificationCol = cursor.getColumnIndex(IS_NOTIFICATION);
                isAlarmCol = cursor.getColumnIndex(IS_ALARM);
                isRingtoneCol = cursor.getColumnIndex(IS_RINGTONE);
                int i = 0;
                do {
                    i++;
                    boolean isMusic = false, isRingtone = false, isAlarm = false, isNotification = false;
                    audioType = 0;
                    trackId = cursor.getLong(trackIdCol);
                    // Null text columns fall back to Entity.NO_NAME, null ids to -1 and a null
                    // duration to 1.
                    trackName = !cursor.isNull(trackNameCol) ? (cursor.getString(trackNameCol)) : (Entity.NO_NAME);
                    artistName = !cursor.isNull(artistCol) ? cursor.getString(artistCol) : (Entity.NO_NAME);
                    albumName = !cursor.isNull(albumCol) ? cursor.getString(albumCol) : (Entity.NO_NAME);
                    path = cursor.getString(dataCol);
                    displayName = !cursor.isNull(displayNameCol) ? cursor.getString(displayNameCol) : Entity.NO_NAME;
                    albumId = !cursor.isNull(albumIdCol) ? cursor.getLong(albumIdCol) : -1;
                    artistId = !cursor.isNull(artistIdCol) ? cursor.getLong(artistIdCol) : -1;
                    trackDuration = !cursor.isNull(trackDurationCol) ? cursor.getLong(trackDurationCol) : 1;
                    // Flags are checked in the order music, notification, alarm, ringtone, so a
                    // row with is_music 0, is_alarm 1 and is_ringtone 1 decodes to 2 (alarm); a
                    // row with no flag set stays at 0.
                    isMusic = cursor.getInt(isMusicCol) > 0;
                    if (!isMusic) {
                        isNotification = cursor.getInt(isNotificationCol) > 0;
                        if (isNotification) {
                            audioType = 3;
                        } else {
                            isAlarm = cursor.getInt(isAlarmCol) > 0;
                            if (isAlarm) {
                                audioType = 2;
                            } else {
                                isRingtone = cursor.getInt(isRingtoneCol) > 0;
                                if (isRingtone) {
                                    audioType = 1;
                                }
                            }
                        }
                    }
                    File file = new File(path);
                    // Existence is checked per row, so files removed outside the app drop out of
                    // the list on the next load.
                    if (file.exists()) {
                        track = new LocalTrack(trackId, trackName, path);
                        track.artist = artistName != null ? artistName : Entity.NO_NAME;
                        track.artistID = artistId;
                        track.album = albumName != null ? albumName : Entity.NO_NAME;
                        track.albumID = albumId;
                        track.duration = trackDuration;
                        track.displayName = displayName != null ? displayName : Entity.NO_NAME;
                        track.audioTypeIntValue = audioType;
                        boolean extensionValueIsNull = cursor.isNull(cursor.getColumnIndex(EXTENSION));
                        extension = extensionValueIsNull ? null : cursor.getString(cursor.getColumnIndex(EXTENSION));
                        track.extension = extension;
                        //rewrite the stored row when the title equals the path without its extension
                        try {
                            if (trackName.equals(path.substring(0, path.lastIndexOf(".")))) {
                                updateTrack(db, track);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        localTracksHolder.add(track);

                        fillAlbumArtistListAndPrepareFolderList(track, folderToMusicCountMap,
                                albumArtListHolder, artistListHolder, progress, hasUnknownLists);
                    } else {
                        // Removes the stale row by path; the rest of the loop still runs for the
                        // remaining rows.
                        db.delete(TRACK_LIST, DATA + "=?", new String[]{path});
                    }

                    if (progress != null)
                        progress.updateProgress(i, null);
                } while (cursor.moveToNext());
            }
            // Runs even when the cursor was empty, handing fillFolderList an empty map.
            fillFolderList(folderToMusicCountMap, folderHolder);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
            if (progress != null)
                progress.finish();
        }

    }

    /**
     * For every non-empty path: builds a LocalTrack, assigns its type and id, inserts or updates
     * its row, adds it to localTrackListHolder when it matches selection, and feeds it to the
     * album, artist and folder builders. Progress runs from 50 to 100.
     */
    public void synchronizeLocalMediaStore(String[] filePath, ListHolder<LocalTrack> localTrackListHolder,
                                           ListHolder<Album> albumListHolder, ListHolder<Artist> artistListHolder, ListHolder folderListHolder,
                                           HashMap<String, Integer> fileTypesMap, String selection, DataLoaderProgress progress) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            boolean[] hasUnknownLists = {false, false};
            HashMap<String, Integer> folderToMusicCountMap = new HashMap<>();
            db = this.getWritableDatabase();
            LocalTrack track;
            int size = filePath.length;
            // Localized labels for the four categories; the one matching the type code is stored
            // in track.audioType.
            String music = RingtoneApplication.getApplicationInstance().getCustomString(R.string.settings_content_category_music);
            final String notifications = RingtoneApplication.getApplicationInstance()
                    .getCustomString(R.string.settings_content_category_notifications);
            final String alarms = RingtoneApplication.getApplicationInstance()
                    .getCustomString(R.string.settings_content_category_alarms);
            final String ringtones = RingtoneApplication.getApplicationInstance()
                    .getCustomString(R.string.settings_content_category_ringtones);
            int index = 0;
            //first, put all the values to albumArtList and db
            for (String path : filePath) {
                // Empty entries are skipped without advancing index, which drives the progress
                // percentage.
                if (path.isEmpty())
                    continue;
                ++index;
                try {
                    track = new LocalTrack(path);
                    Integer fileType = fileTypesMap.get(track.getPath());
                    // A path missing from fileTypesMap counts as music (0). For mapped paths, 2 is
                    // labelled alarm, 3 notification and anything else ringtone, while the type
                    // itself is kept.
                    if (fileType == null) {
                        track.audioType = music;
                        track.audioTypeIntValue = 0;
                    } else {
                        track.audioType = fileType == 2 ? alarms :
                                (fileType == 3 ? notifications : ringtones);
                        track.audioTypeIntValue = fileType;
                    }
                    // Limited to one row and only used to test whether the path already has a row.
                    cursor = db.query(TRACK_LIST, new String[]{_ID},
                            DATA + "=?", new String[]{track.getPath()}, null, null, null, "1");
                    cursor.moveToFirst();
                    // File.lastModified returns 0 for a missing file, and the id is derived by
                    // EntityUtils from that time together with the path.
                    long fileLastModifiedDate = new File(track.getPath()).lastModified();
                    track.setId(EntityUtils.getInstance().getLocalTrackUniqueId(fileLastModifiedDate, track.getPath()), null);
                    // Chooses between the two private writers; both reuse the open db, so it is
                    // closed once in finally.
                    if (cursor.getCount() <= 0) {
                        insertTrack(db, track);
                    } else {
                        updateTrack(db, track);
                    }
                    cursor.close();
                    // Here selection is matched as text, not as SQL: with "0,1" a music (0) or
                    // ringtone (1) track is listed, an alarm (2) is not, and null lists every
                    // track.
                    if (selection == null || selection.contains(String.valueOf(track.audioTypeIntValue))) {
                        localTrackListHolder.add(track);
                    }

                    fillAlbumArtistListAndPrepareFolderList(track, folderToMusicCountMap, albumListHolder, artistListHolder, progress, hasUnknownLists);
                    if (progress != null) {
                        // Maps this pass onto the upper half of the bar: the 5th of 10 paths gives
                        // 5 / 10 * 50 + 50 = 75.
                        float percentage = ((float) index) / size * 50.0f + 50.0f;
                        progress.updateProgress((int) (percentage), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed insert or update skipped the close above; the next query replaces cursor.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Runs once after all paths, so the folder counts cover every processed track.
            fillFolderList(folderToMusicCountMap, folderListHolder);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (progress != null)
                progress.finish();
        }
    }

    /**
     * Moves the row stored under t.oldPath to the track's current path and values.
     */
    public long updateTrackPath(LocalTrack t) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches the row by oldPath and overwrites every column, including DATA with the new
        // path; there is no insert fallback, so 0 means no row was stored under oldPath.
        long count = db.update(TRACK_LIST, getContentValuesFromTrack(t), DATA + "=?", new String[]{t.oldPath});
        db.close();
        return count;
    }

    /**
     * Maps a track onto one table row; _ID comes from getLongId and DATA from getPath, which is
     * the key both update paths match on.
     */
    private ContentValues getContentValuesFromTrack(LocalTrack track) {
        ContentValues cv = new ContentValues();
        cv.put(_ID, track.getLongId());
        cv.put(TITLE, track.getName());
        cv.put(ARTIST, track.artist);
        cv.put(ARTIST_ID, track.artistID);
        cv.put(ALBUM, track.album);
        cv.put(ALBUM_ID, track.albumID);
        cv.put(DATA, track.getPath());
        cv.put(DURATION, track.duration);
        cv.put(DISPLAY_NAME, track.displayName);
        // Encodes the single type code as four flag columns; getLocalTrackList decodes them back
        // into one code.
        cv.put(IS_MUSIC, track.audioTypeIntValue == 0 ? 1 : 0);
        cv.put(IS_ALARM, track.audioTypeIntValue == 2 ? 1 : 0);
        cv.put(IS_NOTIFICATION, track.audioTypeIntValue == 3 ? 1 : 0);
        cv.put(IS_RINGTONE, track.audioTypeIntValue == 1 ? 1 : 0);
        if (track.extension != null) {
            cv.put(EXTENSION, track.extension);
        }
        return cv;
    }


    /**
     * Counts the track in its folder and adds it to the album and artist lists, or increments the
     * count of an entry with the same id. hasUnknownLists carries, across calls of one load,
     * whether an unknown album (index 0) and an unknown artist (index 1) have been added.
     */
    protected void fillAlbumArtistListAndPrepareFolderList(LocalTrack track,
                                                           HashMap<String, Integer> folderToMusicCountMap, ListHolder<Album> albumArtListHolder,
                                                           ListHolder<Artist> artistListHolder, DataLoaderProgress progress, boolean[] hasUnknownLists) {
        // Tracks in the same directory share one map key, so "/music/a.mp3" and "/music/b.mp3"
        // give the entry for "/music" a count of 2.
        String folderPath = DataLoader.getFolderPathFromFullPath(track.getPath());
        Integer songCount = folderToMusicCountMap.get(folderPath);

        if (null == songCount)
            folderToMusicCountMap.put(folderPath, 1);
        else
            folderToMusicCountMap.put(folderPath, songCount + 1);

        Album album;
        // Albums are matched by getIdToFetchAlbumArt, not by name, so two albums sharing a name
        // but with different ids get separate entries.
        long albumId = track.getIdToFetchAlbumArt();
        boolean alreadyAdded = false;
        int index = 0;
        // Linear scan, so the cost grows with the number of albums already listed; index ends at
        // the matching position when one is found.
        for (Album listedAlbum : albumArtListHolder) {
            if (listedAlbum.getLongId() == albumId) {
                alreadyAdded = true;
                break;
            }
            ++index;
        }
        if (alreadyAdded) {
            albumArtListHolder.get(index).itemCount++;
        } else {
            album = new Album(track.getIdToFetchAlbumArt(), track.album, track.artist);
            // A new album named Entity.NO_NAME is added only the first time one appears in this
            // load; later unmatched unknown albums are not listed.
            if (track.album.equals(Entity.NO_NAME)) {
                if (!hasUnknownLists[0]) {
                    albumArtListHolder.add(album);
                    hasUnknownLists[0] = true;
                }
            } else
                albumArtListHolder.add(album);
        }
        Artist artist;
        alreadyAdded = false;
        index = 0;
        // Artists are matched by artistID alone, so every track whose artist id was null (-1)
        // falls into one entry.
        for (Artist listedArtist : artistListHolder) {
            if (listedArtist.getLongId() == track.artistID) {
                alreadyAdded = true;
                break;
            }
            ++index;
        }
        if (alreadyAdded) {
            artistListHolder.get(index).itemCount++;
        } else {
            artist = new Artist(track.artistID, track.artist);
            // The first new artist named Entity.NO_NAME is added without setting itemCount; every
            // other new artist, including a later unknown-name artist with a different id, is
            // added with itemCount 1.
            if (artist.getName().equals(Entity.NO_NAME) && !hasUnknownLists[1]) {
                hasUnknownLists[1] = true;
                artistListHolder.add(artist);
            } else {
                artist.itemCount = 1;
                artistListHolder.add(artist);
            }
        }
    }

    /**
     * Receives the per-folder counts after all tracks are processed; the body is empty here, so
     * folderListHolder stays untouched unless a subclass overrides this.
     */
    protected void fillFolderList(HashMap<String, Integer> folderMusicCountHashMap,
                                  ListHolder folderListHolder) {
    }

    /**
     * Deletes every row but keeps the table, so later inserts need no onCreate.
     */
    public void resetDataBase() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from " + TRACK_LIST);
    }
}
