/*
 * Hosts the conversion thread and keeps it in the foreground with a progress notification.
 * ConverterHelper starts and binds the service, gets the instance through LocalBinder and calls
 * startConvertThread. The thread runs ConverterHelper.startConvert until it returns.
 * initNotification rebuilds the notification on every progress report. Its cancel button sends an
 * intent back to onStartCommand, and that intent stops the helper and this service.
 */
package com.mp3.music.player.invenio.audioconverter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;

public class ConverterService extends Service {

    private static final String CHANNEL_ID = "cschd";
    private static final int NOTIFICATION_ID = 2127383547;
    private final String LOG_TAG = getClass().getSimpleName();
    private Binder mBinder = new LocalBinder();
    private LocalThread mThread;
    private final String INTENT_EXTRA_ID = "id";
    private final int REQUEST_CANCEL_INTENT_CODE = 111;
    private final int REQUEST_ACTIVITY_INTENT_CODE = 112;

    /**
     * On O and later, the channel must exist before initNotification posts to CHANNEL_ID.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //semua code notification berikutnya harus ada saat Oreo keatas
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "csrc",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setDescription("csrc");
            serviceChannel.enableLights(true);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ordinary start intents lack the extra and read as 0, so only the notification's cancel
        // button reaches this branch.
        if (intent != null && intent.getIntExtra(INTENT_EXTRA_ID, 0) == REQUEST_CANCEL_INTENT_CODE) {
            ConverterHelper.getInstance().stopConversion();
            stopForeground(true);
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * While a thread runs, further calls do nothing. Once run clears mThread, the next call starts
     * a new thread.
     */
    public void startConvertThread() {
        if (mThread == null) {
            mThread = new LocalThread();
            mThread.start();
        }
    }

    private final class LocalThread extends Thread {

        @Override
        public void run() {
            ConverterHelper.getInstance().startConvert();
            // Cleared after startConvert returns, whether the queue finished or was stopped.
            mThread = null;
        }
    }

    public class LocalBinder extends Binder {
        public ConverterService getService() {
            return ConverterService.this;
        }
    }

    /**
     * Called from the conversion thread for each progress report. FLAG_UPDATE_CURRENT keeps one
     * PendingIntent per request code and refreshes its extras.
     */
    public void initNotification(float progress, String text) {
        Intent cancelIntent = new Intent(this, ConverterService.class);
        //ini custom id untuk ngidentify dari intent ini
        cancelIntent.putExtra(INTENT_EXTRA_ID, REQUEST_CANCEL_INTENT_CODE);
        PendingIntent pCancelIntent = PendingIntent.getService(
                this,
                REQUEST_CANCEL_INTENT_CODE,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent activityIntent = new Intent(this, ConvertListActivity.class);
        PendingIntent pActivityIntent = PendingIntent.getActivity(
                this,
                REQUEST_ACTIVITY_INTENT_CODE,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.convert_progress_notif);
        view.setTextViewText(R.id.convert_text, RingtoneApplication.getApplicationInstance().getCustomString(R.string.audio_converter));
        view.setTextViewText(R.id.convert_complete, text);
        // The float percent is truncated for the 0..100 bar, so 42.7 shows as 42.
        view.setProgressBar(R.id.convert_progress, 100, (int) progress, false);
        view.setOnClickPendingIntent(R.id.btn_cancel, pCancelIntent);

        Notification notif = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setTicker(RingtoneApplication.getApplicationInstance().getCustomString(R.string.audio_converter))
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(RingtoneApplication.getApplicationInstance().getCustomString(R.string.audio_converter))
                .setCustomContentView(view)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pActivityIntent)
                .build();
        // Reusing NOTIFICATION_ID replaces the earlier notification instead of adding a new one.
        startForeground(NOTIFICATION_ID, notif);
    }

}
