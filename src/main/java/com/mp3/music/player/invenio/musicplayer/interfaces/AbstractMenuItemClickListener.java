/*
 * Handles a popup menu's clicks for one media entity, routing each item id to an action on the
 * host activity: picking an image, setting a system sound, renaming, format conversion, tag
 * editing and audio editing. Paid actions first check the billing state and ask the user to buy
 * the pro version when it is off; the converter, tag and edit actions also need fullFunctionality.
 * Actions that continue in another activity first store the entity with the application through
 * setTempEntity, then start that activity. Renaming moves the file on disk, either directly or
 * through a granted document tree, then updates the track, the local media store and, if the host
 * has one, the player view.
 */
package com.mp3.music.player.invenio.musicplayer.interfaces;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.AudioEditActivity;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.HasPlayerViewActivity;
import com.mp3.music.player.invenio.musicplayer.TagEditActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.musicplayer.utils.LocalMediaStore;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;

public abstract class AbstractMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Request code used both by startActivityForResult and when storing the entity with
     * setTempEntity, so the host's onActivityResult must match this value.
     */
    public static final int REQUEST_PICK_IMAGE = 7;
    /**
     * When false, the converter, tag editor and audio editor show a needs-full-application toast
     * instead; the two-argument constructor leaves it true.
     */
    protected boolean fullFunctionality = true;
    protected HasMenuItemActivity context;

    protected Entity entity;
    /**
     * Captured once at construction, while onMenuItemClick calls getApplicationInstance again for
     * its billing checks.
     */
    protected RingtoneApplication appInstance;

    public AbstractMenuItemClickListener(HasMenuItemActivity context, Entity entity, boolean fullFunctionality) {
        this.context = context;
        this.entity = entity;
        this.fullFunctionality = fullFunctionality;
        appInstance = RingtoneApplication.getApplicationInstance();
    }

    public AbstractMenuItemClickListener(HasMenuItemActivity context, Entity entity) {
        this(context, entity, true);
    }

    /**
     * Returns true for every handled id, even when the action is refused or deferred, so the click
     * counts as consumed; any other id returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.menu_change_image:
                changeEntityImage();
                return true;
            case R.id.menu_assign_to:
                // Assigning a system sound is pro-only; without billing the user is asked to buy,
                // and the click still counts as handled.
                if (!RingtoneApplication.getApplicationInstance().showContentByBillingInfo()) {
                    context.askToBuyProVersion();
                } else {
                    assignTo();
                }
                return true;
            case R.id.menu_rename:
                // dealWithEntity may defer by requesting SD card access, and then nothing is
                // renamed now; either way control falls into the lyrics case and returns true.
                if (dealWithEntity(itemID)) {
                    renameEntity();
                }
            case R.id.menu_lyrics:
                return true;
            case R.id.menu_format_conversion:
                if (fullFunctionality) {
                    if (!RingtoneApplication.getApplicationInstance().showContentByBillingInfo()) {
                        context.askToBuyProVersion();
                        return true;
                    } else {
                        // The converter takes a list, so the single entity is wrapped in a
                        // one-element ListHolder.
                        ListHolder audios = new ListHolder();
                        audios.add(entity);
                        context.callAudioConverterActivity(audios);
                    }
                } else {
                    CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.menu_tag_edit:
                if (fullFunctionality) {
                    if (!RingtoneApplication.getApplicationInstance().showContentByBillingInfo()) {
                        context.askToBuyProVersion();
                    } else {
                        callTagEditActivity();
                    }
                } else {
                    CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.menu_edit:
                if (fullFunctionality) {
                    if (!RingtoneApplication.getApplicationInstance().showContentByBillingInfo()) {
                        context.askToBuyProVersion();
                    } else {
                        callAudioEditActivity();
                    }
                } else {
                    CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
                }
                return true;
        }
        return false;
    }

    /**
     * Sets the track as the default ringtone, notification or alarm sound; while the app may not
     * write system settings, opens that permission screen instead.
     */
    private void assignTo() {
        // From Android M, writing a default sound needs the write-settings grant; the user is sent
        // to that screen for this package and must pick the menu item again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName())));
            return;
        }
        // types and names share indexes, so the tapped row which picks the matching
        // RingtoneManager type; for example, row 1 sets the notification sound.
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] names = {context.getCustomString(R.string.settings_content_category_ringtones),
                context.getCustomString(R.string.settings_content_category_notifications),
                context.getCustomString(R.string.settings_content_category_alarms)};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getCustomString(R.string.menu_assign_to))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Relies on entity being a Track; its direct URI becomes the new default
                        // for the chosen type.
                        RingtoneManager.setActualDefaultRingtoneUri(context, types[which], Uri.parse(((Track) entity).getDirectUri()));
                    }
                })
                .create();
        dialog.setOnShowListener(new CustomDialogShowListener(dialog));
        dialog.show();
    }

    /**
     * The picked image arrives in the activity's onActivityResult under REQUEST_PICK_IMAGE, for
     * the entity kept with setTempEntity.
     */
    private void changeEntityImage() {
        // The entity is stored before the picker starts because the result goes to the activity,
        // not to this listener.
        appInstance.setTempEntity(entity, REQUEST_PICK_IMAGE);
        context.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
    }

    /**
     * Asks for the new name; the file keeps its folder and extension.
     */
    public void renameEntity() {
        final EditText input = new EditText(context);
        input.setText(entity.getName());
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getCustomString(R.string.menu_rename))
                .setView(input)
                .setPositiveButton(context.getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Surrounding spaces are trimmed, so a name of only spaces reaches rename
                        // as empty and is refused.
                        rename(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(context.getCustomString(R.string.button_cancel), null)
                .create();
        dialog.setOnShowListener(new CustomDialogShowListener(dialog));
        dialog.show();
    }

    /**
     * Builds the target from the old folder, the new name and the old extension taken from the
     * last dot. For example, /music/song.mp3 renamed to tune gives /music/tune.mp3, archive.tar.gz
     * keeps only .gz, and a file with no dot gets no extension.
     */
    private void rename(String newName) {
        if (newName.isEmpty()) {
            CustomToast.makeText(context, context.getCustomString(R.string.msg_empty_name), Toast.LENGTH_LONG).show();
            return;
        }
        LocalTrack track = (LocalTrack) entity;
        File file = new File(track.getPath());
        int dot = file.getName().lastIndexOf('.');
        File renamed = new File(file.getParent(), newName + (dot == -1 ? "" : file.getName().substring(dot)));
        // An existing target is refused before anything moves. Paths that need the tree URI go
        // through renameInTree and others through File.renameTo; a false result from either shows
        // the error toast and leaves the track untouched.
        if (renamed.exists() || !(EntityUtils.getInstance().needsTreeUri(file.getPath()) ? renameInTree(file, renamed.getName()) : file.renameTo(renamed))) {
            CustomToast.makeText(context, context.getCustomString(R.string.error), Toast.LENGTH_LONG).show();
            return;
        }
        // The track object is changed only after the file has moved, with oldPath keeping the
        // previous path next to the new one before the store update.
        track.oldPath = track.getPath();
        track.path = renamed.getPath();
        track.name = newName;
        track.displayName = newName;
        LocalMediaStore.getInstance().updateTrackPath(track);
        // Only hosts with a player view are told, through notifyTrackWasDownloaded with the
        // renamed track.
        if (context instanceof HasPlayerViewActivity) {
            ((HasPlayerViewActivity) context).notifyTrackWasDownloaded(0, -3, track);
        }
    }

    /**
     * Renames through the granted tree, walking from its root down the file's path below the root
     * of the file's storage volume.
     */
    private boolean renameInTree(File file, String newName) {
        File volumeRoot = context.getSystemService(StorageManager.class).getStorageVolume(file).getDirectory();
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(ApplicationPrefrences.getInstance().getTreeUri()));
        // The +1 skips the separator after the volume root; for example, root /storage/card and
        // file /storage/card/Music/a.mp3 give the segments Music and a.mp3, each looked up with
        // findFile.
        for (String name : file.getPath().substring(volumeRoot.getPath().length() + 1).split("/")) {
            // Once a segment is not found, document stays null for the rest of the walk and the
            // method returns false.
            document = document == null ? null : document.findFile(name);
        }
        return document != null && document.renameTo(newName);
    }

    private void callTagEditActivity() {
        // The entity is stored under the menu id before the tag editor starts.
        appInstance.setTempEntity(entity, R.id.menu_tag_edit);
        context.startActivity(new Intent(context, TagEditActivity.class));
    }

    private void callAudioEditActivity() {
        // Same order as the tag editor: the entity is stored under this menu id before
        // AudioEditActivity starts.
        appInstance.setTempEntity(entity, R.id.menu_edit);
        context.startActivity(new Intent(context, AudioEditActivity.class));
    }

    /**
     * Returns true when the entity's path is writable or no document permission is needed.
     * Otherwise it stores the entity under type 5, asks the host for SD card write access and
     * returns false, so the caller does nothing yet.
     */
    protected boolean dealWithEntity(int type) {
        boolean canWrite = false;
        if (EntityUtils.getInstance().hasWritablePath(entity)) {
            canWrite = true;
        } else {
            if (Utils.needDocumentPermission()) {
                appInstance.setTempEntity(entity, 5);
                context.getSdcardWrittableUri();
            } else {
                canWrite = true;
            }
        }
        return canWrite;
    }
}
