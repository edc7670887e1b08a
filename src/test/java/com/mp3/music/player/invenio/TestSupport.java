/*
 * Test helpers that reset app singletons and billing between Robolectric tests, and fake mounted
 * external storage with read permission. They also make real audio by running ffmpeg, inspect it
 * with ffprobe, insert MediaStore rows the way the media scanner would, and pump the main looper
 * until a condition holds. resetDevice belongs first in each test's setup, before anything reads
 * the singletons. makeAudio and probe run ffmpeg and ffprobe by bare name, so both must be on the
 * host's PATH.
 */
package com.mp3.music.player.invenio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.mp3.music.player.invenio.audioconverter.ConverterHelper;
import com.mp3.music.player.invenio.musicplayer.utils.LocalMediaStore;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import billing.Billing;

/**
 * What the device does for the tests: fresh singletons for each test's application, mounted
 * storage, audio made with ffmpeg, the media scanner's MediaStore rows.
 */
public final class TestSupport {

    /**
     * Robolectric makes a new application for each test while static fields outlive it. Nulling
     * the instances makes the next getInstance build objects tied to the current application.
     */
    public static void resetDevice() throws Exception {
        for (Class<?> type : new Class<?>[]{LocalMediaStore.class, GlobalPreferences.class, ApplicationPrefrences.class}) {
            setStatic(type, "instance", null);
        }
        // ConverterHelper keeps its singleton under a different field name, so it is cleared on
        // its own.
        setStatic(ConverterHelper.class, "ourInstance", null);
        Billing.setPaidForTest(false);
        // Makes the public directories resolve under the same external storage root the tests
        // write into, such as its Music/ folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted so that code checking READ_EXTERNAL_STORAGE goes ahead instead of asking.
        shadowOf(RingtoneApplication.getApplicationInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones; a
        // wrong name throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A 440 Hz sine of the given seconds; tags as "title=x" pairs. */
    public static File makeAudio(File file, int seconds, String... tags) throws Exception {
        file.getParentFile().mkdirs();
        // -y overwrites, -v error hides progress output, and the lavfi sine source generates the
        // tone, so no input file is needed. ffmpeg chooses the container and codec from the output
        // file's extension.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds));
        for (String tag : tags) {
            // Each tag becomes a -metadata key=value argument.
            command.addAll(Arrays.asList("-metadata", tag));
        }
        command.add(file.getPath());
        // run already fails on a non-zero exit. This also fails if no file appeared, with the
        // tool's output as the message.
        assertTrue(run(command.toArray(new String[0])), file.exists());
        return file;
    }

    /** Output of a command, which must succeed. */
    public static String run(String... command) throws Exception {
        // Merging stderr into stdout lets one reader drain everything. The child then cannot block
        // on a full pipe, and error text ends up in the failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        // Waits only after the output stream has ended; the whole output is the assertion message.
        assertTrue(out.toString(), process.waitFor() == 0);
        return out.toString();
    }

    /** codec_name, bit_rate, duration and tags (stream's, then file's) of a file, one "key=value" a line. */
    public static String probe(String path) throws Exception {
        // default=nw=1 drops the section wrappers, so each line reads like codec_name=mp3 and
        // callers can match with contains.
        return run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,bit_rate:format=duration:format_tags=title,artist,album:stream_tags=title,artist,album",
                "-of", "default=nw=1", path);
    }

    /** Registers an existing file as the media scanner would; extra columns such as is_ringtone. */
    public static Uri register(File file, String mimeType, ContentValues extra) {
        ContentResolver resolver = RingtoneApplication.getApplicationInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // The insert only gives the row its id. DATA, SIZE and the caller's extra columns are
        // written afterwards by update, on a copy so extra itself is left unchanged.
        Uri row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ContentValues update = new ContentValues(extra);
        update.put(MediaStore.MediaColumns.DATA, file.getPath());
        update.put(MediaStore.MediaColumns.SIZE, file.length());
        resolver.update(row, update, null, null);
        return row;
    }

    /** Runs the main looper until condition holds, for at most 60 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses a wall-clock deadline. Each pass runs queued main-thread work, then sleeps so
        // background threads get time to post results.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
