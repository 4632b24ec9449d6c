/*
 * Robolectric tests that drive BackupActivity, ImportBroadcastReceiver and the database Helper
 * from outside. Results are checked through views, toasts, started intents, files on disk,
 * preferences, and what PlanManager and NoteManager load. Each test seeds its own data with
 * saveData, or with raw SQL and preferences, then acts through clicks or intents. View lookups go
 * through rows and layout, which idle the main looper and lay the window out first so RecyclerView
 * children exist.
 */
package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.zaldevel.myday.backup.BackupActivity;
import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.data.local.db.Helper;
import com.zaldevel.myday.model.NoteInfo;
import com.zaldevel.myday.model.PlanInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Backup screen with its folder picker and FileProvider, the import receiver, and the database's upgrade and migration. */
@RunWith(RobolectricTestRunner.class)
public class BackupAndDataTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // BackupActivity works on external storage, so every test starts with both storage
        // permissions and a mounted state. The unmounted test overrides the state afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void backupIsCreatedListedAndRestoredWithPlansAndSettings() {
        saveData();
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // Fresh storage holds no backups, so the empty view shows before the first click.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_back).getVisibility());

        screen.findViewById(R.id.backup_button).performClick();
        View row = rows(screen).getChildAt(0);
        assertEquals(1, rows(screen).getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_back).getVisibility());
        // Only digits, dashes and underscores may sit between backup_ and the .myday extension.
        assertTrue(text(row, R.id.backup_item_name).matches("backup_[-0-9_]+\\.myday"));

        // The plan and the setting are changed after the backup so the restore has visible work:
        // both must return to their saved state.
        PlanManager.deletePlan(app, plans().get(0).id);
        settings().edit().putBoolean("vib", true).commit();
        row.findViewById(R.id.backup_item_restore).performClick();

        // A successful restore starts MainActivity and closes the backup screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("Dentist", plans().get(0).title);
        // MODE_MULTI_PROCESS makes the preferences file be checked on disk again, so the value
        // written by the restore is read, not the copy cached through settings(). The fallback is
        // true, so a missing key fails the check.
        assertFalse(app.getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS).getBoolean("vib", true));
    }

    @Test
    public void eachBackupGetsItsOwnRowAndIsSharedThroughProviderAndDeleted() throws Exception {
        saveData();
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        screen.findViewById(R.id.backup_button).performClick();
        // Two backups taken back to back must still yield two files with different names.
        screen.findViewById(R.id.backup_button).performClick();
        assertEquals(2, rows(screen).getChildCount());
        String name = text(rows(screen).getChildAt(0), R.id.backup_item_name);
        assertNotEquals(name, text(rows(screen).getChildAt(1), R.id.backup_item_name));

        rows(screen).getChildAt(0).findViewById(R.id.backup_item_share).performClick();
        // Before any activity accepts the share, sharing shows an error toast instead of starting
        // anything.
        assertEquals(app.getString(R.string.backup_share_error), ShadowToast.getTextOfLatestToast());
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("application/com.zaldevel.myday");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        // An activity accepting ACTION_SEND with the backup MIME type is registered, so the share
        // can resolve.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        rows(screen).getChildAt(0).findViewById(R.id.backup_item_share).performClick();
        Uri shared = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri under the app's own provider authority, not a file Uri.
        assertEquals("com.zaldevel.myday.provider", shared.getAuthority());
        File file = new File(app.getExternalFilesDir(null), name);
        // Querying that Uri with no projection must give the display name and byte size of the
        // same file in the app's external files folder.
        try (Cursor found = app.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(found.moveToFirst());
            assertEquals(name, found.getString(found.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), found.getLong(found.getColumnIndex(OpenableColumns.SIZE)));
        }

        rows(screen).getChildAt(0).findViewById(R.id.backup_item_delete).performClick();
        // Deleting removes the file on disk and its row, leaving the second backup listed.
        assertFalse(file.exists());
        assertEquals(1, rows(screen).getChildCount());
    }

    @Test
    public void openedBackupFileAsksThenRestores() throws Exception {
        saveData();
        BackupActivity maker = Robolectric.buildActivity(BackupActivity.class).setup().get();
        maker.findViewById(R.id.backup_button).performClick();
        PlanManager.deletePlan(app, plans().get(0).id);
        // maker wrote exactly one backup, so the folder's first entry is that backup. The plan was
        // deleted afterwards so the restore has something to bring back.
        File backup = app.getExternalFilesDir(null).listFiles()[0];

        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).setup().get();
        // An opened file is not restored at once. A confirm dialog shows, and the plans stay as
        // they are until its positive button is pressed.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(plans().isEmpty());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the confirm click left on the main looper, which the checks below
        // depend on.
        ShadowLooper.idleMainLooper();

        assertEquals("Dentist", plans().get(0).title);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backupWithEntryOutsideAppFolderIsRefused() throws Exception {
        // The archive holds a single entry whose name climbs out of its target folder with "..".
        File evil = new File(app.getExternalFilesDir(null), "evil.myday");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
            zip.putNextEntry(new ZipEntry("../escaped"));
            zip.write(1);
        }
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(evil))).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Restore must fail as a whole: an error toast, no file named escaped in the app's data
        // folder, and the screen stays open.
        assertEquals(app.getString(R.string.backup_restore_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getApplicationInfo().dataDir, "escaped").exists());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void otherFolderIsPickedAndListsItsBackups() throws Exception {
        // A folder outside the app holds one .myday file and one other file.
        File folder = new File(Environment.getExternalStorageDirectory(), "MyBackups");
        folder.mkdirs();
        new FileOutputStream(new File(folder, "old.myday")).close();
        new FileOutputStream(new File(folder, "notes.txt")).close();
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        Spinner spinner = screen.findViewById(R.id.spinner);
        // The spinner offers two choices; choosing the second launches a folder picker for a
        // result.
        assertEquals(2, spinner.getCount());

        spinner.setSelection(1);
        Intent pick = nextStartedFor(screen);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // Cancelling the picker puts the spinner back on its first choice, so the selection
        // matches the folder still shown.
        assertEquals(0, spinner.getSelectedItemPosition());

        spinner.setSelection(1);
        pick = nextStartedFor(screen);
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ListView folders = find(picker.getWindow().getDecorView(), ListView.class, null);
        // The picker lists folder names as plain items. The matching one is clicked, with its
        // position also passed as the item id.
        for (int i = 0; i < folders.getCount(); i++) {
            if ("MyBackups".equals(folders.getItemAtPosition(i))) folders.performItemClick(null, i, i);
        }
        // The OK button is matched by text ignoring case, since buttons may show their label in
        // capitals.
        find(picker.getWindow().getDecorView(), TextView.class, picker.getString(android.R.string.ok)).performClick();
        // The picker's own result code and intent are handed back to BackupActivity as
        // onActivityResult would receive them.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(1, rows(screen).getChildCount());
        // notes.txt gets no row; only the .myday file is listed.
        assertEquals("old.myday", text(rows(screen).getChildAt(0), R.id.backup_item_name));
    }

    @Test
    public void unmountedStorageClosesBackupScreenWithError() {
        // Set after setUp, so storage counts as unmounted when the screen is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertEquals(app.getString(R.string.backup_storage_error), ShadowToast.getTextOfLatestToast());
        // Without mounted storage the screen reports the error and closes itself at once.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void importBroadcastTurnsImportAlertOff() {
        settings().edit().putBoolean("showImportAlert", true).commit();
        // An explicit broadcast to ImportBroadcastReceiver. Idling the looper delivers it before
        // the preference is read.
        app.sendBroadcast(new Intent(app, ImportBroadcastReceiver.class));
        ShadowLooper.idleMainLooper();
        assertFalse(settings().getBoolean("showImportAlert", true));
    }

    @Test
    public void databasesOfVersionsOneToFiveUpgradeKeepingTheirRows() {
        // Each pass builds the schema of one older version, adds one plan and one note, and lets
        // Helper upgrade it. Plans gain complete from version 2, color from 4 and type from 5;
        // notes gain color from 3.
        for (int version = 1; version <= 5; version++) {
            File file = app.getDatabasePath("main.db");
            file.getParentFile().mkdirs();
            // Deleting first makes each pass start from an empty database, not the one upgraded in
            // the previous pass.
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE plans (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, "
                    + "date TEXT NOT NULL, signal_time_1 TEXT, signal_time_2 TEXT, signal_time_3 TEXT, "
                    + "signal_time_4 TEXT, signal_time_5 TEXT, repeat INTEGER NOT NULL, repeat_type INTEGER, "
                    + "repeat_interval INTEGER, repeat_days_of_week TEXT, repeat_until INTEGER, "
                    + "repeat_until_date TEXT, repeat_until_amount INTEGER, time TEXT, note TEXT"
                    + (version >= 2 ? ", complete INTEGER DEFAULT 0" : "")
                    + (version >= 4 ? ", color INTEGER DEFAULT 0" : "")
                    + (version >= 5 ? ", type INTEGER DEFAULT 0" : "") + ")");
            old.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, position INTEGER, title TEXT"
                    + (version >= 3 ? ", color INTEGER DEFAULT 0" : "") + ")");
            old.execSQL("INSERT INTO plans (title, date, signal_time_1, repeat, note) VALUES ('Old plan', '2030-01-02', '09:00', 0, 'bring cake')");
            old.execSQL("INSERT INTO notes (position, title) VALUES (0, 'Old note')");
            // The stored version decides where Helper's upgrade starts. Closing this connection
            // lets Helper open the file itself.
            old.setVersion(version);
            old.close();

            List<PlanInfo> plans = plans();
            assertEquals(1, plans.size());
            // Rows survive with their values. Columns the old schema lacked read as 0 for complete
            // and color and null for external_id; for version 1, complete is added by the upgrade
            // and still reads 0.
            assertEquals("Old plan|2030-01-02|09:00|bring cake|0|0|null", plans.get(0).title + "|" + plans.get(0).date + "|"
                    + plans.get(0).time1 + "|" + plans.get(0).note + "|" + plans.get(0).complete + "|" + plans.get(0).color
                    + "|" + plans.get(0).external_id);
            assertEquals("Old note", NoteManager.loadNotes(app, new ShowRules()).get(0).title);
            SQLiteDatabase upgraded = new Helper(app).getReadableDatabase();
            // Once plans() has opened the file through Helper, it is at version 6, whatever
            // version it started from.
            assertEquals(6, upgraded.getVersion());
            upgraded.close();
        }
    }

    @Test
    public void plansAndNotesOfOldPreferencesMoveIntoNewDatabase() {
        SharedPreferences.Editor old = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Old plan 0 is stored as string preferences with a 0_ prefix. It has a dd.MM.yyyy date,
        // times as text or "false" for none, and repeat "true" with its type and interval.
        String[][] keys = {{"time", "24.12.2015"}, {"name", "Gifts"}, {"time1", "18:30"}, {"time2", "false"},
                {"time3", "false"}, {"time4", "false"}, {"time5", "false"}, {"repeat", "true"}, {"type", "3"},
                {"interval", "1"}, {"days", ""}, {"until", "0"}, {"date", ""}, {"count", "0"}, {"note", ""}}; // 15 keys a plan, as Helper counts them
        for (String[] key : keys) old.putString("0_" + key[0], key[1]);
        old.commit();
        // Old notes sit in the Notes preferences under index_name keys.
        app.getSharedPreferences("Notes", Context.MODE_PRIVATE).edit()
                .putString("0_name", "Milk").putString("1_name", "Bread").commit();

        PlanInfo plan = plans().get(0);
        // Migration rewrites the date from dd.MM.yyyy to yyyy-MM-dd, turns repeat "true" into 1,
        // and keeps type 3 as repeat_type.
        assertEquals("Gifts|2015-12-24|18:30|1|3", plan.title + "|" + plan.date + "|" + plan.time1 + "|" + plan.repeat + "|" + plan.repeat_type);
        // A time stored as "false" becomes null rather than text.
        assertNull(plan.time2);
        List<NoteInfo> notes = NoteManager.loadNotes(app, new ShowRules());
        assertEquals("Milk", notes.get(0).title);
        // Notes keep the order of their old indexes, 0 before 1.
        assertEquals("Bread", notes.get(1).title);
    }

    private Intent nextStartedFor(Activity screen) {
        // Idling and layout let the spinner deliver its new selection before the started intent is
        // read.
        ShadowLooper.idleMainLooper();
        layout(screen);
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static RecyclerView rows(Activity screen) {
        // RecyclerView creates child rows only during layout, so getChildAt sees nothing until the
        // window is measured and laid out.
        layout(screen);
        return screen.findViewById(R.id.backup_recycler_view);
    }

    private static void layout(Activity screen) {
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        // A fixed 1080 by 1920 pixel window gives every test the same rows on screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first view of the type whose text, when given, equals text
     * ignoring case. A non-null text requires the type to be a TextView.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private SharedPreferences settings() {
        // The same Settings preferences file that the backup and restore checks read.
        return app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    private List<PlanInfo> plans() {
        // Default ShowRules and SortRules; the tests look only at the first plan or at the count.
        return PlanManager.loadPlans(app, new ShowRules(), new SortRules());
    }

    /** A plan and a changed setting, the two files a backup holds. */
    private void saveData() {
        PlanInfo plan = new PlanInfo();
        plan.title = "Dentist";
        plan.date = "2030-05-06";
        plan.time1 = "09:00";
        PlanManager.insertPlan(app, plan);
        // vib is saved as false so the restore can be told apart once the test flips it to true.
        settings().edit().putBoolean("vib", false).commit();
    }
}
