/*
 * Robolectric tests for the media loader, the track model and the global preferences. setUp resets
 * the device and takes the application's shared DataLoader, so each test starts from an empty
 * library. The first test scans real files, the sort tests fill fullSongList by hand, and the
 * preference tests reset the singleton so values must come back from storage.
 */
package com.mp3.music.player.invenio.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestSupport;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;
import com.mp3.music.player.invenio.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private RingtoneApplication app;
    private DataLoader loader;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDevice();
        app = RingtoneApplication.getApplicationInstance();
        loader = app.getDataLoaderInstance();
    }

    /**
     * Builds the progress holder that loadMediaData needs from a fully set up throwaway activity
     * and its own bar and label.
     */
    private DataLoaderProgress newProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new DataLoaderProgress(activity, new ProgressBar(activity), new TextView(activity));
    }

    /**
     * Turns entities into comparable strings: tracks (KIND 0) give their name and groups give
     * "name:count", so an album named Record holding one track becomes "Record:1".
     */
    private static List<String> names(List<? extends Entity> entities) {
        List<String> names = new ArrayList<>();
        for (Entity entity : entities) {
            names.add(entity.getName() + (entity.KIND == 0 ? "" : ":" + entity.itemCount));
        }
        return names;
    }

    @Test
    public void firstLaunchScansTheDeviceAndTheNextLoadReadsTheLocalStore() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        TestSupport.makeAudio(new File(root, "Music/tagged.ogg"), 2, "title=Bravo", "artist=Singer", "album=Record");
        File plain = TestSupport.makeAudio(new File(root, "Music/alpha.mp3"), 1);
        // The .nomedia marker created next makes this folder one the scan must skip, so "hidden"
        // never shows up in the lists below.
        TestSupport.makeAudio(new File(root, "Hidden/hidden.mp3"), 1);
        assertTrue(new File(root, "Hidden/.nomedia").createNewFile());
        File ring = TestSupport.makeAudio(new File(root, "Ringtones/charlie.ogg"), 1);
        ContentValues flags = new ContentValues();
        flags.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        // Registering the file with IS_RINGTONE set lets the test check that the loaded track
        // keeps the MediaStore id and a type value taken from that flag.
        long ringId = ContentUris.parseId(TestSupport.register(ring, "audio/ogg", flags));
        GlobalPreferences.getInstance().setTracksSortMode(1);
        GlobalPreferences.getInstance().setArtistsSortMode(2);

        // First call on a fresh device, so the test name's device scan path runs; it must also
        // clear the first-launch flag checked below.
        loader.loadMediaData(newProgress(), 0, null, false);

        // Track sort mode 1 gives case-insensitive name order (alpha, Bravo, charlie); "alpha"
        // comes from the file name because that file has no title tag.
        assertEquals(List.of("alpha", "Bravo", "charlie"), names(loader.fullSongList));
        LocalTrack tagged = loader.fullSongList.get(1);
        assertEquals("Singer", tagged.artist);
        assertEquals("Record", tagged.album);
        // The file is made two seconds long, so a duration of about 2000 with a tolerance of 100
        // is expected.
        assertEquals(2000, tagged.duration, 100);
        assertEquals(Entity.NO_NAME, loader.fullSongList.get(0).artist);
        LocalTrack ringtone = loader.fullSongList.get(2);
        assertEquals(1, ringtone.audioTypeIntValue);
        assertEquals(ringId, ringtone.getLongId());
        // The two untagged tracks fall into one NO_NAME group, shown as "Unknown" with a count of
        // 2; under artist sort mode 2 that group comes before Singer.
        assertEquals(List.of("Record:1", "Unknown:2"), names(loader.albumList));
        assertEquals(List.of("Unknown:2", "Singer:1"), names(loader.artistList));
        assertFalse(GlobalPreferences.getInstance().isFirstLaunch());

        // Deleting the file and loading again checks that the second load drops the missing track
        // and keeps the ringtone type value.
        assertTrue(plain.delete());
        loader.loadMediaData(newProgress(), 0, null, false);

        assertEquals(List.of("Bravo", "charlie"), names(loader.fullSongList));
        assertEquals(1, loader.fullSongList.get(1).audioTypeIntValue);
    }

    @Test
    public void addNewTrackToMediaStoreInsertsAtTheSortedPlaceOnce() {
        // sortModes is set directly so no preferences are needed; all three modes are 1.
        loader.sortModes = new int[]{1, 1, 1};
        loader.fullSongList.add(new LocalTrack(1, "alpha", "/music/alpha.mp3"));
        loader.fullSongList.add(new LocalTrack(2, "charlie", "/music/charlie.mp3"));
        LocalTrack bravo = new LocalTrack(3, "Bravo", "/music/bravo.mp3");

        // On the first add the track is inserted and 202 comes back; the identical track added
        // again gives 0 and the list does not change.
        assertEquals(202, loader.addNewTrackToMediaStore(bravo));
        assertEquals(0, loader.addNewTrackToMediaStore(new LocalTrack(3, "Bravo", "/music/bravo.mp3")));

        assertEquals(List.of("alpha", "Bravo", "charlie"), names(loader.fullSongList));
    }

    @Test
    public void sortModeZeroKeepsTheLoadOrderAndAppends() {
        // With track mode 0 the new track is appended and sortAllData keeps the load order, so
        // "zulu" stays before "alpha".
        loader.sortModes = new int[]{0, 2, 2};
        loader.fullSongList.add(new LocalTrack(1, "zulu", "/music/zulu.mp3"));
        loader.addNewTrackToMediaStore(new LocalTrack(2, "alpha", "/music/alpha.mp3"));
        loader.sortAllData();
        assertEquals(List.of("zulu", "alpha"), names(loader.fullSongList));
    }

    @Test
    public void localTrackParsesAScanLine() throws Exception {
        // A scan line holds path, title, artist, album, duration and extension separated by
        // "__,__"; artistID is derived from the artist text.
        LocalTrack full = new LocalTrack("/music/song.mp3__,__Title__,__Art__,__Alb__,__1234__,__mp3");
        assertEquals("Title", full.getName());
        assertEquals("Art", full.artist);
        assertEquals("Alb", full.album);
        assertEquals(Utils.getLongIdFromString("Art"), full.artistID);
        assertEquals(1234, full.duration);
        assertEquals("mp3", full.extension);

        // Empty fields fall back: the title becomes the file name without its extension and artist
        // and album become NO_NAME.
        LocalTrack empty = new LocalTrack("/music/song.mp3__,____,____,____,__5__,__mp3");
        assertEquals("song", empty.getName());
        assertEquals(Entity.NO_NAME, empty.artist);
        assertEquals(Entity.NO_NAME, empty.album);

        try {
            // A duration that is not a number must throw with the message "Invalid duration";
            // fail() catches the case where nothing is thrown.
            new LocalTrack("/music/song.mp3__,__T__,__A__,__B__,__long__,__mp3");
            fail();
        } catch (Exception e) {
            assertEquals("Invalid duration", e.getMessage());
        }
    }

    @Test
    public void preferencesMoveFirstLaunchOnceAndKeepTheVersion() throws Exception {
        SharedPreferences global = app.getSharedPreferences("s_p_p", Context.MODE_PRIVATE);
        SharedPreferences launch = app.getSharedPreferences("l_p_n", Context.MODE_PRIVATE);
        // Puts the first-launch key in the global file with a non-zero value; the first
        // getInstance must move it into the launch file and remove it from the global one.
        global.edit().putInt("FL", 6).commit();

        assertFalse(GlobalPreferences.getInstance().isFirstLaunch());
        assertFalse(global.contains("FL"));
        assertEquals(6, launch.getInt("FL", 0));

        GlobalPreferences.getInstance().dropFirstLaunch();
        // Clearing the static singleton forces the next getInstance to read the stored values
        // again, which shows that dropFirstLaunch was persisted.
        TestSupport.setStatic(GlobalPreferences.class, "instance", null);
        GlobalPreferences prefs = GlobalPreferences.getInstance();
        assertTrue(prefs.isFirstLaunch());
        prefs.completeFirstLaunch();
        assertFalse(prefs.isFirstLaunch());

        assertTrue(prefs.isNewVersion());
        prefs.updateVersionCode();
        assertFalse(prefs.isNewVersion());
        // After a reset the version and first-launch results must still be false, so both updates
        // are stored and not only held in memory.
        TestSupport.setStatic(GlobalPreferences.class, "instance", null);
        assertFalse(GlobalPreferences.getInstance().isNewVersion());
        assertFalse(GlobalPreferences.getInstance().isFirstLaunch());
    }
}
