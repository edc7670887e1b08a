package com.mp3.music.player.invenio.musicplayer.utils;

import com.mp3.music.player.invenio.CanCreateDataLoaderInstance;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class AbstractDataLoader {
    protected final String LOG_TAG = getClass().getSimpleName();
    protected final CanCreateDataLoaderInstance callback;

    public ListHolder<LocalTrack> fullSongList = new ListHolder<>();
    public ListHolder<Album> albumList = new ListHolder<>();
    public ListHolder<Artist> artistList = new ListHolder<>();
    /** sort modes of tracks, albums and artists: see BinarySorter.getComparator */
    public int[] sortModes = new int[3];

    public AbstractDataLoader(CanCreateDataLoaderInstance callback) {
        this.callback = callback;
    }

    public abstract ListHolder<? extends Entity> getSongWebList();

    public abstract int addNewTrackToMediaStore(LocalTrack trackToAdd);

    public abstract AbstractDataLoader loadMediaData(DataLoaderProgress progress, int reason, ArrayList<String> arrayList, boolean byToolBar);

    public void sortAllData() {
        sort(fullSongList, sortModes[0]);
        sort(albumList, sortModes[1]);
        sort(artistList, sortModes[2]);
    }

    private static void sort(ListHolder<? extends Entity> list, int mode) {
        Comparator<Entity> comparator = BinarySorter.getComparator(mode);
        if (comparator != null) {
            list.sort(comparator);
        }
    }

    /**
     * The tracks of an album (KIND 1) or of an artist (KIND 2).
     */
    public ListHolder<LocalTrack> getCurrentSongListLocal(Entity entity) {
        ListHolder<LocalTrack> tracks = new ListHolder<>();
        for (LocalTrack track : fullSongList) {
            if (entity.KIND == 1 ? track.getIdToFetchAlbumArt() == entity.getLongId() : track.artistID == entity.getLongId()) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    /**
     * "/music/a.mp3" gives "/music".
     */
    public static String getFolderPathFromFullPath(String path) {
        return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    }

    /**
     * The last path segment cut at its last separator: ("/music/a.b.mp3", ".") gives "a.b".
     */
    public static String getFileNameFromPath(String path, String separator) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int end = name.lastIndexOf(separator);
        return end == -1 ? name : name.substring(0, end);
    }
}
