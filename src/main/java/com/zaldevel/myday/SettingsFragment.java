/*
 * Builds the app's settings screen from a preference resource stored in the "Settings"
 * shared-preferences file, and wires each entry to its behaviour. The main flows are password
 * protection, calendar sync, theme switching and fingerprint unlock. Password and
 * calendar-permission steps run through other activities via startActivityForResult, and
 * onActivityResult applies the checkbox state once they return. Turning calendar sync on or off
 * copies plans between the local store and the device calendar on a background thread, then
 * refreshes notifications, the plan list and widgets through updatePlanList. Fingerprint
 * availability is reported back through the inner callback, which adjusts the fingerprint entry.
 */
package com.zaldevel.myday;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;
import com.zaldevel.myday.backup.BackupActivity;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.data.local.LocalPlanManager;
import com.zaldevel.myday.data.remote.RemoteCalendarChangeJob;
import com.zaldevel.myday.data.remote.RemotePlanManager;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.notification.NotificationUtils;
import com.zaldevel.myday.protection.PasswordActivity;
import com.zaldevel.myday.view.AnimatedFragment;
import com.takisoft.fix.support.v7.preference.PreferenceCategory;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Preference screen that also receives fade-in and fade-out calls through AnimatedFragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements AnimatedFragment {

    /**
     * Host activity saved in onAttach; the delayed widget refreshes pass it to
     * Utils.updateWidgetsPasProtectForcibly.
     */
    private Activity activity;
    /**
     * Used as the action of the permission intent, and read back from the result intent in
     * onActivityResult to decide whether to run turnSyncOn.
     */
    private static String TURN_SYNC_ON = "TURN_SYNC_ON";
    /**
     * Permission-intent action for the turn-off path; any successful permission result whose
     * action is not TURN_SYNC_ON runs turnSyncOff.
     */
    private static String TURN_SYNC_OFF = "TURN_SYNC_OFF";
    /**
     * Helper created in onCreatePreferencesFix; each checkFingerPrintAvailability call reports its
     * result to MyFingerPrintAuthCallback, which updates the fingerprint preference.
     */
    FingerPrintAuthHelper mFingerPrintAuthHelper;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferencesFix(Bundle bundle, String s) {

        PreferenceManager manager = getPreferenceManager();
        // The file name must be set before addPreferencesFromResource, so the inflated preferences
        // read and write "Settings" rather than the default shared-preferences file that the rest
        // of the code reads.
        manager.setSharedPreferencesName("Settings");
        addPreferencesFromResource(R.xml.settings_fragment);

        final Preference volumePref = findPreference("volume");
        final Preference turn_on_screen = findPreference("turn_on_screen");
        final Preference led = findPreference("led");
        final Preference password_string = findPreference("password_string");
        final Preference password_boolean = findPreference("password_boolean");
        final Preference password_fingerprint = findPreference("password_fingerprint");
        final Preference password_boolean_widget = findPreference("password_boolean_widget");
        final Preference theme_boolean = findPreference("theme_boolean");
        final CheckBoxPreference cal_sync_boolean = (CheckBoxPreference) findPreference("cal_sync_boolean");
        final MultiSelectListPreference calendar_input_id = (MultiSelectListPreference) findPreference("calendar_input_id");
        final ListPreference calendar_output_id = (ListPreference) findPreference("calendar_output_id");
        final PreferenceCategory other = (PreferenceCategory) findPreference("other");
        final Preference about = findPreference("about");
        final Preference backup = findPreference("backup");
        final Preference about_pro = findPreference("about_pro");

        // The callback object is created once here and receives every later result of
        // checkFingerPrintAvailability, from this method, onActivityResult and onResume.
        mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(getContext(), new  MyFingerPrintAuthCallback(),"paid");

        volumePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // ADJUST_SAME with FLAG_SHOW_UI leaves the ringer level unchanged and only brings
                // up the system volume panel, so the user sets the level there.
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_RING,
                        AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

                return false;}});

        // Restores the enabled state of the password-dependent entries from the stored flag. The
        // fingerprint entry stays enabled only when a password is set, and its final state then
        // depends on the fingerprint check.
        if(manager.getSharedPreferences().getBoolean("password_boolean",false)){
            password_string.setEnabled(true);
            password_boolean_widget.setEnabled(true);

            mFingerPrintAuthHelper.checkFingerPrintAvailability(getContext());

        }else{
            password_fingerprint.setEnabled(false);
        }

        // When the screen-on option is stored as on, the LED entry starts disabled, matching the
        // turn_on_screen change listener below.
        if(manager.getSharedPreferences().getBoolean("turn_on_screen",false)){
            led.setEnabled(false);
        }

        if(manager.getSharedPreferences().getBoolean("cal_sync_boolean",false)
                            && "paid".equals("paid")){

            // Filling the calendar lists needs calendar read access and account access. If either
            // permission was revoked since sync was turned on, the permission screen is opened
            // with isSyncStateChanged false, so a granted result re-enables sync without showing
            // the target-calendar dialog.
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
               ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED){
                calendar_input_id.setEnabled(true);
                calendar_output_id.setEnabled(true);

                loadCalendarData();
            }else{
                startPermissionActivity(TURN_SYNC_ON, false);
            }
        }

        theme_boolean.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value of a checkbox preference arrives as a Boolean, so the cast is
                // valid here.
                if((boolean) newValue) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }else{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                // The 100 ms delay lets this listener return true and the new value be saved
                // before MainActivity is restarted and the current activity finished, so the
                // restarted activity picks up the new night mode.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getContext(),MainActivity.class));
                        getActivity().finish();

                    }
                },100);
                return true;}
        });
        turn_on_screen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Disables the LED entry whenever the screen-on option is turned on and enables it
                // again when it is turned off.
                if((newValue).toString().equals("true")) {
                    led.setEnabled(false);
                }else{
                    led.setEnabled(true);
                }
                return true;}
        });

        password_string.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the password screen in new-password mode to change an existing password.
                // The result is not awaited, so no preference state changes here.
                Intent intent = new Intent(SettingsFragment.this.getActivity().getApplicationContext(),
                        PasswordActivity.class);
                intent.putExtra("mode", PasswordActivity.NEW_PASSWORD_MODE);
                intent.putExtra("isProtected",true);
                intent.putExtra("parent","main_settings");

                SettingsFragment.this.startActivity(intent);
                return false;}});

        password_boolean.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Both dependent entries are enabled before the result is known. If the password
                // screen is cancelled, onActivityResult with parent "main_settings" disables them
                // again.
                password_string.setEnabled(true);
                password_boolean_widget.setEnabled(true);
                // Turning protection on asks for a new password; turning it off first asks to
                // confirm the current one.
                if((newValue).toString().equals("true")) {
                    Intent intent = new Intent(SettingsFragment.this.getActivity().getApplicationContext(),
                            PasswordActivity.class);
                    intent.putExtra("mode", PasswordActivity.NEW_PASSWORD_MODE);
                    intent.putExtra("parent","main_settings");

                    startActivityForResult(intent,1);
                }else{
                    Intent intent = new Intent(SettingsFragment.this.getActivity().getApplicationContext(),
                            PasswordActivity.class);
                    intent.putExtra("mode", PasswordActivity.CONFIRM_MODE);
                    intent.putExtra("isProtected",true);
                    intent.putExtra("parent","main_settings");
                    startActivityForResult(intent,1);
                }
                // Returning false keeps the checkbox unchanged here. onActivityResult with request
                // code 1 checks or unchecks it once PasswordActivity returns.
                return false;}});

        password_boolean_widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Removing widget protection needs password confirmation. Request code 1 is shared
                // with the main password flow, and the "widget_settings" parent lets
                // onActivityResult undo only the widget checkbox on cancel.
                if((newValue).toString().equals("false")) {
                    Intent intent = new Intent(SettingsFragment.this.getActivity().getApplicationContext(),
                            PasswordActivity.class);
                    intent.putExtra("mode", PasswordActivity.CONFIRM_MODE);
                    intent.putExtra("isProtected",true);
                    intent.putExtra("parent","widget_settings");
                    startActivityForResult(intent,1);
                }else{

                    // Enabling widget protection needs no confirmation. Returning true saves the
                    // value, and the 400 ms delay lets that happen before the widgets re-read it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.updateWidgetsPasProtectForcibly(activity);
                        }
                    },400);
                    return true;
                }

                return false;
            }});


        cal_sync_boolean.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if("paid".equals("paid")) {
                    if ((newValue).toString().equals("true")) {
                        // Turning sync on checks WRITE_CALENDAR, because local plans are written
                        // into the chosen calendar. Turning it off checks READ_CALENDAR, because
                        // the app's events are read back into the local store.
                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

                            turnSyncOn(true);

                        }else{
                            startPermissionActivity(TURN_SYNC_ON, true);
                        }
                    } else { // turn off sync
                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

                            turnSyncOff();

                        }else{
                            startPermissionActivity(TURN_SYNC_OFF,true);
                        }
                    }
                }else{ // free version
                    Intent intent = new Intent(SettingsFragment.this.getActivity(), AboutProActivity.class);
                    intent.putExtra("slide",1);
                    startActivity(intent);
                }
                // The change is always refused here. turnSyncOn and turnSyncOff set the checkbox
                // themselves once permissions and calendars are confirmed.
                return false;}});

        calendar_input_id.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // An empty selection is refused with a toast and the previous calendars stay
                // stored. Any non-empty set refreshes the plan list and is saved.
                if(((Set<String>) newValue).size() > 0){
                    updatePlanList();
                    return true;
                }else{
                    Toast.makeText(getContext(),R.string.cal_input_error_wrong_size, Toast.LENGTH_LONG).show();
                }
                return false;}});

        calendar_output_id.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Changing the output calendar always saves the new value and refreshes plans,
                // notifications and widgets.
                updatePlanList();
                return true;}});

        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(),AboutActivity.class);
                startActivity(intent);
                return true;
            }
        });

        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if("paid".equals("free")){
                    Intent intent = new Intent(getContext(),AboutProActivity.class);
                    intent.putExtra("slide",2);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(getContext(), BackupActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        // Removes the upgrade entry from the "other" category. In the else branch, the entry
        // instead opens AboutProActivity.
        if("paid".equals("paid")) // remove about pro preference
            other.removePreference(about_pro);
        else
            about_pro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getContext(), AboutProActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

    }

    /**
     * Enables sync when the device has at least one calendar; otherwise it sends the user to add
     * an account. The flag is true when the user has just toggled the checkbox, which adds the
     * target-calendar choice and the one-time copy of local plans.
     */
    private void turnSyncOn(boolean IsSyncPreferenceStateChanged){
        // loadCalendarData both fills the calendar lists and reports whether any calendar exists,
        // so the lists are ready before the dialog below reads them.
        if(loadCalendarData()) {
            // From now on changes made in the calendar reach the list through this job.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                RemoteCalendarChangeJob.schedule(getContext());
            final CheckBoxPreference syncPref = (CheckBoxPreference) findPreference("cal_sync_boolean");
            final MultiSelectListPreference syncInPref = (MultiSelectListPreference) findPreference("calendar_input_id");
            final ListPreference syncOutPref = (ListPreference) findPreference("calendar_output_id");

            if(IsSyncPreferenceStateChanged) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.setTitle(getResources().getString(R.string.cal_import_to));
                // getAllCalendarList returns two parallel arrays: index 1 holds display names
                // shown here, and index 0 holds the ids stored as values. Checked item -1 shows no
                // default choice. For example, picking the third name stores get(0)[2] as the
                // output calendar.
                alertDialogBuilder.setSingleChoiceItems(RemotePlanManager.getAllCalendarList(getContext()).get(1), -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The checkbox is checked and local plans are copied only after a calendar
                        // is picked. Dismissing the dialog without a choice leaves sync unchecked,
                        // because the change listener returned false.
                        syncOutPref.setValue(RemotePlanManager.getAllCalendarList(getContext()).get(0)[item]);
                        syncInPref.setEnabled(true);
                        syncOutPref.setEnabled(true);
                        syncPref.setChecked(true);
                        importLocalDataToRemote();
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.show();
            }else{
                // When sync is being restored rather than newly turned on, the stored target
                // calendar is kept and no copy is made.
                syncInPref.setEnabled(true);
                syncOutPref.setEnabled(true);
                syncPref.setChecked(true);
            }

        }else{ // no calendars found
            startAddGoogleAccountIntent();
        }
    }

    /**
     * Disables the calendar entries and unchecks sync first, then moves this app's calendar events
     * back into the local store.
     */
    private void turnSyncOff(){
        final CheckBoxPreference syncPref = (CheckBoxPreference) findPreference("cal_sync_boolean");
        final MultiSelectListPreference syncInPref = (MultiSelectListPreference) findPreference("calendar_input_id");
        final ListPreference syncOutPref = (ListPreference) findPreference("calendar_output_id");

        syncInPref.setEnabled(false);
        syncOutPref.setEnabled(false);
        syncPref.setChecked(false);

        importRemoteDataToLocal();
    }

    /**
     * Copies every locally stored plan into the calendar through RemotePlanManager.insertPlan. The
     * local plans are not deleted. A non-cancelable spinner blocks the screen until the thread
     * ends.
     */
    private void importLocalDataToRemote(){

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getResources().getString(R.string.cal_progress_import));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        new Thread(){
            @Override
            public void run(){
                // Fresh ShowRules and SortRules objects are passed to loadPlans to fetch the plan
                // list for the copy.
                ShowRules showRules = new ShowRules();
                SortRules sortRules = new SortRules();
               List<PlanInfo> planList = LocalPlanManager.loadPlans(getActivity().getApplicationContext(), showRules, sortRules);

                for (PlanInfo currentPlan : planList){
                    RemotePlanManager.insertPlan(getContext(),currentPlan);
                }
                // Runs after all inserts, so notifications, the broadcast list refresh and widgets
                // see the copied plans; the spinner is dismissed only after that.
                updatePlanList();
                progress.dismiss();
            }
        }.start();

    }

    /**
     * Moves plans back from the calendar on a background thread, with the same blocking spinner as
     * importLocalDataToRemote.
     */
    private void importRemoteDataToLocal(){
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getResources().getString(R.string.cal_progress_import));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        new Thread(){
            @Override
            public void run(){
                // The local store is emptied before the copy, so the local store afterwards holds
                // only the plans read back from the calendar.
                LocalPlanManager.deleteAllPlans(getContext());

                ShowRules showRules = new ShowRules();
                SortRules sortRules = new SortRules();

                // The selection keeps only events whose customAppPackage is this app's package, so
                // events created by other apps stay in the calendar and are not copied.
                List<PlanInfo> planList = RemotePlanManager.loadPlans(getActivity().getApplicationContext()
                        , showRules, sortRules, "customAppPackage = 'com.zaldevel.myday'");

                for (PlanInfo currentPlan : planList){
                    LocalPlanManager.insertPlan(getContext(),currentPlan);
                }

                // This app's events are removed from the calendar only after they have been
                // inserted locally.
                RemotePlanManager.deleteAllPlansCreatedByApp(getContext());
                updatePlanList();
                progress.dismiss();
            }
        }.start();
    }

    /**
     * Refreshes everything that shows plans. Pending notifications are cancelled, a broadcast with
     * action ACTION_UPDATE_PLAN_LIST_INTENT is sent for the plan list, notifications are
     * rescheduled from PlanManager.loadPlans, and widgets are updated.
     */
    private void updatePlanList(){
        NotificationUtils.cancelNotify(getContext());

        Intent in = new Intent();
        in.setAction("ACTION_UPDATE_PLAN_LIST_INTENT");
        getContext().sendBroadcast(in);

        NotificationUtils.restartNotify(getContext(), false, PlanManager.loadPlans(getContext(),new ShowRules(), new SortRules()));
        Utils.updateWidgets(getContext());
    }

    /**
     * Used when no calendar is found. It shows an error toast and opens the system add-account
     * screen; FLAG_ACTIVITY_NEW_TASK is set on the intent before it starts.
     */
    public void startAddGoogleAccountIntent(){
        Toast.makeText(getContext(), R.string.cal_error_wrong_size, Toast.LENGTH_LONG).show();
        Intent viewselectgmailaccount =
                new Intent(Settings.ACTION_ADD_ACCOUNT)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(viewselectgmailaccount);
    }

    /**
     * Fills both calendar preferences from getAllCalendarList, where index 0 holds ids and index 1
     * holds names. Returns false, leaving the entries unchanged, when there are no calendars, and
     * true otherwise.
     */
    private boolean loadCalendarData(){
        ArrayList<String[]> calendarArrayList = RemotePlanManager.getAllCalendarList(getContext());
        final MultiSelectListPreference calendarInputIds = (MultiSelectListPreference) findPreference("calendar_input_id");
        final ListPreference calendarOutputIds = (ListPreference) findPreference("calendar_output_id");

        if(calendarArrayList.get(0).length > 0) {
            calendarInputIds.setEntries(calendarArrayList.get(1));
            calendarInputIds.setEntryValues(calendarArrayList.get(0));
            // The default value is every calendar id, so a fresh input selection covers all
            // calendars.
            calendarInputIds.setDefaultValue(calendarInputIds.getEntryValues());

            calendarOutputIds.setEntries(calendarArrayList.get(1));
            calendarOutputIds.setEntryValues(calendarArrayList.get(0));

            // Stored selections are kept. Only an empty input set or a missing output value is
            // replaced with the defaults from RemotePlanManager.
            if(calendarInputIds.getValues().size() == 0)
                calendarInputIds.setValues(RemotePlanManager.getDefaultInCalendarListId(getContext()));
            if(calendarOutputIds.getValue() == null)
                calendarOutputIds.setValue(RemotePlanManager.getDefaultOutCalendarListId(getContext()));

            return true;
        }
        return false;
    }

    /**
     * The action records whether the request was for turning sync on or off, and the extra records
     * whether the change came from the user toggling the checkbox. onActivityResult reads both
     * back from the returned intent under request code 100.
     */
    private void startPermissionActivity(String TurnOn_or_Off, boolean isSyncStateChanged){
        Intent intentPermission = new Intent(getContext(),PermissionCalendarActivity.class);
        intentPermission.setAction(TurnOn_or_Off);
        intentPermission.putExtra("result",PermissionCalendarActivity.FINISH_ACTIVITY);
        intentPermission.putExtra("isSyncStateChanged",isSyncStateChanged);
        startActivityForResult(intentPermission,100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the password flow, shared by the main password switch and the widget
        // switch.
        if (requestCode == 1) { //password

            // Any result other than RESULT_CANCELED counts as success: protection is turned on,
            // its dependent entries are enabled, fingerprint availability is checked again, and
            // widgets are refreshed after 400 ms.
            if (resultCode != Activity.RESULT_CANCELED) {

                findPreference("password_string").setEnabled(true);
                findPreference("password_boolean_widget").setEnabled(true);
                CheckBoxPreference password_boolean = (CheckBoxPreference) findPreference("password_boolean");
                password_boolean.setChecked(true);
                findPreference("password_fingerprint").setEnabled(true);

                mFingerPrintAuthHelper.checkFingerPrintAvailability(getContext());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.updateWidgetsPasProtectForcibly(activity);
                    }
                },400);
            } else {

                // A cancelled result must carry a "parent" extra. "main_settings" means the main
                // switch was cancelled, so the whole password group is unchecked and disabled; any
                // other value only unchecks widget protection.
                if (data.getExtras().getString("parent").equals("main_settings")) {
                    findPreference("password_string").setEnabled(false);
                    CheckBoxPreference password_boolean_widget = (CheckBoxPreference) findPreference("password_boolean_widget");
                    password_boolean_widget.setEnabled(false);
                    password_boolean_widget.setChecked(false);

                    CheckBoxPreference password_boolean = (CheckBoxPreference) findPreference("password_boolean");
                    password_boolean.setChecked(false);

                    CheckBoxPreference password_fingerprint = (CheckBoxPreference) findPreference("password_fingerprint");
                    password_fingerprint.setChecked(false);
                    password_fingerprint.setEnabled(false);


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.updateWidgetsPasProtectForcibly(activity);
                        }
                    },400);
                } else {
                    CheckBoxPreference password_boolean_widget = (CheckBoxPreference) findPreference("password_boolean_widget");
                    password_boolean_widget.setChecked(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.updateWidgetsPasProtectForcibly(activity);
                        }
                    },400);
                }
            }

        } else if (requestCode == 100) { // permission
            // Only a granted result acts. The returned action picks the path, and
            // isSyncStateChanged defaults to false, so the dialog and local copy run only when the
            // permission screen passes it back as true.
            if (resultCode == Activity.RESULT_OK) {
                if(data.getAction().equals(TURN_SYNC_ON)){
                    turnSyncOn(data.getBooleanExtra("isSyncStateChanged",false));
                }else{
                    turnSyncOff();
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }


    }

    /**
     * Re-syncs the fingerprint entry with the password switch each time the screen returns,
     * because the password and settings screens are separate activities. A fresh availability
     * check then lets the callback narrow it further.
     */
    @Override
    public void onResume() {
        super.onResume();
        CheckBoxPreference password_boolean = (CheckBoxPreference) findPreference("password_boolean");
            if(password_boolean.isChecked()){

                findPreference("password_fingerprint").setEnabled(true);

                mFingerPrintAuthHelper.checkFingerPrintAvailability(getContext());
            }else {
                findPreference("password_fingerprint").setEnabled(false);
            }
    }

    @Override
    public void willBeDisplayed() {
        // Fades the fragment's root view in when AnimatedFragment reports it will be displayed;
        // getView must be non-null at that point.
        Animation animFadein = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        getView().startAnimation(animFadein);
    }

    @Override
    public void willBeHidden() {
        // Mirrors willBeDisplayed with the platform fade-out animation.
        Animation animFadeout = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        getView().startAnimation(animFadeout);
    }

    /**
     * Receives the result of checkFingerPrintAvailability and adjusts the password_fingerprint
     * entry to match.
     */
    private class MyFingerPrintAuthCallback implements FingerPrintAuthCallback {

        @Override
        public void onFreeVersion() {
            CheckBoxPreference password_fingerprint = (CheckBoxPreference) findPreference("password_fingerprint");
            // The replacement listener sends each toggle to AboutProActivity at slide 3 and
            // returns false, so the fingerprint option is never saved as on from here.
            password_fingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent intent = new Intent(SettingsFragment.this.getActivity(), AboutProActivity.class);
                    intent.putExtra("slide", 3);
                    startActivity(intent);
                    return false;
                }
            });
        }


        @Override
        public void onNoFingerPrintHardwareFound() {
            // Without fingerprint hardware, the option is shown as unavailable, disabled and
            // unchecked, so it cannot be turned on.
            CheckBoxPreference password_fingerprint = (CheckBoxPreference) findPreference("password_fingerprint");
            password_fingerprint.setSummary(R.string.password_setting_fingerprint_unavailable);
            password_fingerprint.setEnabled(false);
            password_fingerprint.setChecked(false);

        }

        @Override
        public void onNoFingerPrintRegistered() {

            final CheckBoxPreference password_fingerprint = (CheckBoxPreference) findPreference("password_fingerprint");
            // The option is unchecked. Its first toggle explains that no fingerprint is registered
            // and opens system settings; the listener then removes itself, so later toggles behave
            // normally.
            password_fingerprint.setChecked(false);
            password_fingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Toast.makeText(getContext(), R.string.password_setting_fingerprint_no_registered, Toast.LENGTH_LONG).show();
                    final Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                    password_fingerprint.setOnPreferenceChangeListener(null);
                    return false;
                }
            });
        }

        @Override
        public void onBelowMarshmallow() {
            // Same handling as missing hardware, so the option stays off and disabled on devices
            // reported as below Marshmallow.
            CheckBoxPreference password_fingerprint = (CheckBoxPreference) findPreference("password_fingerprint");
            password_fingerprint.setSummary(R.string.password_setting_fingerprint_unavailable);

            password_fingerprint.setEnabled(false);
            password_fingerprint.setChecked(false);

        }

        @Override
        public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {

        }

        @Override
        public void onAuthFailed(int i, String s) {

        }
    }
}
