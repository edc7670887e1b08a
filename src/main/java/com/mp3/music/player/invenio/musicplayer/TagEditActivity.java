package com.mp3.music.player.invenio.musicplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mp3.music.player.invenio.CustomStringActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.LocalMediaStore;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;

import libffmpeg.CommandResult;
import libffmpeg.FFmpegRunner;

/**
 * Edits the title, artist and album tags of the track kept with setTempEntity.
 */
public class TagEditActivity extends CustomStringActivity {
    private LocalTrack track;
    private EditText title, artist, album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_edit);
        track = (LocalTrack) RingtoneApplication.getApplicationInstance().getTempEntity();
        title = findViewById(R.id.tag_title);
        artist = findViewById(R.id.tag_artist);
        album = findViewById(R.id.tag_album);
        title.setText(track.getName());
        artist.setText(track.artist);
        album.setText(track.album);
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save(title.getText().toString(), artist.getText().toString(), album.getText().toString());
            }
        });
    }

    /**
     * Copies the streams into a file beside the source with the new tags, on the file and on its
     * audio stream (where Ogg keeps them), which then replaces the source.
     */
    private void save(final String newTitle, final String newArtist, final String newAlbum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File source = new File(track.getPath());
                File tagged = new File(source.getParent(), "tagging_" + source.getName());
                CommandResult result = new FFmpegRunner().execute(null, "ffmpeg", "-y", "-v", "error", "-i", source.getPath(),
                        "-map", "0", "-c", "copy", "-metadata", "title=" + newTitle, "-metadata", "artist=" + newArtist,
                        "-metadata", "album=" + newAlbum, "-metadata:s:a:0", "title=" + newTitle, "-metadata:s:a:0", "artist=" + newArtist,
                        "-metadata:s:a:0", "album=" + newAlbum, tagged.getPath());
                if (result.commandResult > 0 && tagged.renameTo(source)) {
                    track.name = newTitle;
                    track.displayName = newTitle;
                    track.artist = newArtist;
                    track.artistID = Utils.getLongIdFromString(newArtist);
                    track.album = newAlbum;
                    track.albumID = Utils.getLongIdFromString(newAlbum);
                    LocalMediaStore.getInstance().updateTrack(track);
                    runOnUiThread(TagEditActivity.this::finish);
                } else {
                    tagged.delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.makeText(TagEditActivity.this, getCustomString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
}
