package com.mp3.music.player.invenio.musicplayer.models;

/**
 * Base of every library item. KIND tells the item type: 0 track, 1 album, 2 artist.
 */
public abstract class Entity {
    public static final String NO_NAME = "Unknown";

    public int KIND;
    public String name;
    public String path;
    /** tracks in an album or by an artist */
    public int itemCount;
    private long id;

    public Entity(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public long getLongId() {
        return id;
    }

    /**
     * stringId is the id of an item that has no number; local items pass null.
     */
    public void setId(long id, String stringId) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
