package com.mp3.music.player.invenio.audioconverter;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicLong;

import libffmpeg.CommandResult;

/**
 * One queued conversion: its source (a path, or a uri on Q), its converter, status and result.
 */
public class ConvertedItem {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    public final long ID = NEXT_ID.incrementAndGet();
    public String path;
    public Uri uri;
    public AbstractAudioConverter converter;
    public int status = ConverterHelper.STATUS_NEED_CONVERT;
    public CommandResult result;

    public ConvertedItem(String path, AbstractAudioConverter converter) {
        this.path = path;
        this.converter = converter;
    }

    public ConvertedItem(Uri uri, AbstractAudioConverter converter) {
        this.uri = uri;
        this.converter = converter;
    }
}
