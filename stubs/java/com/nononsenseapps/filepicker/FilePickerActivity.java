/*
 * Stand-in for NoNonsense-FilePicker's FilePickerActivity (com.nononsenseapps.filepicker), which
 * no registry serves. A folder picker (MODE_DIR, one folder): it lists the folders under the start
 * path (EXTRA_START_PATH, a String or File), goes into one on a tap or up through "..", makes a
 * new one when EXTRA_ALLOW_CREATE_DIR is set, and returns the shown folder as a file Uri in the
 * result's data on OK. It asks for WRITE_EXTERNAL_STORAGE first and cancels when that is denied.
 */
package com.nononsenseapps.filepicker;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldevel.myday.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerActivity extends AppCompatActivity {

    public static final String EXTRA_START_PATH = "com.nononsenseapps.filepicker.START_PATH";
    /**
     * EXTRA_MODE is never read in this stub, so the picker always chooses one folder whatever mode
     * is passed, unlike the library's FilePickerActivity, whose mode extra also selects file
     * picking.
     */
    public static final String EXTRA_MODE = "com.nononsenseapps.filepicker.MODE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "com.nononsenseapps.filepicker.ALLOW_CREATE_DIR";
    /**
     * EXTRA_ALLOW_MULTIPLE is never read in this stub, so OK always returns a single folder as the
     * result's data Uri, unlike the library, which can return several picks when this extra is
     * set.
     */
    public static final String EXTRA_ALLOW_MULTIPLE = "com.nononsenseapps.filepicker.ALLOW_MULTIPLE";
    /** Pick a folder; the only mode this stand-in has. */
    public static final int MODE_DIR = 1;

    private static final String STATE_PATH = "path";
    private static final String PARENT = "..";
    private static final int PERMISSION_REQUEST = 1;

    private File current;
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Object start = savedInstanceState != null ? savedInstanceState.getString(STATE_PATH)
                : getIntent().getExtras() != null ? getIntent().getExtras().get(EXTRA_START_PATH) : null;
        current = new File(start != null ? start.toString() : Environment.getExternalStorageDirectory().getPath());
        while (!current.isDirectory() && current.getParentFile() != null) {
            current = current.getParentFile();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);

        pathView = new TextView(this);
        pathView.setPadding(padding, padding, padding, padding);
        root.addView(pathView);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                show(PARENT.equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false)) {
            Button newFolder = new Button(this);
            newFolder.setText(R.string.stub_picker_new_folder);
            newFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askNewFolder();
                }
            });
            buttons.addView(newFolder, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(current)));
                finish();
            }
        });
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
        show(current);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            show(current);
        } else {
            Toast.makeText(getApplicationContext(), R.string.nnf_permission_external_write_denied, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PATH, current.getPath());
    }

    /** Shows dir: its path, ".." when it has a parent, then its folders by name. */
    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getPath());
        names.clear();
        List<String> folders = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child.getName());
                }
            }
        }
        Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
        if (dir.getParentFile() != null) {
            names.add(PARENT);
        }
        names.addAll(folders);
        adapter.notifyDataSetChanged();
    }

    private void askNewFolder() {
        final EditText nameInput = new EditText(this);
        nameInput.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.stub_picker_new_folder)
                .setView(nameInput)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameInput.getText().toString().trim();
                        File folder = new File(current, name);
                        if (name.isEmpty() || name.contains(File.separator) || !folder.mkdir()) {
                            Toast.makeText(getApplicationContext(), R.string.stub_picker_new_folder_failed, Toast.LENGTH_LONG).show();
                        } else {
                            show(folder);
                        }
                    }
                })
                .show();
    }
}
