package com.mp3.music.player.invenio.musicplayer.models;

public class Album extends Entity {
    public String artist;

    public Album(long id, String name, String artist) {
        super(id, name, null);
        KIND = 1;
        this.artist = artist;
        itemCount = 1;
    }
}
