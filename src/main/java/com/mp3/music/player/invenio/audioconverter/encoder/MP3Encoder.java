package com.mp3.music.player.invenio.audioconverter.encoder;

/**
 * The MP3 encoder libraries: the names shown and the ffmpeg encoder of each, in the same order.
 */
public class MP3Encoder {
    private static final String[] NAMES = {"LAME", "Shine"};
    private static final String[] LIBRARIES = {"libmp3lame", "libshine"};

    public static String[] librariesNames() {
        return NAMES.clone();
    }

    public static String getLibrary(int position) {
        return LIBRARIES[position];
    }
}
