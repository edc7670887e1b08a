package com.mp3.music.player.invenio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.preferences.ColorScheme;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

import billing.Billing;

public class RingtoneApplication extends Application implements CanCreateDataLoaderInstance {
    private static RingtoneApplication instance;

    private Activity currentActivity;
    private DataLoader dataLoader;
    private volatile DataLoaderProgress dataLoaderProgress;
    private Entity tempEntity;
    private int tempEntityReason;

    public static RingtoneApplication getApplicationInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The current activity is the one last created or resumed, until it is destroyed.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    public String getCustomString(int id, Object... args) {
        return getString(id, args);
    }

    public ColorScheme getColorScheme() {
        return GlobalPreferences.getInstance().getColorScheme();
    }

    public int getThemeNoActionBar_() {
        return R.style.AppTheme_NoActionBar;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public synchronized DataLoader getDataLoaderInstance() {
        if (dataLoader == null) {
            dataLoader = new DataLoader(this);
        }
        return dataLoader;
    }

    public boolean isLoadingMediaData() {
        return dataLoaderProgress != null;
    }

    public void setDataLoaderProgress(DataLoaderProgress progress) {
        dataLoaderProgress = progress;
    }

    /**
     * True only when the app-store billing says the pro version was bought.
     */
    public boolean showContentByBillingInfo() {
        return Billing.isPaid();
    }

    /**
     * Keeps the entity whose action waits for a permission, with the reason code to resume it.
     */
    public void setTempEntity(Entity entity, int reason) {
        tempEntity = entity;
        tempEntityReason = reason;
    }

    public Entity getTempEntity() {
        return tempEntity;
    }

    public int getTempEntityReason() {
        return tempEntityReason;
    }
}
