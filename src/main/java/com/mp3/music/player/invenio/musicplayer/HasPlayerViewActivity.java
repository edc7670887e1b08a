package com.mp3.music.player.invenio.musicplayer;

import com.mp3.music.player.invenio.musicplayer.models.Track;

/**
 * A screen that shows the library and refreshes it when a track is added.
 */
public interface HasPlayerViewActivity {
    void notifyTrackWasDownloaded(int position, int status, Track track);
}
