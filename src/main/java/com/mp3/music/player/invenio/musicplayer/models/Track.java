package com.mp3.music.player.invenio.musicplayer.models;

import android.net.Uri;

public abstract class Track extends Entity {
    public String artist;
    public String album;
    public long artistID;
    public long albumID;
    /** ms */
    public long duration;
    public String displayName;
    /** -3 until loaded */
    public long size = -3;
    public long lastModified = -3;
    public long quality;

    public Track(long id, String name, String path) {
        super(id, name, path);
    }

    public long getIdToFetchAlbumArt() {
        return albumID;
    }

    /**
     * Copies the track fields into track.
     */
    public void cloneIntoObject(Track track) {
        track.KIND = KIND;
        track.artist = artist;
        track.album = album;
        track.artistID = artistID;
        track.albumID = albumID;
        track.duration = duration;
        track.displayName = displayName;
        track.size = size;
        track.lastModified = lastModified;
        track.quality = quality;
    }

    /**
     * Returns false after putting a name in place of an empty or placeholder one.
     */
    public abstract boolean checkIsValidName();

    public abstract String getDirectUri();

    public abstract Uri getImageUri(boolean small);

    public abstract long getSize();

    @Override
    public abstract Track clone();
}
