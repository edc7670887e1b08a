/*
 * An ArrayList subclass with no members of its own; it behaves exactly as an ArrayList.
 */
package com.mp3.music.player.invenio.musicplayer.utils;

import java.util.ArrayList;

public class ListHolder<T> extends ArrayList<T> {
}
