package com.mp3.music.player.invenio.musicplayer.models;

public class Artist extends Entity {

    public Artist(long id, String name) {
        super(id, name, null);
        KIND = 2;
        itemCount = 1;
    }
}
