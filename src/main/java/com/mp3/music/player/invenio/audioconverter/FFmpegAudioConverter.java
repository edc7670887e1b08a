package com.mp3.music.player.invenio.audioconverter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.audioconverter.fileinfofactory.MusicFileInfoFactory;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import libffmpeg.CommandResult;
import libffmpeg.FFmpegRunner;

/**
 * Converts through FFmpeg (libffmpeg), reporting the share of the source's duration done.
 */
public class FFmpegAudioConverter extends AbstractAudioConverter {
    private static final String PROGRESS_KEY = "out_time_us=";
    private final FFmpegRunner runner = new FFmpegRunner();

    /**
     * Writes outputFolder/name.ext (the source's folder and name when not set), taking " (1)",
     * " (2)"... when that file exists.
     */
    @Override
    public CommandResult convert(File file) {
        String folder = isSet(outputFolder) ? outputFolder : file.getParent();
        String name = isSet(outputFilename) ? outputFilename : DataLoader.getFileNameFromPath(file.getPath(), ".");
        File output = getFreeFile(folder, name, getExtension());
        CommandResult result = encode(file, output);
        if (result.commandResult > 0) {
            result.message = output.getPath();
            if (removeOriginalFile) {
                file.delete();
            }
        }
        return result;
    }

    /**
     * Reads the source through the ContentResolver and stores the result as a new MediaStore
     * audio row under Music/.
     */
    @Override
    public CommandResult convert(Uri uri) {
        Context context = RingtoneApplication.getApplicationInstance();
        ContentResolver resolver = context.getContentResolver();
        File source = null, output = null;
        try {
            String name = isSet(outputFilename) ? outputFilename : DataLoader.getFileNameFromPath(getDisplayName(resolver, uri), ".");
            source = File.createTempFile("source", null, context.getCacheDir());
            Utils.copy(resolver.openInputStream(uri), new FileOutputStream(source));
            output = File.createTempFile("output", "." + getExtension(), context.getCacheDir());
            output.delete();
            CommandResult result = encode(source, output);
            if (result.commandResult <= 0) {
                return result;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + "." + getExtension());
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            Utils.copy(new FileInputStream(output), resolver.openOutputStream(row));
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(row, values, null, null);
            if (removeOriginalFile) {
                resolver.delete(uri, null, null);
            }
            return new CommandResult(1, row.toString());
        } catch (IOException | RuntimeException e) {
            return new CommandResult(-1, e.getMessage());
        } finally {
            if (source != null) {
                source.delete();
            }
            if (output != null) {
                output.delete();
            }
        }
    }

    @Override
    public void stopConversion() {
        runner.cancel();
    }

    private CommandResult encode(File source, File target) {
        final long duration = MusicFileInfoFactory.getInstance().getDuration(source.getPath());
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-nostats",
                "-progress", "pipe:1", "-i", source.getPath(), "-vn", "-c:a", isMP3EncoderInit() ? mp3EncoderLib : format.codec));
        if (format == AudioFormat.FLAC) {
            command.addAll(Arrays.asList("-compression_level", String.valueOf(getQualityValue())));
        } else if (format != AudioFormat.WAV) {
            command.addAll(Arrays.asList("-b:a", getQualityValue() + "k"));
        }
        command.add(target.getPath());
        CommandResult result = runner.execute(new FFmpegRunner.LineListener() {
            @Override
            public void onLine(String line) {
                if (callback != null && duration > 0 && line.startsWith(PROGRESS_KEY)) {
                    try {
                        // microseconds done / (duration ms * 1000) * 100
                        float percent = Long.parseLong(line.substring(PROGRESS_KEY.length())) / (duration * 10f);
                        callback.onProgress(Math.min(percent, 100f), line);
                    } catch (NumberFormatException ignored) {
                        // "N/A" before the first frame
                    }
                }
            }
        }, command.toArray(new String[0]));
        if (result.commandResult <= 0) {
            target.delete();
        }
        return result;
    }

    /**
     * folder/name.extension, or the first of "name (1)", "name (2)"... that does not exist.
     */
    public static File getFreeFile(String folder, String name, String extension) {
        File file = new File(folder, name + "." + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + " (" + i + ")." + extension);
        }
        return file;
    }

    /**
     * The uri's DISPLAY_NAME, "audio" when it has none.
     */
    static String getDisplayName(ContentResolver resolver, Uri uri) {
        String name = "audio";
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }
}
