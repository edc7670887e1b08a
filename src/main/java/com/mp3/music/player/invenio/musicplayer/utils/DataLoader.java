/*
 * Loads the device's tracks, albums and artists into the inherited list holders, and adds single
 * new tracks to both the local store and the in-memory track list. loadMediaData picks one of two
 * paths. On first launch or a toolbar request it reads ringtone, alarm and notification flags from
 * MediaStore, scans the file system for audio files and merges both into LocalMediaStore.
 * Otherwise it reads the lists already saved in LocalMediaStore. Loading runs while holding the
 * lock on progress.lockedObject; the progress object is registered on the application for the
 * whole load and cleared in a finally block. sortAllData then runs on the filled lists.
 */
package com.mp3.music.player.invenio.musicplayer.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.mp3.music.player.invenio.CanCreateDataLoaderInstance;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.audioconverter.fileinfofactory.MusicFileInfoFactory;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.HasPlayerViewActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class DataLoader extends AbstractDataLoader {

    /**
     * Callers always get null, because this loader keeps no web song list.
     */
    @Override
    public ListHolder<? extends Entity> getSongWebList() {
        return null;
    }

    public DataLoader(CanCreateDataLoaderInstance callback) {
        super(callback);
    }

    /**
     * The track is always written to the local store first; only then is fullSongList searched by
     * id. The method returns 202 when the track was added to the list and 0 when an entry with the
     * same id was already there. For example, adding id 42 to a list holding ids 7 and 42 returns
     * 0 and adds nothing to the list.
     */
    @Override
    public int addNewTrackToMediaStore(LocalTrack trackToAdd) {
        LocalMediaStore.getInstance().insertTrack(trackToAdd);
        boolean insertTrack = true;
        LocalTrack track = trackToAdd;
        Iterator<LocalTrack> iterator = fullSongList.iterator();
        while (iterator.hasNext()) {
            LocalTrack nextTrack = iterator.next();
            // Matching uses the long id alone, so a track with a duplicate id keeps the existing
            // list entry and no activity is notified.
            if (nextTrack.getLongId() == track.getLongId()) {
                track = nextTrack;
                insertTrack = false;
                break;
            }
        }

        int result = 0;
        if (insertTrack) {
            BinarySorter binarySorter = new BinarySorter();
            // The insert index comes from BinarySorter and is based on the current list contents,
            // rather than simply appending the track at the end.
            int itemInsertPos = binarySorter.resolveItemPositionAccordingToTheSortMode(track, fullSongList, 0);
            fullSongList.add(itemInsertPos, track);
            HasPlayerViewActivity playerViewActivity;
            // Only a foreground activity that implements HasPlayerViewActivity is told about the
            // new track; otherwise the list changes without any notification.
            if (RingtoneApplication.getApplicationInstance().getCurrentActivity() instanceof HasPlayerViewActivity) {
                playerViewActivity = (HasPlayerViewActivity) RingtoneApplication.getApplicationInstance().getCurrentActivity();
            } else {
                playerViewActivity = null;
            }

            if(playerViewActivity != null)
                playerViewActivity.notifyTrackWasDownloaded(0, -3, track);
            result = 202;


        }
        return result;

    }


    /**
     * Every path returns this. When the application already reports a load in progress, the call
     * loops and logs until that flag clears, then returns without loading anything itself.
     */
    @Override
    public DataLoader loadMediaData(DataLoaderProgress progress, int reason, ArrayList<String> arrayList, boolean byToolBar) {
        if (RingtoneApplication.getApplicationInstance().isLoadingMediaData()) {
            while (RingtoneApplication.getApplicationInstance().isLoadingMediaData()) {
                Log.v(LOG_TAG, " s : " + progress.lockedObject.hashCode());
            }
        } else {
            // The progress object is registered before any work starts, and the finally block
            // clears it even when loading throws.
            RingtoneApplication.getApplicationInstance().setDataLoaderProgress(progress);
            synchronized (progress.lockedObject) {
                // New holders replace the previous lists, so a reload never mixes with older
                // results. If an exception is caught later, the lists stay partly filled and are
                // not sorted.
                albumList = new ListHolder<>();
                artistList = new ListHolder<>();
                fullSongList = new ListHolder<>();
                try {
                    GlobalPreferences prefs = GlobalPreferences.getInstance();
                    // The order is tracks, albums, artists, taken from the preferences saved at
                    // load time.
                    sortModes = new int[]{prefs.getTracksSortMode(), prefs.getAlbumsSortMode(), prefs.getArtistsSortMode()};

                    if (prefs.isFirstLaunch() || byToolBar) {
                        HashMap<String, Integer> fileTypesMap = new HashMap<>();

                        if (progress != null) {
                            progress.setMaxProgress(100);
                        }
                        Uri databaseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE};
                        // Only files flagged as alarm, notification or ringtone are read, so other
                        // audio gets no entry in fileTypesMap.
                        String selection = MediaStore.Audio.Media.IS_ALARM + "!=0 OR " +
                                MediaStore.Audio.Media.IS_NOTIFICATION + "!=0 OR " +
                                MediaStore.Audio.Media.IS_RINGTONE + "!=0";
                        Cursor cursor = RingtoneApplication.getApplicationInstance().getContentResolver().query(databaseUri,
                                projection, selection, null, null);

                        if (cursor != null) {

                            // An empty cursor skips the loop and leaves fileTypesMap empty.
                            if (cursor.moveToFirst()) {
                                int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                                int isNotificationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
                                int isAlarmIndex = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
                                int isRingtoneIndex = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
                                do {
                                    String filePath = cursor.getString(pathIndex);
                                    int isNotification = cursor.getInt(isNotificationIndex);
                                    int isAlarm = cursor.getInt(isAlarmIndex);
                                    int isRingtone = cursor.getInt(isRingtoneIndex);
                                    // 3 = notification, 2 = alarm, 1 = ringtone, 0 = none
                                    int mode;
                                    // Notification takes priority over alarm, and alarm over
                                    // ringtone. A file flagged as both alarm and ringtone
                                    // therefore gets mode 2.
                                    if (isNotification > 0) {
                                        mode = 3;
                                    } else if (isAlarm > 0) {
                                        mode = 2;
                                    } else if (isRingtone > 0) {
                                        mode = 1;
                                    } else {
                                        mode = 0;
                                    }

                                    // If two rows share a path, the later row overwrites the
                                    // earlier mode.
                                    fileTypesMap.put(filePath, mode);
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        }
                        // The file-system scan supplies the paths, and fileTypesMap adds a mode
                        // for each path MediaStore flagged. Paths without a flag have no entry in
                        // the map.
                        String[] paths = MusicFileInfoFactory.getInstance().scanDeviceFileSystemToFindAudioFiles(progress);
                        LocalMediaStore.getInstance().synchronizeLocalMediaStore(paths, fullSongList, albumList, artistList, null, fileTypesMap, null, progress);

                        // Toolbar rescans do not touch the first-launch flag. If the scan throws,
                        // this step is skipped, so the next load scans again.
                        if (prefs.isFirstLaunch()) {
                            prefs.completeFirstLaunch();
                        }
                    } else {
                        progress.hideTextView();
                        // The cached path reads the saved lists without querying MediaStore or the
                        // file system.
                        LocalMediaStore.getInstance().getLocalTrackList(fullSongList, albumList, artistList, null, null, progress);
                    }

                    // Sorting runs after both the scan path and the cached path.
                    sortAllData();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    RingtoneApplication.getApplicationInstance().setDataLoaderProgress(null);
                }
            }
        }
        return this;
    }
}
