package com.mp3.music.player.invenio.audioconverter;

public interface ProgressCallback {
    /**
     * percent of the source converted, 0 to 100
     */
    void onProgress(float percent, String message);
}
