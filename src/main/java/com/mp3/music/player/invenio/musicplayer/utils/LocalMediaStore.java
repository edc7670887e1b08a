/*
 * Gives the app a single SQLite-backed local media store, built on the application context with a
 * fixed database name and version 1.
 */
package com.mp3.music.player.invenio.musicplayer.utils;

import android.database.sqlite.SQLiteDatabase;

import com.mp3.music.player.invenio.RingtoneApplication;

public class LocalMediaStore extends AbstractLocalMediaStore {

	private static LocalMediaStore instance;
	private static final String DB_NAME = "converter_local_mediastore";
	private static final int DB_VERSION = 1;
	
	/**
	 * No step runs on a schema upgrade, so raising DB_VERSION alone changes no tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	private LocalMediaStore(){
		super(RingtoneApplication.getApplicationInstance(), DB_NAME, null, DB_VERSION);		
	}
	/**
	 * The store is created on the first call, which needs the application instance to exist
	 * already; later calls return the same object.
	 */
	public static LocalMediaStore getInstance(){
		if(instance == null){
			instance = new LocalMediaStore();
		}
		return instance;
	}	
}
