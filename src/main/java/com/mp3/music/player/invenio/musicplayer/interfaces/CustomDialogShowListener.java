package com.mp3.music.player.invenio.musicplayer.interfaces;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.RingtoneApplication;

/**
 * Tints the dialog's buttons with the accent colour when it shows.
 */
public class CustomDialogShowListener implements DialogInterface.OnShowListener {
    private final AlertDialog dialog;

    public CustomDialogShowListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        int accent = RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(accent);
            }
        }
    }
}
