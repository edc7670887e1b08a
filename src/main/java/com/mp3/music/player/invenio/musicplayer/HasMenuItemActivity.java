package com.mp3.music.player.invenio.musicplayer;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.audioconverter.ConverterItemWrapper;
import com.mp3.music.player.invenio.musicplayer.interfaces.CustomDialogShowListener;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.StorageHelper;

/**
 * A screen whose items have the track menu (AbstractMenuItemClickListener).
 */
public abstract class HasMenuItemActivity extends NeedPermissionActivity {

    public void askToBuyProVersion() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getCustomString(R.string.pro_version))
                .setMessage(getCustomString(R.string.msg_need_pro_version))
                .setPositiveButton(getCustomString(R.string.button_ok), null)
                .create();
        dialog.setOnShowListener(new CustomDialogShowListener(dialog));
        dialog.show();
    }

    public void callAudioConverterActivity(ListHolder holder) {
        new ConverterItemWrapper().callAudioConverterActivity(this, holder);
    }

    public void getSdcardWrittableUri() {
        StorageHelper.getInstance().runCheckSdkRootIntent(this);
    }
}
