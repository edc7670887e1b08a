/*
 * Runs a queue of audio conversions through one shared helper instance. Callers set up a template
 * converter with the fluent setters. prepareToConvert then gives each input path or URI its own
 * factory converter and queue item, and binds ConverterService, whose thread calls startConvert.
 * startConvert walks workedList in order, using completeCounter as its cursor. It reports progress
 * to the service notification and, on the UI thread, to the list activity, and registers each
 * successful output as a local track. stopConversion flags the loop and releaseInstance tears down
 * the helper, so the next getInstance builds a fresh one.
 */
package com.mp3.music.player.invenio.audioconverter;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import com.mp3.music.player.invenio.CustomStringActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.audioconverter.converterfactory.AudioConverterFactory;
import com.mp3.music.player.invenio.audioconverter.fileinfofactory.MusicFileInfoFactory;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConverterHelper {
    /**
     * Passed as the progress argument of updateConvertItemStatus when only the status changed; -1
     * stays apart from the 0..100 percents sent during conversion.
     */
    public static final int STATUS_NEED_CONVERT = -1;
    public static final int STATUS_STARTED = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;
    private static ConverterHelper ourInstance;
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Written by stopConversion, which the service's cancel intent reaches, and read by the loop
     * in startConvert on the service's conversion thread, so it is volatile.
     */
    volatile boolean isStopped = false;
    private String[] paths;
    private Uri[] uris;
    /**
     * Queue shared by the conversion thread and the UI; prepareToConvert and removeConvertItem
     * also lock on it for their multi-step edits. releaseInstance sets it to null.
     */
    private List<ConvertedItem> workedList;
    /**
     * Template converter that the setters configure; queued items only receive its settings
     * through the clone call in prepareToConvert.
     */
    private AbstractAudioConverter converter;
    private ConvertedItem currentConvertedItem;
    /**
     * Index of the next item to convert. It advances after every attempt, whether that attempt
     * fails or succeeds, and removeConvertItem shifts it back.
     */
    private int completeCounter = 0;
    private AudioConverterActivity activity;
    private ConverterService service;
    private ConvertListActivity activityCallback;
    /**
     * After binding, starts the conversion thread and swaps the converter screen for the list
     * screen. It then drops the activity reference.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ConverterService.LocalBinder binder = (ConverterService.LocalBinder) service;
            ConverterHelper.this.service = binder.getService();
            ConverterHelper.this.service.startConvertThread();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissProgressDialog();
                Intent intent = new Intent(activity, ConvertListActivity.class);
                activity.startActivity(intent);
                activity.finish();
                activity = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the helper's service field, so startConvert skips notifications and the next
            // prepareToConvert binds again.
            service = null;
        }
    };


    private ConverterHelper() {
        workedList = new CopyOnWriteArrayList<ConvertedItem>();
        converter = AudioConverterFactory.getInstance();
        currentConvertedItem = null;
    }

    /**
     * Created lazily; after releaseInstance clears it, this returns a new helper with an empty
     * queue and a new template converter.
     */
    public static ConverterHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new ConverterHelper();
        }
        return ourInstance;
    }

    public static boolean hasInstance() {
        return ourInstance != null;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        converter.setFFmpegCallback(progressCallback);
    }

    public ConverterHelper setPaths(String... paths) {
        this.paths = paths;
        return this;
    }

    public ConverterHelper setUris(Uri... uris) {
        this.uris = uris;
        return this;
    }

    public ConverterHelper setFormat(AudioFormat format) {
        converter.setFormat(format);
        return this;
    }

    public void setMP3EncoderLib(String mp3EncoderLib) {
        converter.setMP3EncoderLib(mp3EncoderLib);
    }

    /**
     * Returns the folder shared by every input path. For /a/x.mp3 and /a/y.wav it returns the
     * folder of /a; paths in different folders fall through to the home music folder. paths must
     * be set, or the loop throws NullPointerException.
     */
    public String getDefaultOutputFolder() {
        boolean isEquals = true;
        String targetPath = null;
        for (String mPath : paths) {
            if (targetPath == null) {
                targetPath = DataLoader.getFolderPathFromFullPath(mPath);
                continue;
            }
            if (!targetPath.equals(DataLoader
                    .getFolderPathFromFullPath(mPath))) {
                isEquals = false;
                break;
            }
        }
        // Falls back to the home music folder when there are no paths or they differ
        if (!isEquals || targetPath == null) {
            targetPath = ApplicationPrefrences.getInstance().getHomeFolder("music_path");
        }
        return targetPath;
    }

    /**
     * Joins the lower-cased AudioFormat names with ", ", so names A and B give "a, b".
     */
    public String getAvailableExtensionsToString() {
        String[] entries = AudioFormat.names();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            if (i == 0) {
                sb.append(entries[i].toLowerCase());
            } else {
                sb.append(", ").append(entries[i].toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * @return data from {@link AbstractAudioConverter}
     */
    public int getQualityMaxProgress() {
        // The quality bar starts at 0, so its maximum is the span of the range; min 2 and max 10
        // give 8.
        return converter.getMaxQuality() - converter.getMinQuality();
    }

    /**
     * @return data from {@link AbstractAudioConverter}
     */
    public int getQualityDefaultProgress() {
        // The default is offset by the minimum in the same way; recommended 6 with min 2 gives 4.
        return converter.getRecommendQuality() - converter.getMinQuality();
    }

    /**
     * @return data from {@link AbstractAudioConverter}
     */
    public String getQualityProgressToString(CustomStringActivity context, int progress) {
        // Turns a bar position back into a quality value through the converter and formats it with
        // the converter's string resource.
        return context.getCustomString(converter.getQualityStringId(), converter.getQualityValue(progress));
    }

    public boolean isMP3EncoderInit() {
        return converter.isMP3EncoderInit();
    }

    /**
     * A fixed output name is applied only when there is exactly one path or exactly one uri. With
     * several inputs, the name is cleared, so each output is named after its source.
     */
    public ConverterHelper setOutputFilename(String path) {
        // && binds tighter than ||, so the condition reads as (one path) or (one uri).
        converter.setOutputFilename(paths != null && paths.length == 1 || uris != null && uris.length == 1 ? path : null);
        return this;
    }

    public void removeOriginalFileAfterConversion(boolean remove){
        converter.removeOriginalFileAfterConversion(remove);
    }

    public ConverterHelper setQuality(int progress) {
        converter.setQuality(progress);
        return this;
    }

    public ConverterHelper setOutputFolder(String folderPath) {
        converter.setOutputFolder(folderPath);
        return this;
    }

    /**
     * Appends to workedList without clearing it, so a new batch queues behind earlier items. When
     * both paths and uris are set, only paths are used.
     */
    public void prepareToConvert(AudioConverterActivity activity) {
        this.activity = activity;
        AbstractAudioConverter mConverter;
        synchronized (workedList) {
            if (paths != null) {
                for (String path : paths) {
                    mConverter = AudioConverterFactory.getInstance();
                    mConverter.clone(converter);
                    // With several paths, each item's output is named from its own source file,
                    // replacing the name copied from the template.
                    if (paths.length > 1) {
                        mConverter.setOutputFilename(DataLoader.getFileNameFromPath(path, "."));
                    }
                    ConvertedItem mConvertedItem = new ConvertedItem(path, mConverter);
                    workedList.add(mConvertedItem);
                }
            } else if (uris != null) {
                for (Uri uri : uris) {
                    mConverter = AudioConverterFactory.getInstance();
                    mConverter.clone(converter);
                    ConvertedItem mConvertedItem = new ConvertedItem(uri, mConverter);
                    workedList.add(mConvertedItem);
                }
            }

        }
        // On the first batch, binding runs asynchronously and onServiceConnected continues the
        // flow. When the service is already bound, startConvertThread does nothing if a thread is
        // running, and the loop picks up the new items.
        if (service == null) {
            startService();
        } else {
            service.startConvertThread();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissProgressDialog();
                Intent intent = new Intent(activity, ConvertListActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * Starting the service before binding makes it a started service, and the cancel intent later
     * arrives through onStartCommand. BIND_AUTO_CREATE creates the service if needed.
     */
    private void startService() {
        RingtoneApplication app = RingtoneApplication.getApplicationInstance();
        Intent intent = new Intent(app, ConverterService.class);
        app.startService(intent);
        app.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs on the service's conversion thread. The loop rereads workedList.size() on every pass,
     * so items added during a run are converted too.
     */
    public void startConvert() {
        isStopped = false;
        while (!isStopped && completeCounter < workedList.size()) {
            // Captured before the counter advances, so the notification shows "1/3" while the
            // second of three items converts.
            final String completedText = completeCounter + "/" + workedList.size();
            if (service != null) {
                service.initNotification(0f, RingtoneApplication.getApplicationInstance().getCustomString(R.string.preparing) + completedText);
            }
            currentConvertedItem = workedList.get(completeCounter);
            currentConvertedItem.status = STATUS_STARTED;
            updateConvertItemStatus(currentConvertedItem, STATUS_NEED_CONVERT);
            // Each item gets a new callback. It reads currentConvertedItem when a progress event
            // arrives, and the percent is truncated to int for the list.
            currentConvertedItem.converter.setFFmpegCallback(new ProgressCallback() {

                @Override
                public void onProgress(float progress, String message) {
                    if (service != null) {
                        service.initNotification(progress, completedText);
                    }
                    currentConvertedItem.status = STATUS_RUNNING;
                    updateConvertItemStatus(currentConvertedItem, (int) progress);
                }
            });
            String destPath;
            // Checked again because a stop can arrive after the loop condition passed.
            if (!isStopped) {
                // When Utils.isQApi() holds, the item's uri is converted; otherwise a File is
                // built from its path.
                currentConvertedItem.result = Utils.isQApi() ? currentConvertedItem.converter.convert(currentConvertedItem.uri) :
                        currentConvertedItem.converter.convert(new File(currentConvertedItem.path));
                if (service != null) {
                    // Pre-increment, so once the second of three items finishes the text reads
                    // "2/3".
                    service.initNotification(100f, ++completeCounter + "/" + workedList.size());
                }
                // A commandResult above 0 counts as success. result.message then holds the output
                // location: a content URI string on the isQApi branch, or a file path otherwise.
                if (currentConvertedItem.result.commandResult > 0) {
                    currentConvertedItem.status = STATUS_COMPLETED;
                    updateConvertItemStatus(currentConvertedItem, STATUS_NEED_CONVERT);
                    destPath = currentConvertedItem.result.message;

                    if (Utils.isQApi()) {
                        ContentResolver cr = RingtoneApplication.getApplicationInstance().getContentResolver();
                        Cursor cursor = cr.query(Uri.parse(destPath),
                                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.VOLUME_NAME, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE},
                                null,
                                null,
                                null
                        );
                        if (cursor != null && cursor.moveToFirst()) {
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            String volumeName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME));
                            String localPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                            String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                            String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                            // Builds an absolute path: the primary volume maps to
                            // /storage/emulated/0 and any other volume to /storage/<volume>. A
                            // slash is added when the relative path lacks one. Relative "Music/"
                            // and name "a.mp3" on the primary volume give
                            // /storage/emulated/0/Music/a.mp3.
                            destPath = ((MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volumeName) ? "/storage/emulated/0" : "/storage/" + volumeName) + (localPath.startsWith("/") ? "" : "/") + localPath + fileName);
                            LocalTrack file = new LocalTrack(id, title, destPath);
                            RingtoneApplication.getApplicationInstance().getDataLoaderInstance().addNewTrackToMediaStore(file);
                        }
                        // Closed whether or not a row was found.
                        if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        long id = EntityUtils.getInstance().getLocalTrackUniqueId(new File(destPath).lastModified(), destPath);
                        String[] nameParts = destPath.split("/");
                        // The title is the last path segment up to its first dot, so
                        // /m/song.v2.mp3 gives "song".
                        String name = nameParts[nameParts.length - 1].split("\\.")[0];
                        LocalTrack file = new LocalTrack(id, name, destPath);

                        file.extension = currentConvertedItem.converter.getExtension();

                        // Album and artist get the placeholder name, and their ids are derived
                        // from that same string.
                        file.album = Entity.NO_NAME;
                        file.albumID = Utils.getLongIdFromString(file.album);

                        file.artist = Entity.NO_NAME;
                        file.artistID = Utils.getLongIdFromString(file.artist);

                        file.duration = MusicFileInfoFactory.getInstance().getDuration(file.getPath());

                        RingtoneApplication.getApplicationInstance().getDataLoaderInstance().addNewTrackToMediaStore(file);

                        // Asks the system media scanner to index the new file; the completion
                        // callback does nothing.
                        MediaScannerConnection.scanFile(RingtoneApplication.getApplicationInstance(), new String[]{destPath}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                    }

                } else {
                    // The counter has already advanced, so the loop moves on to the next item.
                    currentConvertedItem.status = STATUS_ERROR;
                    updateConvertItemStatus(currentConvertedItem, STATUS_NEED_CONVERT);
                }
            }
        }
        // After the loop ends, the notification shows total/total with an empty bar.
        if (service != null) {
            service.initNotification(0f, workedList.size() + "/" + workedList.size());
        }
    }

    public void stopConversion() {
        isStopped = true;
        releaseInstance();
    }

    /**
     * Clears the singleton first, so later getInstance calls build a new helper. It then halts the
     * running item's converter, unbinds the service and drops every reference it holds.
     */
    private void releaseInstance() {
        ourInstance = null;
        if (currentConvertedItem != null) {
            currentConvertedItem.converter.stopConversion();
        }
        if (service != null) {
            RingtoneApplication.getApplicationInstance().unbindService(mConnection);
        }
        service = null;
        workedList = null;
        activity = null;
        if (activityCallback != null) {
            activityCallback.releaseObjects();
            activityCallback = null;
        }
    }

    /**
     * Removing an item before the cursor shifts later items down, so the counter drops to keep
     * pointing at the same next item. With counter 3, removing index 1 leaves it at 2. Removing
     * the item being converted drops it too, since the loop still counts that item as done.
     * Removing a later one leaves the counter unchanged.
     */
    public void removeConvertItem(long ID) {
        synchronized (workedList) {
            int index = -1;
            for (int i = 0; i < workedList.size(); i++) {
                if (workedList.get(i).ID == ID) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                if (completeCounter > index || workedList.get(index) == currentConvertedItem) {
                    --completeCounter;
                }
                workedList.remove(index);
            }
        }
    }

    /**
     * Returns the live list, not a copy; it is null after releaseInstance.
     */
    public List<ConvertedItem> getWorkedList() {
        return workedList;
    }

    public void setActivityCallback(ConvertListActivity activity) {
        this.activityCallback = activity;
    }


    /**
     * Posts the update to the UI thread. The callback is checked again inside the runnable because
     * releaseInstance may clear it before the runnable runs.
     */
    private void updateConvertItemStatus(final ConvertedItem item, final int progress) {
        if (activityCallback != null) {
            activityCallback.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // activityCallback can become null between posting and running.
                    if (activityCallback != null) {
                        activityCallback.updateConvertProgress(item, progress);
                    }
                }
            });
        }
    }
}
