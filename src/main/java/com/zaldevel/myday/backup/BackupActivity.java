/*
 * Lists the .myday backup archives in a chosen folder and lets the user create, delete, share and
 * restore them. A spinner picks the folder: titles labels each entry of paths and ends with
 * "other", which opens a folder picker whose result becomes the last entry of paths. files holds
 * the current folder's archives, newest first, and pos holds the row last acted on. deleteBackup
 * and restoreBackup read both, and after every change updateFileList must run and its result go to
 * the adapter. A restore unpacks an archive over the app's databases and preferences, rebuilds
 * calendar entries and restarts MainActivity.
 */
package com.zaldevel.myday.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.zaldevel.myday.MainActivity;
import com.zaldevel.myday.R;
import com.zaldevel.myday.SpacesItemDecoration;
import com.zaldevel.myday.adapter.BackupAdapter;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.data.local.LocalPlanManager;
import com.zaldevel.myday.data.remote.RemotePlanManager;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.notification.NotificationUtils;
import com.zaldevel.myday.view.EmptyRecyclerView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BackupActivity extends  AppCompatActivity {

    /**
     * Its restore, delete and share row callbacks are overridden in onCreate. setFiles must follow
     * each updateFileList so that the rows match files.
     */
    BackupAdapter adapter1;

    /**
     * Null when the folder cannot be listed. When the folder cannot be created, it keeps its
     * previous value.
     */
    File[] files;

    /**
     * Index-aligned with titles, so the spinner position selects paths.get(position). It holds one
     * entry fewer than titles until a folder is picked through "other".
     */
    ArrayList<String> paths=new ArrayList<>();

    ArrayList<String> titles=new ArrayList<>();

    /**
     * Set just before deleteBackup or restoreBackup(null), both of which read files[pos].
     */
    int pos;

    /**
     * These codes are matched in onRequestPermissionsResult to rerun the matching action once
     * write access is granted.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_DELETE = 1;

    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_RESTORE = 2;

    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BACK_UP = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        boolean darkLaunch =
                this.getSharedPreferences("Settings",
                        MODE_PRIVATE)
                        .getBoolean("theme_boolean", false);
        com.zaldevel.myday.Utils.setUpStatusBarColor(darkLaunch, this.getWindow());

        Toolbar toolbar1=(Toolbar) findViewById(R.id.toolbar6);
        setSupportActionBar(toolbar1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.backup_menu_item);
        // Null means there are no external files directories or external storage is not mounted,
        // so the screen cannot work and closes at once.
        paths= Utils.getPathsList(getApplicationContext());
        if (paths==null){
            Toast.makeText(getApplicationContext(),R.string.backup_storage_error,Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Labels follow the order from getPathsList, where the first folder is primary storage. A
        // single path is labelled SD card when primary storage is removable, and internal
        // otherwise. With more paths, the first is internal and the rest SD, so three paths give
        // internal, SD, SD, then other.
        if (Environment.isExternalStorageRemovable() && paths.size()==1) {
            titles.add(getResources().getString(R.string.paths_array_sd));
        }
        else if (Environment.isExternalStorageEmulated() && paths.size()==1){
            titles.add(getResources().getString(R.string.paths_array_internal));
        }
        else{
            titles.add(getResources().getString(R.string.paths_array_internal));
            for (int i = 0; i < paths.size() - 1; i++) {
                titles.add(getResources().getString(R.string.paths_array_sd));
            }
        }
        titles.add(getResources().getString(R.string.paths_array_other));

        ArrayAdapter dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);

        spinner.setAdapter(dataAdapter);

        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The last entry is "other". It opens a single-choice directory picker at the
                // external storage root, and the chosen folder arrives in onActivityResult under
                // request code 100.
                if (position == titles.size() - 1)
                {
                    Intent i = new Intent(getApplicationContext(), FilePickerActivity.class);
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                    i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
                    i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory());
                    startActivityForResult(i, 100);
                }
                else{
                    // This also runs when the spinner reports its first selection after layout, by
                    // which time adapter1 has been built.
                    updateFileList();
                    adapter1.setFiles(files);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Called here directly so that files exists before it is handed to the adapter below.
        updateFileList();

        EmptyRecyclerView recyclerView=(EmptyRecyclerView)findViewById(R.id.backup_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter1=new BackupAdapter(files) {
            @Override
            protected void onBackupRestore(int position) {
                pos=position;
                restoreBackup(null);
            }

            @Override
            protected void onBackupDelete(int position) {
                pos=position;
                deleteBackup();
            }

            @Override
            protected void onBackupShare(int position) {
                // The file is exposed through the app's FileProvider, whose authority is the
                // package name plus ".provider", with the app's own MIME type. Request code 1 is
                // not handled in onActivityResult, so the result is ignored.
                Intent share = new Intent(Intent.ACTION_SEND)
                        .setType("application/com.zaldevel.myday")
                        .putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(getApplicationContext()
                                , getApplicationContext().getPackageName()
                                        + ".provider"
                                , files[position]
                        ));
                // With no app able to receive the share, starting it would throw
                // ActivityNotFoundException, so a toast is shown instead.
                if (share.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(share, 1);
                }
                else{
                    Toast.makeText(getApplicationContext(), R.string.backup_share_error,Toast.LENGTH_LONG).show();
                }
            }
        };

        adapter1.setHasStableIds(true);

        // New rows animate in over 500 ms.
        recyclerView.getItemAnimator().setAddDuration(500);

        recyclerView.setAdapter(adapter1);
        recyclerView.setLayoutManager(mLayoutManager);
        SpacesItemDecoration decoration = new SpacesItemDecoration(com.zaldevel.myday.Utils.dpToPixels(5, getApplicationContext()));
        recyclerView.addItemDecoration(decoration);
        // empty_back is shown in place of the list when the folder holds no backups.
        recyclerView.setEmptyView(findViewById(R.id.empty_back));

        Button backupButton=(Button)findViewById(R.id.backup_button);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBackup();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An ACTION_VIEW intent means the activity was opened on a backup archive. Its data URI is
        // restored only after the user confirms.
        Intent intent = getIntent();
        if (intent!=null){
            if (intent.getAction()!=null){
                if (intent.getAction().equals(Intent.ACTION_VIEW)){
                    // Asked once: a later start, such as after the folder picker, asks no more.
                    intent.setAction(null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.confirm5));
                    builder.setMessage(getString(R.string.confirm6));
                    builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            // Passing the intent makes restoreBackup read the archive from its URI
                            // through the content resolver instead of from files[pos].
                            restoreBackup(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

    }

    /**
     * The list is reloaded either way; a failed delete only adds a toast.
     */
    private void deleteBackup() {
        if (!files[pos].delete()) {
            Toast.makeText(getApplicationContext(), R.string.backup_delete_error,Toast.LENGTH_LONG).show();
            updateFileList();
            adapter1.setFiles(files);
        } else {
            updateFileList();
            adapter1.setFiles(files);
        }
    }

    /**
     * With a null intent the archive is files[pos]; otherwise it is the intent's data URI. Any
     * exception shows a toast and reloads the list instead of restarting.
     */
    private void restoreBackup(Intent intent) {
        try
        {
            NotificationUtils.cancelNotify(this.getApplicationContext());
            // Read before unpacking, so it reflects the settings in force before the restore.
            boolean cal_sync=this.getSharedPreferences("Settings",MODE_PRIVATE)
                    .getBoolean("cal_sync_boolean",false);
            // The order must match createBackup: the archive's first file, main.db, goes to
            // databases/ and the second, Settings.xml, goes to shared_prefs/. Both paths end in
            // "/" because unzip appends the entry name directly, giving for example
            // dataDir/databases/main.db.
            String[] paths = new String[2];
            paths[0] = this.getApplicationInfo().dataDir + "/databases/";
            paths[1] = this.getApplicationInfo().dataDir + "/shared_prefs/";
            if (intent == null) {
                Utils.unzip(files[pos].getPath(), paths);
            } else {
                Utils.unzip(intent.getData(), paths,getApplicationContext());
            }
            // The app's calendar events go only once the backup is unpacked, so a failed restore
            // leaves them in place.
            if (cal_sync && "paid".equals("paid")) {
                RemotePlanManager.deleteAllPlansCreatedByApp(getApplicationContext());
            }
            // Read again after unpacking, with MODE_MULTI_PROCESS, which reloads the file when it
            // has changed on disk. The value therefore comes from the restored Settings.xml rather
            // than the cached copy.
            cal_sync=this.getSharedPreferences("Settings",Context.MODE_MULTI_PROCESS)
                    .getBoolean("cal_sync_boolean",false);
            if (cal_sync && "paid".equals("paid")) {
                // Every local plan, loaded with default ShowRules and SortRules, is copied to the
                // calendar.
                List<PlanInfo> planInfoList= LocalPlanManager.loadPlans(getApplicationContext(),new ShowRules(),new SortRules());
                for (PlanInfo planInfo :planInfoList){
                    RemotePlanManager.insertPlan(getApplicationContext(),planInfo);
                }
            }
            com.zaldevel.myday.Utils.updateWidgetsPasProtectForcibly(this.getApplicationContext());

            // The clear-task flags drop this activity and every other one in the task, so
            // MainActivity starts fresh on the restored database.
            Intent startActivity = new Intent(getApplicationContext(), MainActivity.class);
            startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startActivity);
            finish();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.backup_restore_error,Toast.LENGTH_LONG).show();
            e.printStackTrace();
            updateFileList();
            adapter1.setFiles(files);
        }
    }

    /**
     * The archive holds only the main database and the Settings preferences file, in that order,
     * and restoreBackup relies on that order. It is written under a new name in the folder chosen
     * in the spinner.
     */
    private void createBackup() {
            String[] paths=new String[2];
            paths[0]=this.getDatabasePath("main.db").getPath();
            paths[1]=this.getApplicationInfo().dataDir + "/shared_prefs/Settings.xml";

            try
            {
                Spinner spinner = (Spinner) findViewById(R.id.spinner);
                // BackupActivity.this.paths names the field, because the local paths array hides
                // it.
                String namezip=Utils.generateBackupName(BackupActivity.this.paths.get(spinner.getSelectedItemPosition()));
                Utils.zip(paths,namezip);
                updateFileList();
                adapter1.setFiles(files);
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.backup_create_error,Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Example: with paths [a, b] and titles [internal, SD, other], the first pick finds the
        // sizes differ, so c is appended as paths[2]. A later pick finds equal sizes and replaces
        // paths[2]. The spinner still sits on "other", so updateFileList now lists the picked
        // folder.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Uri uri = intent.getData();
            File file=com.nononsenseapps.filepicker.Utils.getFileForUri(uri);
            Uri actualuri=Uri.fromFile(file);
            String path =actualuri.getPath();
            if (paths.size()!=titles.size()){
                paths.add(path);
            }
            else
            {
                paths.set(paths.size() - 1, path);
            }
            updateFileList();
            adapter1.setFiles(files);
        }
        else if (requestCode == 100){
            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            spinner.setSelection(0);
        }

    }

    private void updateFileList(){
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // dirChecker creates the folder when it is missing. If that fails, a toast is shown and
        // files keeps its previous value.
        String path=paths.get(spinner.getSelectedItemPosition());
        if (!Utils.dirChecker(path)){
            Toast.makeText(getApplicationContext(),R.string.backup_update_error,Toast.LENGTH_LONG).show();
        }
        else{
            File tempFile = new File(path);
            files = tempFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".myday");
                }
            });
            // A folder that cannot be listed gives null.
            if (files == null)
                Toast.makeText(getApplicationContext(),R.string.backup_update_error,Toast.LENGTH_LONG).show();
            else Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    // The arguments are swapped to give newest-first order: a file modified at 200
                    // sorts before one modified at 100.
                    return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // An empty grantResults, which comes back when the request is interrupted, counts as
        // denied.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_DELETE:
                    deleteBackup();
                    break;
                case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_RESTORE:
                    restoreBackup(null);
                    break;
                case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BACK_UP:
                    createBackup();
                    break;
            }
        } else {
            // Permission was denied.
            Toast.makeText(getApplicationContext(), R.string.nnf_permission_external_write_denied, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // The toolbar's up arrow simply closes this screen.
        if (id==android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
