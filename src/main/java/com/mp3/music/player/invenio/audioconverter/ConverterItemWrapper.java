/*
 * Turns a user selection into a launch of AudioConverterActivity. The holder-based overload
 * expands each selected entity into its tracks. It collects media ids when Utils.isQApi() holds
 * and file paths otherwise, then hands them to the second overload. That overload puts only the
 * first non-null of paths, ids or uris into the intent. It launches nothing and shows an error
 * dialog when the "transcode" native library is unavailable.
 */
package com.mp3.music.player.invenio.audioconverter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.LoadLibrary;
import com.mp3.music.player.invenio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConverterItemWrapper {

    public void callAudioConverterActivity(final NeedPermissionActivity activity, final ListHolder<Entity> holder) {
        if(Utils.isQApi()){
            List<Long> ids = new ArrayList<>();
            for (Entity e : holder) {
                // KIND 0 is a single local file; other kinds expand to their tracks
                if (e.KIND == LocalTrack.ID) {
                    ids.add(e.getLongId());
                } else {
                    for (Track s : RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getCurrentSongListLocal(e)) {
                        ids.add(s.getLongId());
                    }
                }
            }
            // Copies the ids into a primitive array because the intent extra is a long[].
            long[] idArray = new long[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                idArray[i] = ids.get(i);
            }
            callAudioConverterActivity(activity, null, idArray, null);
        } else {
            ArrayList<String> paths = new ArrayList<>();
            for (Entity e : holder) {
                if (e.KIND == LocalTrack.ID) {
                    paths.add(e.getPath());
                } else {
                    for (Track s : RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getCurrentSongListLocal(e)) {
                        paths.add(s.getPath());
                    }
                }
            }
            callAudioConverterActivity(activity, paths, null, null);
        }
    }

    /**
     * Checks paths, then ids, then uris, and passes on only the first non-null one. If all three
     * are null, the activity starts with no input extra.
     */
    public void callAudioConverterActivity(final NeedPermissionActivity activity,
                                            final ArrayList<String> paths,
                                            final long[] ids,
                                            final ArrayList<Uri> uris) {
        if (LoadLibrary.getInstance().isLibAvailable("transcode")) {
            try {
                Intent intent = new Intent(activity, AudioConverterActivity.class);
                if(paths != null){
                    intent.putExtra(AudioConverterActivity.EXTRA_FILE_PATHS_ARRAYLIST, paths);
                } else if(ids != null){
                    intent.putExtra(AudioConverterActivity.EXTRA_TRACK_IDS_ARRAYLIST, ids);
                } else if(uris != null){
                    intent.putExtra(AudioConverterActivity.EXTRA_URI_ARRAYLIST, uris);
                }
                // The activity's result comes back to the caller's onActivityResult under request
                // code 66.
                activity.startActivityForResult(intent, 66);
            } catch (Exception e) {
                Utils.printStackTraceOnlyForDebug(e);
                // The converter did not open, for example when the selection is too large for the intent.
                activity.runOnUiThread(() -> CustomToast.makeText(activity, activity.getCustomString(R.string.error), Toast.LENGTH_LONG).show());
            }
        } else {
            // The message is filled in with Build.MODEL, and the only button closes the dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getCustomString(R.string.error))
                    .setMessage(activity.getCustomString(R.string.dlg_msg_native_library_load_error, Build.MODEL))
                    .setPositiveButton(activity.getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // The dialog is shown only while the activity is not finishing, so it is not attached
            // to a closing window.
            if (!activity.isFinishing()) {
                activity.runOnUiThread(dialog::show);
            }
        }
    }

    /**
     * Stores the given id string under the "paths" key of the result intent.
     */
    public void initResultIntent(Intent intent, String id){
        intent.putExtra("paths", id);
    }
}
