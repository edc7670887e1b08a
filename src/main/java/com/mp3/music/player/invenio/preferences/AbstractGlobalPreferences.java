/*
 * Caches the app's settings from two SharedPreferences files into fields when the object is
 * constructed, so getters never read storage. The setters for sort modes and player mode write
 * through with commit and then update the cached field. The first-launch flag is kept in a
 * separate launch file; the constructor moves it there if it is still in the main file. Subclasses
 * supply colour scheme, scanner parameters, background image and how first launch is judged.
 */
package com.mp3.music.player.invenio.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.mp3.music.player.invenio.RingtoneApplication;

import java.util.Map;

public abstract class AbstractGlobalPreferences {

    protected SharedPreferences prefs; //the global application's preferences
    protected SharedPreferences launchPrefs; //the preferences for launch checking

    public static final String PREFS_NAME = "s_p_p"; //the name of the global preferences
    private final String LAUNCH_PREF_NAME = "l_p_n";
    protected final String PAGER_POSITION = "PP";
    protected final String PLAYER_MODE = "PM";
    protected final String ALBUMS_SORT_MODE = "alb_s_m";
    protected final String ARTISTS_SORT_MODE = "art_s_m";
    protected final String TRACKS_SORT_MODE = "ltr_s_m";
    protected final String FOLDERS_SORT_MODE = "fol_s_m";

    protected final String FIRST_LAUNCH = "FL";
    protected final String VERSION_CODE = "vrsn_cd";

    /**
     * These initial values only hold until the constructor overwrites them from storage.
     */
    protected int viewPagerPosition = 0;
    protected int playerMode = 0;
    protected int albumSortMode = 0;
    protected int artistSortMode = 0;
    protected int trackSortMode = 0;
    protected int folderSortMode = 0;
    protected int firstLaunch = 0;
    private int versionCode = 0;

    public abstract ColorScheme getColorScheme();
    public abstract String getScannerParams();
    public abstract boolean isUseBackgroundImage();
    public abstract int getBackgroundImageId();
    public abstract boolean isFirstLaunch();

    protected AbstractGlobalPreferences(){
        prefs = RingtoneApplication.getApplicationInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        launchPrefs = RingtoneApplication.getApplicationInstance().getSharedPreferences(LAUNCH_PREF_NAME, Context.MODE_PRIVATE);

        viewPagerPosition = prefs.getInt(PAGER_POSITION, 0);
        // Defaults used when a key is missing: player mode 3, track sort 2, and 1 for album,
        // artist and folder sorts.
        playerMode = prefs.getInt(PLAYER_MODE, 3);
        albumSortMode = prefs.getInt(ALBUMS_SORT_MODE, 1);
        artistSortMode = prefs.getInt(ARTISTS_SORT_MODE, 1);
        trackSortMode = prefs.getInt(TRACKS_SORT_MODE, 2);
        folderSortMode = prefs.getInt(FOLDERS_SORT_MODE, 1);

        firstLaunch = prefs.getInt(FIRST_LAUNCH, 0); //value possibly left in the global preferences

        // A nonzero flag left in the main file is copied to launchPrefs and its key removed from
        // the main file, so later constructions read it from launchPrefs. For example, a main file
        // holding FL=6 ends with no FL key, and launchPrefs holds 6. A stored 0 is treated the
        // same as a missing key.
        if(firstLaunch == 0){ //not in the global preferences -> read it from launchPrefs
            firstLaunch = launchPrefs.getInt(FIRST_LAUNCH, 0);
        }else{
        //move firstLaunch to launchPrefs and then delete the FIRST_LAUNCH key from prefs
            SharedPreferences.Editor launchEditor = launchPrefs.edit();
            launchEditor.putInt(FIRST_LAUNCH, firstLaunch);
            launchEditor.apply();

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(FIRST_LAUNCH);
            editor.apply();
        }

        // The default of -1 makes isNewVersion return true until updateVersionCode runs.
        versionCode = prefs.getInt(VERSION_CODE, -1); //-1 when no version code was saved

    }
    
    public int getFolderssSortMode() {
        return folderSortMode;
    }
    
    public void setFoldersSortMode(int folderSortMode) {
        this.folderSortMode = setInt(FOLDERS_SORT_MODE, folderSortMode);
    }
    public SharedPreferences getPreferences(){
        return prefs;
    }
    public int getViewPagerPosition(){
        return viewPagerPosition < 0 ? 0 : viewPagerPosition; //never return a negative position
    }
    public int getPlayerMode() {
        return playerMode;
    }
    public void setPlayerMode(int playerMode) {
        this.playerMode = setInt(PLAYER_MODE, playerMode);
    }

    public int getAlbumsSortMode() {
        return albumSortMode;
    }
    public void setAlbumsSortMode(int albumSortMode) {
        this.albumSortMode = setInt(ALBUMS_SORT_MODE, albumSortMode);
    }
    public int getArtistsSortMode() {
        return artistSortMode;
    }
    public void setArtistsSortMode(int artistSortMode) {
        this.artistSortMode = setInt(ARTISTS_SORT_MODE, artistSortMode);
    }
    public int getTracksSortMode() {
        return trackSortMode;
    }
    public void setTracksSortMode(int trackSortMode) {
        this.trackSortMode = setInt(TRACKS_SORT_MODE, trackSortMode);
    }
    /**
     * Stores 6 in the cached field and in launchPrefs. The write uses apply, so it finishes
     * asynchronously.
     */
    public void completeFirstLaunch() {
        firstLaunch = 3 * 2; //marks the first launch as completed

        SharedPreferences.Editor launchEditor = launchPrefs.edit();
        launchEditor.putInt(FIRST_LAUNCH, firstLaunch);
        launchEditor.apply();
    }
    /**
     * commit writes synchronously, and the same value is returned so setters can assign it to
     * their cached field in one line. The boolean result of commit is not checked.
     */
    protected int setInt(String key, int value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        return value;
    }

    /**
     * Stores 1 as the flag, in the field and in launchPrefs.
     */
    public void dropFirstLaunch() {
        firstLaunch = 1;
        SharedPreferences.Editor launchEditor = launchPrefs.edit();
        launchEditor.putInt(FIRST_LAUNCH, firstLaunch);
        launchEditor.apply();
    }

    /**
     * Compares against 6, the value updateVersionCode stores.
     */
    public boolean isNewVersion() {
    //true until the current version code has been saved
        return versionCode != 6;
    }

    public void updateVersionCode() {
        versionCode = 6;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(VERSION_CODE, versionCode);
        editor.apply();
    }

    /**
     * Only the main preferences file is returned. launchPrefs, which holds the first-launch flag
     * after migration, is not included.
     */
    public Map<String, ?> convertToMap() {
        return prefs.getAll();
    }
}
