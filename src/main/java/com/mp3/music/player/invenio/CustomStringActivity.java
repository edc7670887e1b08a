package com.mp3.music.player.invenio;

import androidx.appcompat.app.AppCompatActivity;

public class CustomStringActivity extends AppCompatActivity {

    public String getCustomString(int id, Object... args) {
        return RingtoneApplication.getApplicationInstance().getCustomString(id, args);
    }
}
