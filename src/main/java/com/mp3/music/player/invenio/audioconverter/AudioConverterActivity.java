/*
 * Lets the user convert a selection of audio files. The selection is track ids or uris on Q API,
 * and file paths below it. onCreate reads the selection from the intent extras and calls
 * initAudioConverterWithUri, which builds the input list on a worker thread and then, on the UI
 * thread, hands it to the shared ConverterHelper and shows either the single-file or the
 * multiple-file layout. The format spinner, the encoder spinner and the quality slider write into
 * the same helper. The start button checks storage access and then runs startConversion, which
 * copies the remaining choices into the helper and calls prepareToConvert. The paths and uris
 * fields are shared with the selected-files dialog, which edits them and rebuilds through
 * initAudioConverterWithUri when it closes.
 */
package com.mp3.music.player.invenio.audioconverter;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.audioconverter.encoder.MP3Encoder;
import com.mp3.music.player.invenio.audioconverter.fileinfofactory.MusicFileInfoFactory;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.musicplayer.interfaces.CustomDialogShowListener;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.utils.StorageHelper;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import libffmpeg.CommandResult;

/**
 * Serves as the single click listener for its own buttons, so onClick dispatches on view ids. It
 * relies on the base permission activity for terminateActivity, the shared app and prefs
 * instances, the progress dialog and the grantPermission callback.
 */
public class AudioConverterActivity extends NeedPermissionActivity implements View.OnClickListener {

    private final int REQUEST_GET_TREE_URI = 200;
    public static final String ACTIVITY_ADVERTISING_TAG = "MC";
    /**
     * Intent extra keys read in onCreate. On Q API the ids extra wins and the uri list is only
     * read when no ids were passed. Below Q the paths extra is required, or the screen closes.
     */
    public static final String EXTRA_URI_ARRAYLIST = "_uris_";
    public static final String EXTRA_TRACK_IDS_ARRAYLIST = "ids";
    public static final String EXTRA_FILE_PATHS_ARRAYLIST = "paths";
    /**
     * Request code for the folder picker, matched in onActivityResult.
     */
    public static final int REQUEST_GET_OUTPUT_FOLDER = 202;

    private final String TAG = getClass().getSimpleName();

    private ProgressBar progressBar;
    private RelativeLayout progressBarHolder;
    private TextView progressText, failedConversionItems, failedConversionDetails;
    private Button cancelConversionButton;

    /**
     * Current selection. paths is only set below Q and holds files after folder expansion. ids is
     * only a first input: it is turned into uris once and then cleared. selectedItems picks
     * whichever of paths or uris is non-null.
     */
    private ArrayList<String> paths;
    private long[] ids;
    private ArrayList<Uri> uris;

    /**
     * Shared converter state, taken from getInstance in onCreate and filled in by the spinners,
     * the slider and startConversion.
     */
    private ConverterHelper audioConverterHelper;

    private CheckBox checkBoxDeleteOriginFile;
    private EditText outputFolder, outputFileName;
    private TextView qualityValue;
    private SeekBar qualityProgress;
    private LinearLayout mp3EncoderSettingsHolder;
    private ImageView btnFailedExpand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place when the base class's
        // onCreate runs.
        ADVERTISING_TAG = ACTIVITY_ADVERTISING_TAG;
        super.onCreate(savedInstanceState);
        // The base class's onCreate can flag the screen to end, and then no view is built here.
        if (terminateActivity) {
            return;
        }
        // The theme is set before setContentView, so the layout inflates with the app's
        // no-action-bar theme.
        setTheme(RingtoneApplication.getApplicationInstance().getThemeNoActionBar_());

