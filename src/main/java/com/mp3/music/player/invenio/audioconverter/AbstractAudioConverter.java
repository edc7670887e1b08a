package com.mp3.music.player.invenio.audioconverter;

import android.net.Uri;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.audioconverter.encoder.MP3Encoder;

import java.io.File;
import java.util.Locale;

import libffmpeg.CommandResult;

/**
 * The settings of one conversion. Quality is set as a seek bar position: 0 is the format's
 * minimum level.
 */
public abstract class AbstractAudioConverter {
    protected ProgressCallback callback;
    protected AudioFormat format = AudioFormat.MP3;
    protected String mp3EncoderLib = MP3Encoder.getLibrary(0);
    /** -1 takes the recommended quality */
    protected int qualityProgress = -1;
    protected String outputFilename;
    protected String outputFolder;
    protected boolean removeOriginalFile;

    /**
     * convert(File) returns the output path in message, convert(Uri) the uri of the new MediaStore
     * row; commandResult > 0 on success.
     */
    public abstract CommandResult convert(File file);

    public abstract CommandResult convert(Uri uri);

    public abstract void stopConversion();

    public void setFFmpegCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    public void setFormat(AudioFormat format) {
        this.format = format;
        qualityProgress = -1;
    }

    public void setMP3EncoderLib(String mp3EncoderLib) {
        this.mp3EncoderLib = mp3EncoderLib;
    }

    public void setQuality(int progress) {
        qualityProgress = progress;
    }

    public void setOutputFilename(String outputFilename) {
        this.outputFilename = outputFilename;
    }

    public void setOutputFolder(String outputFolder) {
        this.outputFolder = outputFolder;
    }

    public void removeOriginalFileAfterConversion(boolean remove) {
        removeOriginalFile = remove;
    }

    public boolean isMP3EncoderInit() {
        return format == AudioFormat.MP3;
    }

    public int getMinQuality() {
        return format.minQuality;
    }

    public int getMaxQuality() {
        return format.maxQuality;
    }

    public int getRecommendQuality() {
        return format.recommendQuality;
    }

    public int getQualityStringId() {
        return format.qualityStringId;
    }

    /**
     * The value at seek bar position progress: kb/s (32 a level), the FLAC compression level, or 0.
     */
    public int getQualityValue(int progress) {
        int level = getMinQuality() + progress;
        return format.qualityStringId == R.string.quality_bitrate ? 32 * level : level;
    }

    protected int getQualityValue() {
        return getQualityValue(qualityProgress < 0 ? getRecommendQuality() - getMinQuality() : qualityProgress);
    }

    public String getExtension() {
        return format.name().toLowerCase(Locale.US);
    }

    /**
     * Takes every setting of converter.
     */
    public void clone(AbstractAudioConverter converter) {
        callback = converter.callback;
        format = converter.format;
        mp3EncoderLib = converter.mp3EncoderLib;
        qualityProgress = converter.qualityProgress;
        outputFilename = converter.outputFilename;
        outputFolder = converter.outputFolder;
        removeOriginalFile = converter.removeOriginalFile;
    }
}
