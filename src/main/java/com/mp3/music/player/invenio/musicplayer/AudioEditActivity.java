package com.mp3.music.player.invenio.musicplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mp3.music.player.invenio.CustomStringActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.audioconverter.FFmpegAudioConverter;
import com.mp3.music.player.invenio.audioconverter.fileinfofactory.MusicFileInfoFactory;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.utils.CustomToast;

import java.io.File;

import libffmpeg.CommandResult;
import libffmpeg.FFmpegRunner;

/**
 * Cuts the part from start to end (in seconds) of the track kept with setTempEntity into a new
 * file beside it, which joins the library.
 */
public class AudioEditActivity extends CustomStringActivity {
    private LocalTrack track;
    private EditText start, end;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_edit);
        track = (LocalTrack) RingtoneApplication.getApplicationInstance().getTempEntity();
        start = findViewById(R.id.cut_start);
        end = findViewById(R.id.cut_end);
        start.setText("0");
        end.setText(String.valueOf(track.duration / 1000.0));
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double from, to;
                try {
                    from = Double.parseDouble(start.getText().toString());
                    to = Double.parseDouble(end.getText().toString());
                } catch (NumberFormatException e) {
                    from = to = 0;
                }
                if (to > from && from >= 0) {
                    cut(from, to);
                } else {
                    showToast(R.string.msg_end_after_start);
                }
            }
        });
    }

    private void showToast(int id) {
        CustomToast.makeText(this, getCustomString(id), Toast.LENGTH_LONG).show();
    }

    private void cut(final double from, final double to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File source = new File(track.getPath());
                String name = DataLoader.getFileNameFromPath(source.getPath(), ".");
                String extension = source.getName().substring(source.getName().lastIndexOf('.') + 1);
                File output = FFmpegAudioConverter.getFreeFile(source.getParent(), name + " (cut)", extension);
                CommandResult result = new FFmpegRunner().execute(null, "ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(from),
                        "-t", String.valueOf(to - from), "-i", source.getPath(), "-map_metadata", "0", output.getPath());
                if (result.commandResult <= 0) {
                    output.delete();
                    runOnUiThread(() -> showToast(R.string.error));
                    return;
                }
                String outputName = DataLoader.getFileNameFromPath(output.getPath(), ".");
                LocalTrack cut = new LocalTrack(EntityUtils.getInstance().getLocalTrackUniqueId(output.lastModified(), output.getPath()),
                        outputName, output.getPath());
                cut.displayName = outputName;
                cut.artist = track.artist;
                cut.artistID = track.artistID;
                cut.album = track.album;
                cut.albumID = track.albumID;
                cut.extension = extension;
                cut.duration = MusicFileInfoFactory.getInstance().getDuration(output.getPath());
                RingtoneApplication.getApplicationInstance().getDataLoaderInstance().addNewTrackToMediaStore(cut);
                runOnUiThread(AudioEditActivity.this::finish);
            }
        }).start();
    }
}
