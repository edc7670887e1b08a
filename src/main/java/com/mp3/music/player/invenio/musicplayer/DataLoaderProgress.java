package com.mp3.music.player.invenio.musicplayer;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp3.music.player.invenio.R;

/**
 * Shows the library load on a progress bar and a text; may be called from any thread.
 */
public class DataLoaderProgress {
    public final Object lockedObject = new Object();
    private final Activity activity;
    private final ProgressBar progressBar;
    private final TextView textView;

    public DataLoaderProgress(Activity activity, ProgressBar progressBar, TextView textView) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.textView = textView;
    }

    public void setMaxProgress(final int max) {
        activity.runOnUiThread(() -> {
            progressBar.setMax(max);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Shows message, or the share done in percent when message is null.
     */
    public void updateProgress(final int progress, final String message) {
        activity.runOnUiThread(() -> {
            progressBar.setProgress(progress);
            int max = Math.max(progressBar.getMax(), 1);
            textView.setText(message != null ? message : activity.getString(R.string.loading_progress, progress * 100 / max));
        });
    }

    public void finish() {
        activity.runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        });
    }

    public void hideTextView() {
        activity.runOnUiThread(() -> textView.setVisibility(View.GONE));
    }
}
