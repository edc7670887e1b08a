package com.mp3.music.player.invenio;

/**
 * Marks the object that may create the DataLoader (the application).
 */
public interface CanCreateDataLoaderInstance {
}
