package com.mp3.music.player.invenio.musicplayer.utils;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;

import java.util.Comparator;

public class BinarySorter {

    /**
     * Sort modes: 0 as loaded (null), 1 name A to Z, 2 tracks newest first, albums and artists by
     * item count, highest first.
     */
    static Comparator<Entity> getComparator(int mode) {
        if (mode == 1) {
            return (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
        }
        if (mode == 2) {
            return (a, b) -> a instanceof LocalTrack
                    ? Long.compare(((LocalTrack) b).getLastModified(), ((LocalTrack) a).getLastModified())
                    : Integer.compare(b.itemCount, a.itemCount);
        }
        return null;
    }

    /**
     * The index from which on track belongs in the sorted list, searched from index from; the
     * end of the list in mode 0.
     */
    public int resolveItemPositionAccordingToTheSortMode(LocalTrack track, ListHolder<LocalTrack> list, int from) {
        Comparator<Entity> comparator = getComparator(RingtoneApplication.getApplicationInstance().getDataLoaderInstance().sortModes[0]);
        int low = from, high = list.size();
        if (comparator == null) {
            return high;
        }
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (comparator.compare(list.get(middle), track) <= 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }
}
