/*
 * Robolectric tests that drive MainActivity through its track list and the popup menu on the first
 * row. setUp puts two audio files in the Music folder, picks name sorting, builds the activity and
 * idles until both rows are listed. Tests act only through views, menus, dialogs and activity
 * results, then check files, started intents, toasts and the shared DataLoader. The Billing paid
 * flag decides whether pro actions run. CardDocuments and CardHost act as the device's storage
 * documents provider over a temporary folder so renames on a memory card can go through a granted
 * folder tree.
 */
package com.mp3.music.player.invenio.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestSupport;
import com.mp3.music.player.invenio.audioconverter.AudioConverterActivity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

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
        TestSupport.makeAudio(new File(music, "first.ogg"), 1, "title=First", "artist=Band");
        TestSupport.makeAudio(new File(music, "second.wav"), 1);
        GlobalPreferences.getInstance().setTracksSortMode(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.track_list);
        // Loading runs in the background, so the test waits for the count instead of reading the
        // list right after setup.
        TestSupport.idleUntil(() -> list.getCount() == 2);
    }

    private String rowText(int position, int id) {
        // Robolectric does not lay out list rows by itself; populateItems creates them so
        // getChildAt can return the row at that index.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Opens the first row's menu and picks item id. */
    static void pickFromTrackMenu(ListView list, int id) {
        shadowOf(list).populateItems();
        // The row's menu button opens a PopupMenu; the shadow gives back the latest one, and its
        // click listener is called directly with the chosen item.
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
    public void withoutTheReadPermissionTheScreenAsksForItAndClosesWhenRefused() {
        // With the read permission denied, the activity must ask for it and not set its layout, so
        // the track list view is missing.
        shadowOf(RingtoneApplication.getApplicationInstance()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity blocked = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(blocked).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(blocked.findViewById(R.id.track_list));

        // Answering the request with a denial must finish the activity.
        blocked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(blocked.isFinishing());
    }

    @Test
    public void refreshListsAFileAddedAfterTheFirstLoad() throws Exception {
        // The file is added after the first load, so only the refresh menu item can bring it in;
        // "third" sorts last by name.
        TestSupport.makeAudio(new File(music, "third.ogg"), 1);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        TestSupport.idleUntil(() -> list.getCount() == 3);
        assertEquals("third", rowText(2, R.id.track_title));
    }

    @Test
    public void formatConversionNeedsTheProVersionThenOpensTheConverter() throws Exception {
        // Without the paid flag, the conversion action shows a dialog and starts no activity.
        pickFromTrackMenu(list, R.id.menu_format_conversion);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This action needs the pro version.", message.getText().toString());
        assertNull(shadowOf(RingtoneApplication.getApplicationInstance()).getNextStartedActivity());

        Billing.setPaidForTest(true);
        pickFromTrackMenu(list, R.id.menu_format_conversion);
        Intent intent = shadowOf(RingtoneApplication.getApplicationInstance()).getNextStartedActivity();
        assertEquals(AudioConverterActivity.class.getName(), intent.getComponent().getClassName());
        long id = RingtoneApplication.getApplicationInstance().getDataLoaderInstance().fullSongList.get(0).getLongId();
        // The converter gets the ids of the chosen tracks as a long array; here it is just the
        // first row's track.
        assertArrayEquals(new long[]{id}, intent.getLongArrayExtra(AudioConverterActivity.EXTRA_TRACK_IDS_ARRAYLIST));
    }

    private LocalTrack firstTrack() {
        return RingtoneApplication.getApplicationInstance().getDataLoaderInstance().fullSongList.get(0);
    }

    private Intent nextStarted() {
        return shadowOf(RingtoneApplication.getApplicationInstance()).getNextStartedActivity();
    }

    @Test
    public void assignToSetsTheDefaultSoundOnceWritingSettingsIsAllowed() {
        Billing.setPaidForTest(true);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is refused at first, so assigning a sound must send the user to the
        // system screen that grants it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        pickFromTrackMenu(list, R.id.menu_assign_to);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        pickFromTrackMenu(list, R.id.menu_assign_to);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Once allowed, a dialog lists the sound types; the item at index 1 is expected to set the
        // default notification sound to the track's direct URI.
        shadowOf(dialog.getListView()).performItemClick(1);

        Uri expected = Uri.parse(firstTrack().getDirectUri());
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null when none
     * exists; views that are not groups end the loop at once.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void renameTo(String name) {
        pickFromTrackMenu(list, R.id.menu_rename);
        answerRename(name);
    }

    private void answerRename(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        // The rename field must be filled in with the current track name before the new name is
        // typed.
        assertEquals(firstTrack().getName(), input.getText().toString());
        input.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the OK button finish before the caller
        // checks files or rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameRenamesTheFileAndRefusesAnEmptyName() {
        // A rename must rename the file on disk and keep its extension, and the row must show the
        // new title.
        renameTo("Renamed");
        assertTrue(new File(music, "Renamed.ogg").exists());
        assertFalse(new File(music, "first.ogg").exists());
        assertEquals("Renamed", rowText(0, R.id.track_title));

        // A name made of only a space must be refused with a toast, and the file keeps its last
        // name.
        renameTo(" ");
        assertEquals("The name cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(music, "Renamed.ogg").exists());
    }

    @Test
    public void renameOnAMemoryCardGoesThroughTheGrantedFolderAndAsksOnce() throws Exception {
        // A temporary folder is added as a mounted, non-primary volume, so the app treats it as a
        // memory card and must write through a folder grant.
        File card = RuntimeEnvironment.getTempDirectory().create("card").toFile();
        TestSupport.makeAudio(new File(card, "Music/Road/ocean drive.ogg"), 1, "title=Alpha");
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "card", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).build());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // "Alpha" sorts before "First" and "second", so the card track becomes row 0 and the
        // target of the menu helpers.
        TestSupport.idleUntil(() -> list.getCount() == 3);
        assertEquals("Alpha", rowText(0, R.id.track_title));
        // Registers CardHost under the external storage documents authority with MANAGE_DOCUMENTS
        // guarding access, so tree URIs built for that authority reach it.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        CardDocuments documents = Robolectric.buildContentProvider(CardHost.class).create(info).get().documents;

        pickFromTrackMenu(list, R.id.menu_rename);
        // The first rename on the card must ask for a folder tree before showing the rename
        // dialog.
        Intent request = nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Clearing the dialog record means the latest dialog found afterwards is the rename dialog
        // opened after the grant.
        ShadowDialog.reset();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(info.authority, card.getPath())));
        answerRename("Card");
        assertTrue(new File(card, "Music/Road/Card.ogg").exists());

        renameTo("Again");
        // The second rename must reuse the grant and start no new request; the counter of 2 shows
        // that both renames went through the provider.
        assertNull(nextStarted());
        assertTrue(new File(card, "Music/Road/Again.ogg").exists());
        assertEquals(2, documents.renames);
    }

    /** The device's storage documents provider over a memory card folder; document ids are paths. */
    public static class CardDocuments extends DocumentsProvider {
        int renames;

        /**
         * Builds one cursor row per file with its path as id, its name, and a folder or audio/ogg
         * type; MatrixCursor ignores any of these columns that are not in the projection.
         */
        private static Cursor rows(String[] projection, File... files) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath()).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "audio/ogg");
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // No roots are listed; the tests reach documents only through the granted tree URI.
            return new MatrixCursor(projection);
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            return rows(projection, new File(id));
        }

        @Override
        public Cursor queryChildDocuments(String id, String[] projection, String sortOrder) {
            // Children are listed straight from the file system, so files created by the test show
            // up without being registered.
            return rows(projection, new File(id).listFiles());
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean isChildDocument(String parent, String id) {
            // Because ids are paths, a document is a child when its path starts with the parent
            // path and a slash.
            return id.startsWith(parent + "/");
        }

        @Override
        public String renameDocument(String id, String name) {
            // The new file stays in the same folder; the returned new path becomes the document
            // id, and a failed rename returns null.
            File renamed = new File(new File(id).getParent(), name);
            renames++;
            return new File(id).renameTo(renamed) ? renamed.getPath() : null;
        }
    }

    /** Robolectric hands a provider the pre-Android-O query, which DocumentsProvider refuses; the system hands it the bundle form. */
    public static class CardHost extends ContentProvider {
        private final CardDocuments documents = new CardDocuments();

        @Override
        public void attachInfo(Context context, ProviderInfo info) {
            super.attachInfo(context, info);
            // The inner provider gets the same context and info, so it knows its authority and
            // permissions before it handles calls.
            documents.attachInfo(context, info);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Robolectric calls the older query form, so it is changed into the Bundle form that
            // DocumentsProvider accepts, with no query arguments.
            return documents.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Document calls such as rename go through call, so they are passed on unchanged.
            return documents.call(method, arg, extras);
        }

        @Override
        public String getType(Uri uri) {
            // Type lookup, insert, delete and update do nothing here; the tests use only query and
            // call.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void changeImageKeepsThePickedImageAndTheRowShowsIt() throws Exception {
        pickFromTrackMenu(list, R.id.menu_change_image);
        Intent request = nextStarted();
        // Changing the image opens a content picker; an icon from the project resources serves as
        // the picked file.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File picked = new File("src/main/res/mipmap-mdpi/icon.png");

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The picked image must be copied byte for byte into files/images under the track's id,
        // and the row must then show a drawable.
        File kept = new File(activity.getFilesDir(), "images/" + firstTrack().getLongId());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(kept.toPath()));
        shadowOf(list).populateItems();
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.track_image)).getDrawable());
    }

    @Test
    public void tagEditWritesTheTagsIntoTheFile() throws Exception {
        Billing.setPaidForTest(true);
        pickFromTrackMenu(list, R.id.menu_tag_edit);
        // The tag editor is built from the intent the menu started, so it gets the chosen track;
        // the artist field starts with the file's tag.
        TagEditActivity edit = Robolectric.buildActivity(TagEditActivity.class, nextStarted()).setup().get();
        assertEquals("Band", ((EditText) edit.findViewById(R.id.tag_artist)).getText().toString());
        ((EditText) edit.findViewById(R.id.tag_title)).setText("New Title");
        ((EditText) edit.findViewById(R.id.tag_album)).setText("New Album");

        edit.findViewById(R.id.btn_save).performClick();
        // Saving runs in the background and finishes the editor when done, so the test waits for
        // that before probing the file.
        TestSupport.idleUntil(edit::isFinishing);

        String probe = TestSupport.probe(new File(music, "first.ogg").getPath());
        // The probe output must contain the new title and album and the unchanged artist, and the
        // loaded track's album must be updated too.
        assertTrue(probe, probe.contains("TAG:title=New Title") && probe.contains("TAG:artist=Band") && probe.contains("TAG:album=New Album"));
        assertEquals("New Album", firstTrack().album);
    }

    @Test
    public void audioEditCutsThePartIntoANewTrackAndRefusesAnEndBeforeTheStart() throws Exception {
        Billing.setPaidForTest(true);
        pickFromTrackMenu(list, R.id.menu_edit);
        AudioEditActivity edit = Robolectric.buildActivity(AudioEditActivity.class, nextStarted()).setup().get();
        EditText start = edit.findViewById(R.id.cut_start), end = edit.findViewById(R.id.cut_end);
        // An end of 0.2 before a start of 0.7 must be refused with a toast and no cut.
        start.setText("0.7");
        end.setText("0.2");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("The end must be after the start.", ShadowToast.getTextOfLatestToast());

        start.setText("0.2");
        end.setText("0.7");
        edit.findViewById(R.id.btn_save).performClick();
        TestSupport.idleUntil(edit::isFinishing);

        String probe = TestSupport.probe(new File(music, "first (cut).ogg").getPath());
        // Takes the duration value out of the probe output; a cut from 0.2 to 0.7 must last about
        // 0.5 seconds, within 0.1.
        double duration = Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
        assertEquals(0.5, duration, 0.1);
        // The cut is saved as a new file named after the source with " (cut)" added, and it must
        // also appear in the loader's track list.
        assertTrue(RingtoneApplication.getApplicationInstance().getDataLoaderInstance().fullSongList.stream()
                .anyMatch(t -> t.getName().equals("first (cut)")));
    }
}
