package com.mp3.music.player.invenio.audioconverter;

import com.mp3.music.player.invenio.R;

/**
 * Output formats with their ffmpeg encoder (MP3 takes the chosen MP3Encoder library instead), MIME
 * type and quality range (min, max, recommended level).
 */
public enum AudioFormat {
    MP3(null, "audio/mpeg", 1, 10, 6, R.string.quality_bitrate),
    AAC("aac", "audio/aac", 1, 10, 6, R.string.quality_bitrate),
    M4A("aac", "audio/mp4", 1, 10, 6, R.string.quality_bitrate),
    OGG("libvorbis", "audio/ogg", 1, 10, 6, R.string.quality_bitrate),
    FLAC("flac", "audio/flac", 0, 8, 5, R.string.quality_compression),
    WAV("pcm_s16le", "audio/x-wav", 0, 0, 0, R.string.quality_lossless);

    final String codec;
    final String mimeType;
    final int minQuality;
    final int maxQuality;
    final int recommendQuality;
    final int qualityStringId;

    AudioFormat(String codec, String mimeType, int minQuality, int maxQuality, int recommendQuality, int qualityStringId) {
        this.codec = codec;
        this.mimeType = mimeType;
        this.minQuality = minQuality;
        this.maxQuality = maxQuality;
        this.recommendQuality = recommendQuality;
        this.qualityStringId = qualityStringId;
    }

    /**
     * The names in enum order.
     */
    public static String[] names() {
        AudioFormat[] formats = values();
        String[] names = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            names[i] = formats[i].name();
        }
        return names;
    }
}
