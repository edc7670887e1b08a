package com.mp3.music.player.invenio.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestSupport;
import com.mp3.music.player.invenio.audioconverter.AudioConverterActivity;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import billing.Billing;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File music;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDevice();
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        TestSupport.makeAudio(new File(music, "first.mp3"), 1, "title=First", "artist=Band");
        TestSupport.makeAudio(new File(music, "second.wav"), 1);
        GlobalPreferences.getInstance().setTracksSortMode(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.track_list);
        TestSupport.idleUntil(() -> list.getCount() == 2);
    }

    private String rowText(int position, int id) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Opens the first row's menu and picks item id. */
    static void pickFromTrackMenu(ListView list, int id) {
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    @Test
    public void startListsTheAudioFilesOnTheDevice() {
        assertEquals("First", rowText(0, R.id.track_title));
        assertEquals("Band", rowText(0, R.id.track_artist));
        assertEquals("second", rowText(1, R.id.track_title));
    }

    @Test
    public void refreshListsAFileAddedAfterTheFirstLoad() throws Exception {
        TestSupport.makeAudio(new File(music, "third.ogg"), 1);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        TestSupport.idleUntil(() -> list.getCount() == 3);
        assertEquals("third", rowText(2, R.id.track_title));
    }

    @Test
    public void formatConversionNeedsTheProVersionThenOpensTheConverter() throws Exception {
        pickFromTrackMenu(list, R.id.menu_format_conversion);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This action needs the pro version.", message.getText().toString());
        assertNull(shadowOf(RingtoneApplication.getApplicationInstance()).getNextStartedActivity());

        Billing.setPaidForTest(true);
        pickFromTrackMenu(list, R.id.menu_format_conversion);
        Intent intent = shadowOf(RingtoneApplication.getApplicationInstance()).getNextStartedActivity();
        assertEquals(AudioConverterActivity.class.getName(), intent.getComponent().getClassName());
        long id = RingtoneApplication.getApplicationInstance().getDataLoaderInstance().fullSongList.get(0).getLongId();
        assertArrayEquals(new long[]{id}, intent.getLongArrayExtra(AudioConverterActivity.EXTRA_TRACK_IDS_ARRAYLIST));
    }
}
