/*
 * Robolectric tests that drive the audio converter from start to finish. They cover the wrapper
 * that opens the converter screen from tracks, albums or URIs, the screen's settings and its
 * selected-files dialog, and runs through ConverterService with their status list. They also cover
 * direct encoder calls and the folder picker. Input audio is real ffmpeg output registered in the
 * MediaStore, and results are checked with ffprobe, so these tests need both tools on the host.
 * setUp hands the app's ConverterService binding to a service built here, so screens that bind it
 * reach the very object the tests inspect.
 */
package com.mp3.music.player.invenio.audioconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestSupport;
import com.mp3.music.player.invenio.audioconverter.converterfactory.AudioConverterFactory;
import com.mp3.music.player.invenio.audioconverter.fileinfofactory.MusicFileInfoFactory;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.LoadLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import libffmpeg.CommandResult;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    private RingtoneApplication app;
    private File root;
    /**
     * The one ConverterService instance the app's bindService returns; tests read its private
     * worker thread and its notification state.
     */
    private ConverterService service;

    @Before
    public void setUp() throws Exception {
        // Must come first, so that the singletons and shadows used below belong to this test's
        // application.
        TestSupport.resetDevice();
        app = RingtoneApplication.getApplicationInstance();
        root = Environment.getExternalStorageDirectory();
        service = Robolectric.buildService(ConverterService.class).create().get();
        // Registers this service's binder as the result of binding ConverterService, so activities
        // and test code share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConverterService.class), service.onBind(null));
    }

    /**
     * Writes a real WAV under Music/, inserts its MediaStore row, and returns the row id that the
     * converter screen takes.
     */
    private long registerAudio(String name, int seconds) throws Exception {
        File file = TestSupport.makeAudio(new File(root, "Music/" + name), seconds);
        return ContentUris.parseId(TestSupport.register(file, "audio/x-wav", new ContentValues()));
    }

    /**
     * The screen fills the output folder field only after setup's posted work has run, so waiting
     * for it means the screen is ready.
     */
    private AudioConverterActivity openConverter(long... ids) throws Exception {
        Intent intent = new Intent(app, AudioConverterActivity.class).putExtra(AudioConverterActivity.EXTRA_TRACK_IDS_ARRAYLIST, ids);
        AudioConverterActivity activity = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> ((EditText) activity.findViewById(R.id.et_output_folder)).length() > 0);
        return activity;
    }

    /** Clicks Start and plays the device until the run list screen is up. */
    private ConvertListActivity startRun(AudioConverterActivity activity) throws Exception {
        // Start finishes the converter screen and launches ConvertListActivity. Its intent is
        // taken from the shadow app and built into a real activity.
        activity.findViewById(R.id.btn_start_conversion).performClick();
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each intent it returns, so any other activity started
        // first is passed over until the list screen's intent turns up.
        TestSupport.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(ConvertListActivity.class.getName()));
        assertTrue(activity.isFinishing());
        return Robolectric.buildActivity(ConvertListActivity.class, started[0]).setup().get();
    }

    /**
     * Callers rely on this projection order: DATA is column 0 and RELATIVE_PATH is column 1.
     */
    private static Cursor query(Uri uri) {
        return RingtoneApplication.getApplicationInstance().getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
    }

    @Test
    public void wrapperOpensTheConverterWithTracksAlbumsOrUrisAndRefusesWithoutTheLibrary() throws Exception {
        // Ids 11 and 12 go on album 5 and id 13 on album 6, so album 5 should expand to exactly
        // {11, 12}.
        DataLoader loader = app.getDataLoaderInstance();
        for (long id = 11; id <= 13; id++) {
            LocalTrack track = new LocalTrack(id, "t" + id, "/music/t" + id + ".mp3");
            track.albumID = id < 13 ? 5 : 6;
            loader.fullSongList.add(track);
        }
        NeedPermissionActivity activity = Robolectric.buildActivity(NeedPermissionActivity.class).setup().get();
        ConverterItemWrapper wrapper = new ConverterItemWrapper();

        // A raw ListHolder, so the same holder can carry a LocalTrack now and an Album later.
        ListHolder holder = new ListHolder();
        holder.add(loader.fullSongList.get(2));
        wrapper.callAudioConverterActivity(activity, holder);
        // A single track is passed as its own id in the "ids" extra.
        assertArrayEquals(new long[]{13}, shadowOf(app).getNextStartedActivity().getLongArrayExtra("ids"));

        // Replacing the track with album 5 checks that the wrapper expands an album to its tracks
        // from fullSongList.
        holder.set(0, new Album(5, "album", "artist"));
        wrapper.callAudioConverterActivity(activity, holder);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioConverterActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new long[]{11, 12}, intent.getLongArrayExtra("ids"));

        ArrayList<Uri> uris = new ArrayList<>(List.of(Uri.parse("content://media/external/audio/media/4")));
        // With only URIs given, the list passes through unchanged in the "_uris_" extra.
        wrapper.callAudioConverterActivity(activity, null, null, uris);
        assertEquals(uris, shadowOf(app).getNextStartedActivity().getParcelableArrayListExtra("_uris_"));

        // Putting false for "transcode" in LoadLibrary's cache fakes a missing native library
        // without calling System.loadLibrary. The entry is removed at the end so it does not leak
        // into other tests.
        Field loaded = LoadLibrary.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        ((Map<String, Boolean>) loaded.get(LoadLibrary.getInstance())).put("transcode", false);
        wrapper.callAudioConverterActivity(activity, holder);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // With the library missing, nothing is started; a dialog whose message names the device
        // model appears instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(Build.MODEL));
        ((Map<String, Boolean>) loaded.get(LoadLibrary.getInstance())).remove("transcode");
    }

    @Test
    public void converterScreenShowsOneFileAndSwitchesToFlac() throws Exception {
        // A single one-second source, song.wav, opens the screen in single-file mode.
        AudioConverterActivity activity = openConverter(registerAudio("song.wav", 1));

        assertEquals("song", ((TextView) activity.findViewById(R.id.file_name)).getText().toString());
        assertEquals("wav", ((TextView) activity.findViewById(R.id.file_extension)).getText().toString());
        assertEquals("song", ((EditText) activity.findViewById(R.id.et_output_file_name)).getText().toString());
        SeekBar quality = activity.findViewById(R.id.quality_progress);
        // MP3 is the default format: the quality bar has ten steps (max 9) and starts at 192 kb/s.
        assertEquals(9, quality.getMax());
        assertEquals("192 kb/s", ((TextView) activity.findViewById(R.id.quality_value)).getText().toString());

        Spinner formats = activity.findViewById(R.id.format_spinner);
        // Selecting by ordinal assumes the spinner lists formats in AudioFormat order.
        formats.setSelection(AudioFormat.FLAC.ordinal());
        // The change shows only after the looper runs, so this waits for FLAC's nine levels (max
        // 8).
        TestSupport.idleUntil(() -> quality.getMax() == 8);
        // FLAC hides the MP3 encoder settings and labels quality as a compression level, starting
        // at 5.
        assertEquals(View.GONE, activity.findViewById(R.id.mp3_encoder_settings_holder).getVisibility());
        assertEquals("Compression 5", ((TextView) activity.findViewById(R.id.quality_value)).getText().toString());

        activity.findViewById(R.id.btn_cancel_conversion).performClick();
        assertTrue(activity.isFinishing());

        // With an empty id array, the screen finishes by itself and leaves no dialog showing.
        Intent none = new Intent(app, AudioConverterActivity.class).putExtra(AudioConverterActivity.EXTRA_TRACK_IDS_ARRAYLIST, new long[0]);
        AudioConverterActivity empty = Robolectric.buildActivity(AudioConverterActivity.class, none).setup().get();
        TestSupport.idleUntil(empty::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void selectedFilesDialogRemovesARow() throws Exception {
        // Three files switch the header to the multi-file label and hide the single output name
        // field.
        AudioConverterActivity activity = openConverter(registerAudio("a.wav", 1), registerAudio("b.wav", 1), registerAudio("c.wav", 1));
        assertEquals("Convert 3 files", ((TextView) activity.findViewById(R.id.text_holder)).getText().toString());
        assertFalse(activity.findViewById(R.id.et_output_file_name).isShown());

        // First round: row "a" is deleted and the dialog left with back, which must still apply
        // the removal to the header count.
        activity.findViewById(R.id.btn_show_convert_files).performClick();
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = back.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> rows.getChildCount() == 3);
        assertEquals("a", ((TextView) rows.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        back.onBackPressed();
        TestSupport.idleUntil(() -> ((TextView) activity.findViewById(R.id.text_holder)).getText().toString().equals("Convert 2 files"));

        // Second round: row "b" is deleted, and the adapter drops it at once. The dialog is then
        // closed with its negative button.
        activity.findViewById(R.id.btn_show_convert_files).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> list.getChildCount() == 2);
        assertEquals("b", ((TextView) list.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // With one file left, the screen goes back to the single-file layout for "c", and the name
        // field shows again.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.single_file_holder).getVisibility() == View.VISIBLE);
        assertEquals("c", ((TextView) activity.findViewById(R.id.file_name)).getText().toString());
        assertTrue(activity.findViewById(R.id.et_output_file_name).isShown());
    }

    @Test
    public void conversionRunWritesNewMediaStoreRowsAndReportsEachItem() throws Exception {
        // A first single-file run with a custom output name. It must end before the two-file run
        // so that both do not share the worker.
        AudioConverterActivity single = openConverter(registerAudio("mix.wav", 1));
        ((EditText) single.findViewById(R.id.et_output_file_name)).setText("Morning Mix");
        startRun(single);
        // mThread is the service's worker thread. Polling it for up to 3000 passes of 20 ms, about
        // 60 s, until it is null means the first run has ended.
        Field worker = ConverterService.class.getDeclaredField("mThread");
        worker.setAccessible(true);
        for (int i = 0; worker.get(service) != null; i++) {
            assertTrue("timed out", i < 3000);
            Thread.sleep(20);
        }
        // A valid two-second tone and a plain text file registered as audio/mpeg, which must fail
        // to convert.
        long good = registerAudio("tone.wav", 2);
        File notAudio = new File(root, "Music/notes.mp3");
        try (FileWriter writer = new FileWriter(notAudio)) {
            writer.write("not audio");
        }
        long bad = ContentUris.parseId(TestSupport.register(notAudio, "audio/mpeg", new ContentValues()));
        AudioConverterActivity activity = openConverter(good, bad);
        ((SeekBar) activity.findViewById(R.id.quality_progress)).setProgress(3);
        // Clicking the holder ticks delete-original, so the tone's source row must vanish from the
        // MediaStore after it converts.
        activity.findViewById(R.id.delete_file_holder).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.chbx_delete_origin_file)).isChecked());

        ConvertListActivity list = startRun(activity);
        // Items from both runs collect in one list: the tone sits at index 1 and the text file at
        // index 2. Waiting for index 2 to fail therefore means the whole run is over.
        List<ConvertedItem> items = ConverterHelper.getInstance().getWorkedList();
        TestSupport.idleUntil(() -> items.get(2).status == ConverterHelper.STATUS_ERROR);

        assertEquals(ConverterHelper.STATUS_COMPLETED, items.get(1).status);
        ListView rows = list.findViewById(R.id.convert_list);
        // populateItems lays out the ListView's rows so that getChildAt returns them.
        shadowOf(rows).populateItems();
        assertEquals("Done", ((TextView) rows.getChildAt(1).findViewById(R.id.status)).getText().toString());
        assertEquals("Error", ((TextView) rows.getChildAt(2).findViewById(R.id.status)).getText().toString());
        // A completed item's result message holds the content URI of its new MediaStore row.
        Uri output = Uri.parse(items.get(1).result.message);
        try (Cursor cursor = query(output)) {
            assertTrue(cursor.moveToFirst());
            // The output goes to the same Music/ relative folder as its source and keeps the
            // source's base name.
            assertEquals("Music/", cursor.getString(1));
            assertTrue(cursor.getString(0), new File(cursor.getString(0)).getName().startsWith("tone"));
            String probe = TestSupport.probe(cursor.getString(0));
            assertTrue(probe, probe.contains("codec_name=mp3") && probe.contains("bit_rate=128000"));
        }
        long outputId = ContentUris.parseId(output);
        // The data loader's song list gains the new row's id.
        assertTrue(app.getDataLoaderInstance().fullSongList.stream().anyMatch(t -> t.getLongId() == outputId));
        // The source row is gone because delete-original was ticked.
        try (Cursor cursor = query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, good))) {
            assertFalse(cursor.moveToFirst());
        }
    }

    @Test
    public void converterEncodesShineAndFlacIntoMediaStore() throws Exception {
        Uri source = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, registerAudio("source.wav", 1));
        // Each case gives a format, an optional MP3 encoder, and two strings ffprobe must print.
        // FLAC repeats its codec check where MP3 checks a bit rate.
        String[][] cases = {{"MP3", "libshine", "codec_name=mp3", "bit_rate=64000"}, {"FLAC", null, "codec_name=flac", "codec_name=flac"}};
        for (String[] c : cases) {
            AbstractAudioConverter converter = AudioConverterFactory.getInstance();
            converter.setFormat(AudioFormat.valueOf(c[0]));
            if (c[1] != null) {
                converter.setMP3EncoderLib(c[1]);
                // libshine at quality 1 should give 64 kb/s.
                converter.setQuality(1);
            }
            CommandResult result = converter.convert(source);
            // A commandResult above zero means success, and the message is then the output row's
            // URI.
            assertTrue(result.message, result.commandResult > 0);
            try (Cursor cursor = query(Uri.parse(result.message))) {
                assertTrue(cursor.moveToFirst());
                String probe = TestSupport.probe(cursor.getString(0));
                assertTrue(probe, probe.contains(c[2]) && probe.contains(c[3]));
            }
        }
    }

    @Test
    public void waitingItemIsRemovedAndStopEndsTheRunningOne() throws Exception {
        // The 300-second sources keep the first and last items busy long enough to act on them.
        // next.wav is the waiting item that gets removed.
        AudioConverterActivity activity = openConverter(registerAudio("long.wav", 300), registerAudio("next.wav", 1), registerAudio("last.wav", 300));
        ConvertListActivity list = startRun(activity);
        List<ConvertedItem> items = ConverterHelper.getInstance().getWorkedList();
        ConvertedItem first = items.get(0);
        ConvertedItem item = items.get(2);
        TestSupport.idleUntil(() -> first.status == ConverterHelper.STATUS_RUNNING);
        ListView rows = list.findViewById(R.id.convert_list);
        shadowOf(rows).populateItems();
        // The running item's row hides its delete button.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.btn_delete).getVisibility());
        // Deleting the waiting middle row takes it out of the worked list at once, leaving two
        // items.
        rows.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        assertEquals(2, items.size());
        // a row drawn before its item started still offers removal; the item after it must run
        ConverterHelper.getInstance().removeConvertItem(first.ID);
        // Once the running item is removed, the remaining waiting item (last.wav) must start.
        TestSupport.idleUntil(() -> item.status == ConverterHelper.STATUS_RUNNING);

        // Stop finishes the list screen and drops the ConverterHelper singleton. The interrupted
        // item then ends with a non-positive result and error status.
        list.findViewById(R.id.btn_stop).performClick();

        assertTrue(list.isFinishing());
        assertFalse(ConverterHelper.hasInstance());
        TestSupport.idleUntil(() -> item.result != null);
        assertTrue(item.result.commandResult <= 0);
        assertEquals(ConverterHelper.STATUS_ERROR, item.status);
    }

    @Test
    public void notificationCancelButtonStopsTheRunAndTheService() {
        // Creates the helper so that there is a run for cancel to end.
        ConverterHelper.getInstance();
        // At 50 percent with the text "1/2", the service posts a foreground notification.
        service.initNotification(50f, "1/2");
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // FLAG_NO_CREATE only fetches the existing PendingIntent with request code 111, set up by
        // the notification; its saved intent is the cancel action.
        Intent cancel = shadowOf(PendingIntent.getService(service, 111, new Intent(service, ConverterService.class),
                PendingIntent.FLAG_NO_CREATE)).getSavedIntent();

        // Delivering that intent must drop the run and make the service stop itself.
        service.onStartCommand(cancel, 0, 1);

        assertFalse(ConverterHelper.hasInstance());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void convertFileTakesAFreeNameInTheOutputFolder() throws Exception {
        File folder = new File(root, "out");
        File source = TestSupport.makeAudio(new File(root, "in/take.wav"), 1);
        // An existing take.mp3 forces the converter to choose the free name take (1).mp3.
        assertTrue(folder.mkdirs() && new File(folder, "take.mp3").createNewFile());
        AbstractAudioConverter converter = AudioConverterFactory.getInstance();
        converter.setOutputFolder(folder.getPath());

        // A File source is written into the output folder, and the result message is the output's
        // path.
        CommandResult result = converter.convert(source);

        assertEquals(new File(folder, "take (1).mp3").getPath(), result.message);
        assertTrue(TestSupport.probe(result.message).contains("codec_name=mp3"));
        // The codec description starts with codec, sample rate and channels, matching ffmpeg's
        // mono 16-bit WAV output.
        assertTrue(MusicFileInfoFactory.getInstance().getFileCodec(source.getPath()).message.startsWith("pcm_s16le, 44100 Hz, mono"));
        // Both the empty take.mp3 and a text file named .flac fail probing with a non-positive
        // result.
        assertTrue(MusicFileInfoFactory.getInstance().getFileCodec(new File(folder, "take.mp3").getPath()).commandResult <= 0);
        try (FileWriter writer = new FileWriter(new File(folder, "notes.flac"))) {
            writer.write("not audio");
        }
        assertTrue(MusicFileInfoFactory.getInstance().getFileCodec(new File(folder, "notes.flac").getPath()).commandResult <= 0);
    }

    @Test
    public void fileManagerReturnsTheFolderChosenInASubFolder() {
        assertTrue(new File(root, "A/B").mkdirs());
        // The screen starts inside A, so B appears as a subfolder in the list.
        Intent intent = new Intent(app, FileManagerActivity.class).putExtra(FileManagerActivity.EXTRA_LOCATION, new File(root, "A").getPath());
        Activity activity = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        ListView folders = activity.findViewById(R.id.folder_list);
        shadowOf(folders).populateItems();
        // B sits at position 1, not position 0.
        assertEquals("B", folders.getItemAtPosition(1));

        // Clicking B and then Select returns A/B's path in the "paths" extra, with RESULT_OK.
        assertTrue(shadowOf(folders).performItemClick(1));
        ((Button) activity.findViewById(R.id.btn_select)).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(root, "A/B").getPath(), shadowOf(activity).getResultIntent().getStringExtra("paths"));
    }
}
