package com.mp3.music.player.invenio.audioconverter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp3.music.player.invenio.CustomStringActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The run list: each queued item with its name, status and progress, kept live by ConverterHelper.
 * A waiting item can be removed; Stop ends the run and closes the screen.
 */
public class ConvertListActivity extends CustomStringActivity {
    private ConverterHelper helper;
    private List<ConvertedItem> items;
    private final Map<Long, Integer> percents = new HashMap<>();
    private final Map<Long, String> names = new HashMap<>();
    private ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ConverterHelper.hasInstance()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_convert_list);
        setTitle(getCustomString(R.string.audio_converter));
        helper = ConverterHelper.getInstance();
        items = helper.getWorkedList();
        adapter = new ItemAdapter();
        ((ListView) findViewById(R.id.convert_list)).setAdapter(adapter);
        findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (helper != null) {
                    helper.stopConversion();
                }
                finish();
            }
        });
        helper.setActivityCallback(this);
    }

    /**
     * progress is a percentage, or STATUS_NEED_CONVERT when only the status changed.
     */
    public void updateConvertProgress(ConvertedItem item, int progress) {
        if (progress >= 0) {
            percents.put(item.ID, progress);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void releaseObjects() {
        helper = null;
        items = null;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private String getStatusText(ConvertedItem item, int percent) {
        switch (item.status) {
            case ConverterHelper.STATUS_STARTED:
                return getCustomString(R.string.status_started);
            case ConverterHelper.STATUS_RUNNING:
                return getCustomString(R.string.status_running, percent);
            case ConverterHelper.STATUS_COMPLETED:
                return getCustomString(R.string.status_done);
            case ConverterHelper.STATUS_ERROR:
                return getCustomString(R.string.error);
            default:
                return getCustomString(R.string.status_waiting);
        }
    }

    /**
     * Read once per item, not on every progress update.
     */
    private String getItemName(ConvertedItem item) {
        String name = names.get(item.ID);
        if (name == null) {
            name = item.path != null ? DataLoader.getFileNameFromPath(item.path, "/")
                    : FFmpegAudioConverter.getDisplayName(getContentResolver(), item.uri);
            names.put(item.ID, name);
        }
        return name;
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public ConvertedItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).ID;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.convert_list_item, parent, false);
            }
            final ConvertedItem item = getItem(position);
            Integer percent = percents.get(item.ID);
            int shown = item.status == ConverterHelper.STATUS_COMPLETED ? 100 : percent == null ? 0 : percent;
            ((TextView) view.findViewById(R.id.file_name)).setText(getItemName(item));
            ((TextView) view.findViewById(R.id.status)).setText(getStatusText(item, shown));
            ((ProgressBar) view.findViewById(R.id.progress_bar)).setProgress(shown);
            View remove = view.findViewById(R.id.btn_delete);
            remove.setVisibility(item.status == ConverterHelper.STATUS_NEED_CONVERT ? View.VISIBLE : View.GONE);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (helper != null) {
                        helper.removeConvertItem(item.ID);
                    }
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
