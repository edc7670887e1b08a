package com.mp3.music.player.invenio.fileexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mp3.music.player.invenio.CustomStringActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.audioconverter.ConverterItemWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder picker: starts at EXTRA_LOCATION, lists the sub-folders ("..", first, goes up) and
 * returns the chosen folder in the "paths" extra.
 */
public class FileManagerActivity extends CustomStringActivity {
    public static final String EXTRA_LOCATION = "location";
    public static final String PURPOSE = "purpose";
    public static final int PURPOSE_CHANGE_CONVERSION_OUTPUT_FOLDER = 1;
    private static final String PARENT = "..";

    private File folder;
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView currentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);
        currentPath = findViewById(R.id.current_path);
        ListView list = findViewById(R.id.folder_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                open(PARENT.equals(name) ? folder.getParentFile() : new File(folder, name));
            }
        });
        Button select = findViewById(R.id.btn_select);
        select.setText(getCustomString(R.string.select_folder));
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                new ConverterItemWrapper().initResultIntent(result, folder.getPath());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        String location = getIntent().getStringExtra(EXTRA_LOCATION);
        open(new File(location != null ? location : "/"));
    }

    private void open(File newFolder) {
        folder = newFolder;
        currentPath.setText(folder.getPath());
        names.clear();
        if (folder.getParentFile() != null) {
            names.add(PARENT);
        }
        File[] children = folder.listFiles();
        List<String> folders = new ArrayList<>();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child.getName());
                }
            }
        }
        Collections.sort(folders);
        names.addAll(folders);
        adapter.notifyDataSetChanged();
    }
}