        // setStatusBarColor and the system bar background flag exist from API 21, so older devices
        // keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(appInstance.getColorScheme().getPrimaryDarkColor());
        }

        if (appPrefsInstance.isUseRTLFlag()) {
            getWindow().getDecorView().setLayoutDirection(appPrefsInstance.isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        }

        setContentView(R.layout.activity_audio_converter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getCustomString(R.string.audio_converter));
        toolbar.setTitleTextColor(appInstance.getColorScheme().getAppBarTextColor());

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_menu_back);
        drawable.setColorFilter(appInstance.getColorScheme().getAppBarTextColor(), PorterDuff.Mode.SRC_IN);
        // In right-to-left mode the back arrow is mirrored by wrapping it in a layer whose draw
        // rotates the canvas half a turn around the arrow's bounds.
        if (appPrefsInstance.isUseRTLFlag() && appPrefsInstance.isRTL()) {
            final Rect bounds = drawable.getBounds();
            drawable = new LayerDrawable(new Drawable[]{drawable}) {
                @Override
                public void draw(Canvas canvas) {
                    canvas.save();
                    // Pivot is the bounds centre in integer division. For 48 by 48 bounds it is
                    // (24, 24), so the arrow turns in place.
                    canvas.rotate(180, bounds.width() / 2, bounds.height() / 2);
                    super.draw(canvas);
                    canvas.restore();
                }
            };
        }
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);

        outputFileName = findViewById(R.id.et_output_file_name);
        outputFileName.setHint(getCustomString(R.string.output_file_name));
        outputFolder = findViewById(R.id.et_output_folder);
        outputFolder.setHint(getCustomString(R.string.output_folder_click_to_edit));

        qualityValue = findViewById(R.id.quality_value);
        qualityProgress = findViewById(R.id.quality_progress);

        Spinner formatSpinner = findViewById(R.id.format_spinner);
        Spinner mp3EncoderSpinner = findViewById(R.id.mp3_encoder_spinner);

        Button startConversion = findViewById(R.id.btn_start_conversion);
        Button cancel = findViewById(R.id.btn_cancel_conversion);

        mp3EncoderSettingsHolder = findViewById(R.id.mp3_encoder_settings_holder);

        progressBarHolder = findViewById(R.id.progress_bar_holder);
        cancelConversionButton = progressBarHolder.findViewById(R.id.btn_cancel_conversion);
        progressBar = progressBarHolder.findViewById(R.id.progress_bar);
        LayerDrawable layerDrawable;
        // The progress drawable resource differs below API 21. mutate gives this bar its own
        // drawable state, so the colour filter below does not tint other users of the same
        // resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.audio_converter_progressbar_drawable_kitkat).mutate();
        } else {
            layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.audio_converter_progressbar_drawable, getTheme()).mutate();
        }

        // Only the progress layer gets the accent colour. It is set back into the layer list
        // before the list becomes the bar's drawable.
        RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
        rotateDrawable.setColorFilter(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor(), PorterDuff.Mode.SRC_IN);
        layerDrawable.setDrawableByLayerId(android.R.id.progress, rotateDrawable);
        progressBar.setProgressDrawable(layerDrawable);
        progressText = progressBarHolder.findViewById(R.id.progress_text);

        failedConversionItems = progressBarHolder.findViewById(R.id.failed_conversion);
        failedConversionItems.setText(getCustomString(R.string.error));

        failedConversionDetails = progressBarHolder.findViewById(R.id.failed_conversion_details);
        failedConversionDetails.setMovementMethod(new ScrollingMovementMethod());

        btnFailedExpand = progressBarHolder.findViewById(R.id.btn_failed_expand);
        btnFailedExpand.setOnClickListener(this);

        checkBoxDeleteOriginFile = findViewById(R.id.chbx_delete_origin_file);
        findViewById(R.id.delete_file_holder).setOnClickListener(this);

        startConversion.setOnClickListener(this);
        startConversion.setText(getCustomString(R.string.start_conversion));
        cancel.setOnClickListener(this);
        cancel.setText(getCustomString(R.string.button_cancel));

        outputFolder.setOnClickListener(this);

        audioConverterHelper = ConverterHelper.getInstance();

        Intent intent = getIntent();
        // On Q API, initAudioConverterWithUri is reached with either ids or uris set. Below Q, a
        // missing paths extra ends the screen before any list is built.
        if (Utils.isQApi()) {
            ids = intent.getLongArrayExtra(EXTRA_TRACK_IDS_ARRAYLIST);
            if (ids == null) {
                uris = intent.getParcelableArrayListExtra(EXTRA_URI_ARRAYLIST);
            }
            initAudioConverterWithUri();
        } else {
            paths = intent.getStringArrayListExtra(EXTRA_FILE_PATHS_ARRAYLIST);
            if (paths == null) {
                finish();
                return;
            }
            initAudioConverterWithUri();
        }

        // The text lists the extensions the helper accepts, and it scrolls by the loaded
        // animation.
        TextView availableFormats = findViewById(R.id.available_ext);
        availableFormats.setText(audioConverterHelper.getAvailableExtensionsToString());
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.runnings_string_animation);
        availableFormats.startAnimation(animation);

        ((TextView) findViewById(R.id.delete_files_title)).setText(getCustomString(R.string.delete_origin_file_s));
        ((TextView) findViewById(R.id.convert_to_title)).setText(getCustomString(R.string.convert_to));
        ((TextView) findViewById(R.id.mp3_encoder_title)).setText(getCustomString(R.string.mp3_encoder));

        // The adapter shows AudioFormat.names(), and the listener maps a position back through
        // AudioFormat.values(), so both must keep the same order. MP3 is preselected by its
        // ordinal.
        ArrayAdapter<String> formatAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, AudioFormat.names());
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(formatAdapter);
        formatSpinner.setSelection(AudioFormat.MP3.ordinal());
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is the enum ordinal. For example, selecting the row at MP3's ordinal
                // sets MP3 on the helper.
                AudioFormat af = AudioFormat.values()[i];
                audioConverterHelper.setFormat(af);

                // The encoder settings row and the quality range are read again, because both
                // depend on the format now in the helper.
                initConversionSettingsUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Positions map to libraries through MP3Encoder.getLibrary, in the order of
        // librariesNames. The first library is preselected.
        ArrayAdapter<String> mp3EncoderAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, MP3Encoder.librariesNames());
        mp3EncoderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mp3EncoderSpinner.setAdapter(mp3EncoderAdapter);
        mp3EncoderSpinner.setSelection(0);
        mp3EncoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After the library changes, the slider's max and default are read again from the
                // helper.
                audioConverterHelper.setMP3EncoderLib(MP3Encoder.getLibrary(position));

                //set progress to default
                initQualityProgress();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs once before the slider listener is attached. initQualityProgress writes the label
        // itself, so the first label does not depend on the listener.
        initConversionSettingsUI();

        qualityProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for programmatic setProgress calls alike, so the label
                // always follows the slider.
                qualityValue.setText(audioConverterHelper.getQualityProgressToString(AudioConverterActivity.this, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //show codec info for a single selected file
        if (paths != null && paths.size() == 1 && new File(paths.get(0)).isFile()) {
            // Only below Q, and only when exactly one regular file was passed, the codec is probed
            // on a low-priority thread. A positive result code with a message longer than two
            // characters is shown as track info. Any other result opens an error dialog that names
            // the path. Both outcomes are posted through runOnUiThread, because views may only be
            // touched on the UI thread.
            Thread trackInfoRetriveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final CommandResult result = MusicFileInfoFactory.getInstance().getFileCodec(paths.get(0));
                    if (result.commandResult > 0 && result.message != null && result.message.length() > 2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView trackInfo = findViewById(R.id.track_info);
                                trackInfo.setVisibility(View.VISIBLE);
                                trackInfo.setText(result.message);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog errorDialog = new AlertDialog.Builder(AudioConverterActivity.this)
                                        .setTitle(getCustomString(R.string.error))
                                        .setMessage(getCustomString(R.string.cant_convert) + "\n(" + paths.get(0) + ")")
                                        .setNeutralButton(getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).create();
                                errorDialog.setOnShowListener(new CustomDialogShowListener(errorDialog));
                                errorDialog.show();
                            }
                        });
                    }
                }
            });
            trackInfoRetriveThread.setPriority(Thread.MIN_PRIORITY);
            trackInfoRetriveThread.start();
        }
    }

    /**
     * The toolbar's up action behaves like the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void openDocumentTree() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, StorageHelper.REQUEST_SDCARD_ROOT);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.content.extra.FANCY", true);
        intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
    }

    /**
     * The home item closes the screen, then the item still goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The MP3 encoder settings row is shown only while the helper reports its MP3 encoder as
     * initialised. The quality slider is then reset for the current settings.
     */
    private void initConversionSettingsUI() {
        if (audioConverterHelper.isMP3EncoderInit()) {
            mp3EncoderSettingsHolder.setVisibility(View.VISIBLE);
        } else {
            mp3EncoderSettingsHolder.setVisibility(View.GONE);
        }

        initQualityProgress();
    }

    /**
     * The max is set before the progress because SeekBar clamps progress to the current max. For
     * example, with an old max of 3 and a new default of 7, setting the progress first would leave
     * the slider at 3.
     */
    private void initQualityProgress() {
        qualityProgress.setMax(audioConverterHelper.getQualityMaxProgress());
        qualityProgress.setProgress(audioConverterHelper.getQualityDefaultProgress());
        qualityValue.setText(audioConverterHelper.getQualityProgressToString(this, qualityProgress.getProgress()));
    }

    /**
     * Runs at start and again whenever the selected-files dialog closes. A progress dialog covers
     * the work. The list is built on a worker thread, and everything that touches the helper or
     * the views runs on the UI thread. An empty list closes the screen.
     */
    private void initAudioConverterWithUri() {
        showProgressDialog();
        if (Utils.isQApi()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //generate uri array from all selected trackId

                    final Uri[] uris = ids == null ? AudioConverterActivity.this.uris.toArray(new Uri[0]) : new Uri[ids.length];

                    // Each track id becomes a content uri through Utils.getUri. ids is then
                    // cleared, so later rebuilds take the uri list instead.
                    if (ids != null) {
                        for (int i = 0; i < ids.length; i++) {
                            uris[i] = Utils.getUri(ids[i]);
                        }
                        // From now on the selection is the uri list, which the selected-files
                        // dialog edits.
                        AudioConverterActivity.this.uris = new ArrayList<>(Arrays.asList(uris));
                        ids = null;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Nothing left to convert: the screen closes, as when no input was passed.
                                if (uris.length == 0) {
                                    dismissProgressDialog();
                                    finish();
                                    return;
                                }
                                audioConverterHelper.setUris(uris);

                                // With several inputs, the count is shown and the output name is
                                // cleared and hidden, so startConversion passes an empty name to
                                // the helper.
                                if (uris.length > 1) {
                                    findViewById(R.id.multiple_file_holder).setVisibility(View.VISIBLE);
                                    findViewById(R.id.single_file_holder).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.text_holder)).setText(getCustomString(R.string.convert_files, uris.length));
                                    findViewById(R.id.btn_show_convert_files).setOnClickListener(AudioConverterActivity.this);
                                    outputFileName.setText("");
                                    ((View) outputFileName.getParent()).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.multiple_file_holder).setVisibility(View.GONE);
                                    findViewById(R.id.single_file_holder).setVisibility(View.VISIBLE);

                                    // With one input, the display name is split at its last dot.
                                    // The base name fills both the label and the output name
                                    // field.
                                    Pair<String, String> filenameAndExt = getFilenameAndExtFromPath(uris[0]);
                                    ((TextView) findViewById(R.id.file_name)).setText(filenameAndExt.first);
                                    ((TextView) findViewById(R.id.file_extension)).setText(filenameAndExt.second);
                                    outputFileName.setText(filenameAndExt.first);
                                    ((View) outputFileName.getParent()).setVisibility(View.VISIBLE);
                                }

                                // On Q API the output folder is fixed to the default music
                                // directory. Disabling the field also stops its click listener
                                // from opening the folder picker.
                                outputFolder.setText(StorageHelper.getInstance().getDefaultMusicDirectory());
                                outputFolder.setEnabled(false);
                                outputFolder.setClickable(false);

                                dismissProgressDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Expands the passed paths. Regular files are kept as they are, directories
                    // are walked by populateList from depth 0, and paths that are neither are
                    // dropped. For example, a file a.mp3 and a folder d holding b.mp3 and
                    // sub/c.mp3 become three file paths.
                    ArrayList<String> tmpPaths = new ArrayList<>();
                    for (String path : paths) {
                        if (new File(path).isFile()) {
                            tmpPaths.add(path);
                            continue;
                        }

                        if (new File(path).isDirectory()) {
                            populateList(path, tmpPaths, 0);
                        }
                    }

                    // The expanded list replaces the field, so the dialog and any later rebuild
                    // work on files only.
                    paths = tmpPaths;

                    final String[] pathArray = paths.toArray(new String[0]);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // None of the given paths is left: the screen closes, as when no paths were passed.
                                if (pathArray.length == 0) {
                                    dismissProgressDialog();
                                    finish();
                                    return;
                                }
                                audioConverterHelper.setPaths(pathArray);

                                if (pathArray.length > 1) {
                                    findViewById(R.id.multiple_file_holder).setVisibility(View.VISIBLE);
                                    findViewById(R.id.single_file_holder).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.text_holder)).setText(getCustomString(R.string.convert_files, pathArray.length));
                                    findViewById(R.id.btn_show_convert_files).setOnClickListener(AudioConverterActivity.this);
                                    outputFileName.setText("");
                                    ((View) outputFileName.getParent()).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.multiple_file_holder).setVisibility(View.GONE);
                                    findViewById(R.id.single_file_holder).setVisibility(View.VISIBLE);

                                    Pair<String, String> filenameAndExt = getFilenameAndExtFromPath(pathArray[0]);
                                    ((TextView) findViewById(R.id.file_name)).setText(filenameAndExt.first);
                                    ((TextView) findViewById(R.id.file_extension)).setText(filenameAndExt.second);
                                    // Below Q the output name comes from
                                    // DataLoader.getFileNameFromPath, while the labels come from
                                    // getFilenameAndExtFromPath.
                                    outputFileName.setText(DataLoader.getFileNameFromPath(pathArray[0], "."));
                                    ((View) outputFileName.getParent()).setVisibility(View.VISIBLE);
                                }

                                // Below Q the default folder comes from the helper, and the field
                                // stays clickable so the folder picker can change it.
                                outputFolder.setText(audioConverterHelper.getDefaultOutputFolder());

                                dismissProgressDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Adds every non-directory entry under pathName to trackListOut, without filtering by
     * extension. Folders that cannot be listed, folders containing a .nomedia entry and folders at
     * depth 100 add nothing, and the walk does not enter their subfolders. An OutOfMemoryError
     * while listing ends that folder quietly. A StackOverflowError stops the loop at the level
     * where it is caught.
     */
    private void populateList(String pathName, ArrayList<String> trackListOut, int depth) {
        File currDir;
        String[] dirContents;
        currDir = new File(pathName);

        try {
            dirContents = currDir.list();
            // File.list returns null when the path is not a directory or cannot be read.
            if (dirContents == null) {
                return;
            }
            // stop descending after 100 nested levels
            if (depth == 100) {
                return;
            }
        } catch (OutOfMemoryError e) {
            return;
        }

        // skip folders marked with .nomedia
        for (String dirContent : dirContents) {
            if (dirContent.equals(".nomedia")) {
                return;
            }
        }

        try {

            // get list of all files in this directory
            File[] lists = currDir.listFiles();

            // A failure on one entry is printed and the loop goes on with the next entry.
            for (File currentFile : lists) {
                try {
                    if (currentFile.isDirectory()) {
                        //call this method again on the sub directory
                        populateList(currentFile.getPath(), trackListOut, depth + 1);
                    } else {
                        trackListOut.add(currentFile.getPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (StackOverflowError e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the overlay to zero with no failure details, and is called when the screen is closed
     * through the cancel button.
     */
    private void hideProgressBar() {
        progressBarHolder.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressText.setText("");
        failedConversionItems.setVisibility(View.GONE);
        failedConversionDetails.setVisibility(View.GONE);
        btnFailedExpand.setVisibility(View.GONE);
    }

    /**
     * The expand button appears only when failures were listed. The cancel button becomes OK, and
     * a click on it still stops the helper and closes the screen.
     */
    private void setProgressDone() {
        if (failedConversionItems.getVisibility() == View.VISIBLE) {
            btnFailedExpand.setVisibility(View.VISIBLE);
        }
        progressText.setText("100%");
        cancelConversionButton.setText(getCustomString(R.string.button_ok));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_conversion: {

                // On Q API no storage check is needed, because the output folder is fixed and not
                // editable.
                if (Utils.isQApi()) {
                    startConversion();
                } else {
                    // For example, with root /storage/emulated/0, a folder
                    // /storage/emulated/0/Music contains the root and converts at once, while
                    // /storage/1A2B-3C4D/Music does not contain it and needs the tree grant first.
                    String rootPath = Environment.getExternalStorageDirectory().getPath();
                    String folderPath = outputFolder.getText().toString();

                    // From API 21, a folder whose text does not contain the primary storage root
                    // needs a granted tree uri first. Without it, the SD root request starts and
                    // conversion does not begin here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !folderPath.contains(rootPath)) {
                        //output outside the primary storage needs a granted tree uri
                        if (!appPrefsInstance.isTreeUriGranted()) {
                            StorageHelper.getInstance().runCheckSdkRootIntent(this);
                        } else {
                            startConversion();
                        }
                    } else {
                        startConversion();
                    }
                }
                break;
            }
            case R.id.btn_show_convert_files: {
                initConvertFileListDialog();
                break;
            }

            // Opens the file manager at the helper's default folder. The chosen folder comes back
            // in onActivityResult.
            case R.id.et_output_folder: {
                Intent intent = new Intent(this, FileManagerActivity.class);
                intent.putExtra(FileManagerActivity.EXTRA_LOCATION, audioConverterHelper.getDefaultOutputFolder());
                intent.putExtra(FileManagerActivity.PURPOSE, FileManagerActivity.PURPOSE_CHANGE_CONVERSION_OUTPUT_FOLDER);
                startActivityForResult(intent, REQUEST_GET_OUTPUT_FOLDER);
                break;
            }

            // Both the overlay's cancel button and the screen's cancel button use this id. Either
            // one stops the helper, which releases it, so the screen closes too, including after
            // setProgressDone has relabelled the button OK.
            case R.id.btn_cancel_conversion: {
                audioConverterHelper.stopConversion();
                hideProgressBar();
                finish();
                break;
            }

            case R.id.delete_file_holder: {
                // The whole row toggles the checkbox, so a tap anywhere on it counts.
                checkBoxDeleteOriginFile.setChecked(!checkBoxDeleteOriginFile.isChecked());
                break;
            }

            case R.id.btn_failed_expand: {
                // Shows or hides the failure details and swaps the arrow icon to match the new
                // state.
                if (failedConversionDetails.getVisibility() == View.VISIBLE) {
                    failedConversionDetails.setVisibility(View.GONE);
                    btnFailedExpand.setImageDrawable(getResources().getDrawable(R.drawable.expand_more));
                } else {
                    failedConversionDetails.setVisibility(View.VISIBLE);
                    btnFailedExpand.setImageDrawable(getResources().getDrawable(R.drawable.expand_less));
                }


                break;
            }
        }
    }

    @Override
    protected void grantPermission(int reason_code) {
        // The SD root grant resumes the conversion once the base class reports the access as granted.
        if (reason_code == StorageHelper.REQUEST_SDCARD_ROOT) {
            startConversion();
        }
    }

    /**
     * Copies the output name, folder, quality and delete choice into the helper, then calls
     * prepareToConvert. Both steps run on a new thread with the values as they are at this moment.
     */
    private void startConversion() {
        showProgressDialog();
        new Thread() {
            @Override
            public void run() {
                // Each setter returns the helper, which lets the calls chain. The delete-original
                // flag is the checkbox state at the moment the thread reads it.
                audioConverterHelper.setOutputFilename(outputFileName.getText().toString())
                        .setOutputFolder(outputFolder.getText().toString())
                        .setQuality(qualityProgress.getProgress())
                        .removeOriginalFileAfterConversion(checkBoxDeleteOriginFile.isChecked());
                audioConverterHelper.prepareToConvert(AudioConverterActivity.this);
            }
        }.start();
    }

    /**
     * The dialog lists the current selection with delete buttons. It has no positive button, and
     * every way of closing it runs initAudioConverterWithUri, so edits always reach the helper and
     * the layout.
     */
    private void initConvertFileListDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.converterted_files_list, null);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new PrivateListAdapter());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getCustomString(R.string.dialog_title_selected_files))
                .setView(dialogView)
                .setNegativeButton(getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        initAudioConverterWithUri();
                    }
                })
                // Back or a tap outside cancels the dialog without the button, and rebuilds the same way.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        initAudioConverterWithUri();
                    }
                })
                .create();

        dialog.setOnShowListener(new CustomDialogShowListener(dialog));
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_GET_OUTPUT_FOLDER && resultCode == RESULT_OK) {
            // The picked folder arrives in the "paths" extra. It is written to both the field and
            // the helper, although startConversion later copies the field text into the helper
            // again.
            String absolutePath = resultData.getStringExtra("paths");

            outputFolder.setText(absolutePath);
            audioConverterHelper.setOutputFolder(absolutePath);
        } else {
            // Results for any other request code, or a cancelled pick, go to the base class.
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * The selection that the dialog lists: the uris on Q API, the paths below it.
     */
    private ArrayList<?> selectedItems() {
        return paths != null ? paths : uris;
    }

    /**
     * Lists the entries of selectedItems. Deleting a row removes it from that same field, and the
     * helper only sees the change when initAudioConverterWithUri runs again as the dialog closes,
     * by its button, back or a tap outside.
     */
    private class PrivateListAdapter extends RecyclerView.Adapter<PrivateListAdapter.PrivateViewHolder> {
        @NonNull
        @Override
        public PrivateViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = getLayoutInflater().inflate(R.layout.converterd_file_item, viewGroup, false);
            return new PrivateViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PrivateViewHolder privateViewHolder, int i) {
            // The item is a String path below Q or a Uri on Q API, and bind picks the matching
            // split.
            privateViewHolder.bind(selectedItems().get(i));
        }

        @Override
        public int getItemCount() {
            return selectedItems().size();
        }

        class PrivateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView filename, ext;
            private View delete;

            PrivateViewHolder(@NonNull View itemView) {
                super(itemView);
                filename = itemView.findViewById(R.id.file_name);
                ext = itemView.findViewById(R.id.file_extension);
                delete = itemView.findViewById(R.id.btn_delete);
                delete.setOnClickListener(this);
            }

            /**
             * The delete button is hidden while one item remains, so the dialog cannot empty the
             * selection.
             */
            void bind(Object item) {
                Pair<String, String> filenameAndExt = item instanceof Uri ? getFilenameAndExtFromPath((Uri) item) : getFilenameAndExtFromPath((String) item);
                filename.setText(filenameAndExt.first);
                ext.setText(filenameAndExt.second);

                if (selectedItems().size() == 1) {
                    delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View view) {
                // Removes the row's entry from the shared selection field. When one entry remains,
                // row 0 is rebound so its delete button hides. For example, with two files,
                // deleting row 1 leaves one file, whose delete button disappears.
                int position = getAdapterPosition();
                selectedItems().remove(position);
                notifyItemRemoved(position);

                if (selectedItems().size() == 1) {
                    notifyItemChanged(0);
                }
            }
        }
    }

    /**
     * Takes the last segment after a slash and splits it at its last dot. For example,
     * /music/live.set.mp3 gives (live.set, mp3), README gives (README, empty) and .hidden gives
     * (empty, hidden).
     */
    private Pair<String, String> getFilenameAndExtFromPath(String path) {
        String[] parts = path.split("/");
        String filenameAndExt = parts[parts.length - 1];
        int extensionStartAt = filenameAndExt.lastIndexOf(".");

        if (extensionStartAt == -1) {
            return Pair.create(filenameAndExt, "");
        }

        String filename = filenameAndExt.substring(0, extensionStartAt);
        String ext = filenameAndExt.substring(extensionStartAt + 1);

        return Pair.create(filename, ext);
    }

    /**
     * Reads a name from DocumentFile for document uris, or from the DISPLAY_NAME column for
     * MediaStore uris. Any other uri yields empty strings. The name is then split at its last dot,
     * so Track 01.flac gives (Track 01, flac).
     */
    private Pair<String, String> getFilenameAndExtFromPath(Uri uri) {
        String filename = "";
        String extension = "";
        if (DocumentsContract.isDocumentUri(this, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(this, uri);
            filename = documentFile.getName();
        } else {
            if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    filename = cursor.getString(index);
                }
                // The cursor is closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // A null name, from DocumentFile or from the column, becomes an empty name with an empty
        // extension.
        if (filename != null) {
            int extensionStartAt = filename.lastIndexOf(".");
            if (extensionStartAt == -1) {
                extension = "";
            } else {
                extension = filename.substring(extensionStartAt + 1);
                filename = filename.substring(0, extensionStartAt);
            }
        } else {
            filename = "";
        }

        return Pair.create(filename, extension);
    }
}
