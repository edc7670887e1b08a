package com.mp3.music.player.invenio.audioconverter.fileinfofactory;

import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.audioconverter.AudioFormat;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import libffmpeg.CommandResult;
import libffmpeg.FFmpegRunner;

/**
 * Reads audio file facts with ffprobe (libffmpeg) and finds the audio files on the device.
 */
public class MusicFileInfoFactory {
    private static final String SEPARATOR = "__,__";
    private static MusicFileInfoFactory instance;
    private final List<String> audioExtensions = new ArrayList<>();

    private MusicFileInfoFactory() {
        for (String name : AudioFormat.names()) {
            audioExtensions.add(name.toLowerCase(Locale.US));
        }
    }

    public static MusicFileInfoFactory getInstance() {
        if (instance == null) {
            instance = new MusicFileInfoFactory();
        }
        return instance;
    }

    /**
     * The first audio stream as "mp3, 44100 Hz, stereo, 128 kb/s", commandResult 1; a file with
     * no readable audio (no stream, or one without a sample rate) gives commandResult <= 0.
     */
    public CommandResult getFileCodec(String path) {
        Map<String, String> info = probe(path, "stream=codec_name,sample_rate,channels,bit_rate");
        if (info == null || !info.containsKey("codec_name") || !info.getOrDefault("sample_rate", "0").matches("[1-9]\\d*")) {
            return new CommandResult(0, null);
        }
        String channels = info.get("channels");
        StringBuilder codec = new StringBuilder(info.get("codec_name")).append(", ").append(info.get("sample_rate")).append(" Hz, ")
                .append("1".equals(channels) ? "mono" : "2".equals(channels) ? "stereo" : channels + " channels");
        String bitRate = info.get("bit_rate");
        if (bitRate != null && bitRate.matches("\\d+")) {
            codec.append(", ").append(Long.parseLong(bitRate) / 1000).append(" kb/s");
        }
        return new CommandResult(1, codec.toString());
    }

    /**
     * In ms; 0 when it cannot be read.
     */
    public long getDuration(String path) {
        try {
            return getDurationMs(probe(path, "format=duration"));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * ffprobe's duration in ms; throws when info is null or holds none.
     */
    private static long getDurationMs(Map<String, String> info) {
        return (long) (Double.parseDouble(info.get("duration")) * 1000);
    }

    /**
     * One line per audio file under external storage and, from Android 11, each other mounted
     * storage volume (a memory card), "path__,__title__,__artist__,__album__,__
     * durationMs__,__ext", walking depth first and leaving out folders that hold .nomedia. The tags
     * are the file's, else the audio stream's (where Ogg keeps them). A file that cannot be read
     * gives an empty line. Reports progress 0 to 50.
     */
    public String[] scanDeviceFileSystemToFindAudioFiles(DataLoaderProgress progress) {
        List<File> files = new ArrayList<>();
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : RingtoneApplication.getApplicationInstance().getSystemService(StorageManager.class).getStorageVolumes()) {
                if (!volume.isPrimary() && volume.getDirectory() != null && !roots.contains(volume.getDirectory())) {
                    roots.add(volume.getDirectory());
                }
            }
        }
        for (File root : roots) {
            collectAudioFiles(root, files);
        }
        String[] lines = new String[files.size()];
        for (int i = 0; i < lines.length; i++) {
            String path = files.get(i).getPath();
            lines[i] = "";
            Map<String, String> info = probe(path, "format=duration:format_tags=title,artist,album:stream_tags=title,artist,album");
            try {
                long duration = getDurationMs(info);
                lines[i] = String.join(SEPARATOR, path, tag(info, "title"), tag(info, "artist"), tag(info, "album"),
                        String.valueOf(duration), path.substring(path.lastIndexOf('.') + 1));
            } catch (NumberFormatException | NullPointerException e) {
                // not readable: left out
            }
            if (progress != null) {
                progress.updateProgress((i + 1) * 50 / lines.length, null);
            }
        }
        return lines;
    }

    private void collectAudioFiles(File folder, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                collectAudioFiles(child, out);
            } else if (audioExtensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US))) {
                out.add(child);
            }
        }
    }

    private static String tag(Map<String, String> info, String key) {
        String value = info.get(key);
        return value == null ? "" : value;
    }

    /**
     * ffprobe's key=value lines for entries, keys lower-cased and without "TAG:", the format's
     * after (and over) the stream's; null when ffprobe fails.
     */
    private static Map<String, String> probe(String path, String entries) {
        CommandResult result = new FFmpegRunner().execute(null, "ffprobe", "-v", "error", "-select_streams", "a:0",
                "-show_entries", entries, "-of", "default=nw=1", path);
        if (result.commandResult <= 0) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        for (String line : result.message.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                info.put(line.substring(0, equals).replace("TAG:", "").toLowerCase(Locale.US), line.substring(equals + 1));
            }
        }
        return info;
    }
}
