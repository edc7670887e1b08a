/*
 * Single shared EntityUtils, built on the first getInstance call and returned unchanged on later
 * calls.
 */
package com.mp3.music.player.invenio.musicplayer.models;

public class EntityUtils extends AbstractEntityUtils {
    private static EntityUtils instance;

    public static EntityUtils getInstance() {
        if (instance == null) {
            instance = new EntityUtils();
        }
        return instance;
    }

}
