package com.mp3.music.player.invenio.audioconverter.converterfactory;

import com.mp3.music.player.invenio.audioconverter.AbstractAudioConverter;
import com.mp3.music.player.invenio.audioconverter.FFmpegAudioConverter;

public class AudioConverterFactory {

    /**
     * A new converter on every call.
     */
    public static AbstractAudioConverter getInstance() {
        return new FFmpegAudioConverter();
    }
}
