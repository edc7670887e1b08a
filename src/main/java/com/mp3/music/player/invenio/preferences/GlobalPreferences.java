/*
 * Singleton concrete preferences that share one ColorScheme and switch off scanner parameters and
 * background images by returning empty, false and zero.
 */
package com.mp3.music.player.invenio.preferences;

public class GlobalPreferences extends AbstractGlobalPreferences {
    private static GlobalPreferences instance;
    private final ColorScheme colorScheme = new ColorScheme();

    /**
     * Created lazily and unsynchronized; TestSupport clears the instance field so each test starts
     * fresh.
     */
    public static GlobalPreferences getInstance() {
        if (instance == null) {
            instance = new GlobalPreferences();
        }
        return instance;
    }

    @Override
    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    @Override
    public String getScannerParams() {
        return "";
    }

    @Override
    public boolean isUseBackgroundImage() {
        return false;
    }

    @Override
    public int getBackgroundImageId() {
        return 0;
    }

    /**
     * True until completeFirstLaunch has stored 6.
     */
    @Override
    public boolean isFirstLaunch() {
        return firstLaunch != 6;
    }
}
