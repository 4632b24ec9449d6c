/*
 * Drives the app under Robolectric to check the PIN lock, fingerprint unlock, settings switches
 * and the paid flavour's pages. Most tests build MainActivity, catch the PasswordActivity it
 * starts for a result through openPin, tap digit keys with type, and hand the screen's result back
 * with answer. The field asked links those two calls, so openPin must run before answer for the
 * same screen. Preferences live in the "Settings" file opened in setUp, and givenPin writes a
 * stored PIN there before an activity is built so that its start is guarded. Idling the main
 * looper after each tap lets delayed UI work finish before the asserts run.
 */
package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zaldevel.myday.protection.PasUtils;
import com.zaldevel.myday.protection.PasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

/** The app PIN, fingerprint unlock, the settings switches and the paid flavour's pro and ad pages. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionAndSettingsTest {
    /**
     * Indexed by digit value: KEYS[3] is the view id of the key for 3, so type can map each
     * character of a PIN straight to its key.
     */
    private static final int[] KEYS = {R.id.Pas0, R.id.Pas1, R.id.Pas2, R.id.Pas3, R.id.Pas4,
            R.id.Pas5, R.id.Pas6, R.id.Pas7, R.id.Pas8, R.id.Pas9};
    private Application app;
    private SharedPreferences settings;
    /** The intent of the PIN screen opened last, to hand its result back. */
    private Intent asked;

    /**
     * Takes the Robolectric application built fresh for each test, so preferences written by one
     * test do not carry into the next.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("Settings", 0);
    }

    /**
     * Setting a PIN takes the same four digits twice, and from then on every start of MainActivity
     * asks for them.
     */
    @Test
    public void pinSetInSettingsTypedTwiceGuardsNextStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the switch does not store anything by itself; it starts the PIN screen for a
        // result, which openPin then picks up.
        pref(main, "password_boolean").performClick();
        PasswordActivity pin = openPin(main);
        assertEquals(app.getString(R.string.password_screen_edit_1), header(pin));
        // After the first four digits the header changes to the second prompt, which shows the
        // screen waits for exactly four taps before it moves on.
        type(pin, "4646");
        assertEquals(app.getString(R.string.password_screen_edit_2), header(pin));
        type(pin, "4646");
        answer(main, pin);
        assertTrue(box(main, "password_boolean").isChecked());
        assertTrue(pref(main, "password_string").isEnabled());
        // The stored value is not the bare md5 of the digits, so the PIN is kept in some other
        // form than givenPin writes.
        assertNotEquals(PasUtils.md5("4646"), settings.getString("password_string", ""));

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        PasswordActivity guard = openPin(next);
        // A wrong PIN leaves the guard open; only the right one makes it finish with a result.
        type(guard, "4645");
        assertFalse(guard.isFinishing());
        type(guard, "4646");
        answer(next, guard);
        // No second PIN screen follows the accepted result, so one correct entry is enough to
        // unlock.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
    }

    @Test
    public void secondPinThatDiffersIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pref(main, "password_boolean").performClick();
        PasswordActivity pin = openPin(main);
        type(pin, "1234");
        // A second entry that differs resets the screen to the first prompt, shows the error toast
        // and stores nothing.
        type(pin, "5678");
        assertEquals(app.getString(R.string.error_pas), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.password_screen_edit_1), header(pin));
        assertFalse(pin.isFinishing());
        assertFalse(settings.contains("password_string"));
    }

    @Test
    public void pinTurnsOffOnlyAfterItIsConfirmed() {
        givenPin("2580");
        MainActivity main = startUnlocked("2580").get();
        CheckBoxPreference onOff = box(main, "password_boolean");
        // The box stays checked after the click until the current PIN is confirmed on a screen
        // opened in CONFIRM_MODE.
        onOff.performClick();
        assertTrue(onOff.isChecked());
        PasswordActivity confirm = openPin(main);
        assertEquals(PasswordActivity.CONFIRM_MODE, asked.getIntExtra("mode", 0));
        type(confirm, "1111");
        assertFalse(confirm.isFinishing());
        type(confirm, "2580");
        answer(main, confirm);
        assertFalse(onOff.isChecked());
        assertFalse(pref(main, "password_string").isEnabled());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void forgotPinWipesDataAndRestartsApp() {
        givenPin("2580");
        // Puts data in a second preferences file so the test can see that the wipe reaches files
        // beyond "Settings".
        app.getSharedPreferences("Notes", 0).edit().putString("note", "x").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(app.getDatabasePath("main.db").exists());
        PasswordActivity guard = openPin(main);
        guard.findViewById(R.id.help).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wipe and restart run as delayed main-thread work, so 200 ms of looper time must pass
        // before the asserts.
        idleFor(200);

        assertTrue(settings.getAll().isEmpty());
        assertTrue(app.getSharedPreferences("Notes", 0).getAll().isEmpty());
        assertFalse(app.getDatabasePath("main.db").exists());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the restart intent drops the old task, so the app comes back
        // as a fresh start.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void fingerprintTouchUnlocks() {
        givenPin("2580");
        settings.edit().putBoolean("password_fingerprint", true).commit();
        // The shadow sensor must report hardware and an enrolled finger before MainActivity is
        // built, so that the guard it opens can listen for a touch.
        ShadowFingerprintManager sensor = sensor(true, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PasswordActivity guard = openPin(main);
        // A failed touch only changes the header to the error text; the guard stays open until a
        // touch succeeds.
        sensor.authenticationFails();
        assertEquals(app.getString(R.string.password_screen_fingerprint_error_1), header(guard));
        assertFalse(guard.isFinishing());
        sensor.authenticationSucceeds();
        answer(main, guard);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void fingerprintSettingFollowsWhatTheDeviceOffers() {
        givenPin("2580");
        ShadowFingerprintManager sensor = sensor(false, 0);
        ActivityController<MainActivity> controller = startUnlocked("2580");
        CheckBoxPreference finger = box(controller.get(), "password_fingerprint");
        // No hardware
        assertFalse(finger.isEnabled());
        assertEquals(app.getString(R.string.password_setting_fingerprint_unavailable), finger.getSummary());

        // Hardware but no finger enrolled: a tap leads to the system settings, the box stays off
        sensor.setIsHardwareDetected(true);
        // Pausing and resuming makes the settings page read the sensor's state again; without it
        // the box would keep its earlier state.
        controller.pause().resume();
        assertTrue(finger.isEnabled());
        finger.performClick();
        assertFalse(finger.isChecked());
        assertEquals(app.getString(R.string.password_setting_fingerprint_no_registered), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).clearNextStartedActivities();

        // A finger enrolled, paid flavour: the box turns on, nothing asks to buy
        sensor.setDefaultFingerprints(1);
        controller.pause().resume();
        finger.performClick();
        // With a finger enrolled the click stores true and starts nothing, so the paid flavour
        // never opens a purchase page here.
        assertTrue(settings.getBoolean("password_fingerprint", false));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void darkThemeSwitchRestartsIntoNightThemeKeptAtNextStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Flipping the theme switch finishes the activity and starts it again after a short delay,
        // hence the 200 ms idle.
        pref(main, "theme_boolean").performClick();
        idleFor(200);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The next start of the process
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((AppHelper) app).onCreate();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void screenOnSwitchDisablesLedChoice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(pref(main, "led").isEnabled());
        // Turning the screen on at a reminder makes the LED choice unavailable, and a new
        // MainActivity reads the same state back from preferences.
        pref(main, "turn_on_screen").performClick();
        assertFalse(pref(main, "led").isEnabled());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(pref(next, "led").isEnabled());
        pref(next, "turn_on_screen").performClick();
        assertTrue(pref(next, "led").isEnabled());
    }

    @Test
    public void aboutProOpensOnRequestedSlideAndButtonOpensStorePage() {
        // The extra chooses the slide the pager opens on; idle lets the pager settle before its
        // position is read.
        Intent intent = new Intent(app, AboutProActivity.class).putExtra("slide", AboutProActivity.SLIDE_BACKUP);
        AboutProActivity about = Robolectric.buildActivity(AboutProActivity.class, intent).setup().get();
        idle();
        assertEquals(AboutProActivity.SLIDE_BACKUP, about.getCurrentSlidePosition());
        // The buy button is found by its text, because the test looks it up among the window's
        // views rather than by an id.
        Button buy = find(about.getWindow().getDecorView(), app.getString(R.string.activity_full_version));
        buy.performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zaldevel.myday&utm_source=freeapp", store.getDataString());
    }

    @Test
    public void paidPagesReadAdDefaultAndHideAdViews() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Reads the remote config default after the looper has run; "t" is the value the paid
        // pages start from.
        assertEquals("t", FirebaseRemoteConfig.getInstance().getString("ad_display"));
        for (String tag : new String[]{"page_plans", "page_notes"}) {
            View page = main.getSupportFragmentManager().findFragmentByTag(tag).getView();
            // The tag is passed as the message so a failure names the page whose ad view is still
            // shown.
            assertEquals(tag, View.GONE, page.findViewById(R.id.ad).getVisibility());
            assertEquals(tag, View.GONE, page.findViewById(R.id.card_view).getVisibility());
        }
    }

    private void givenPin(String pin) {
        // Writes the switch and the stored PIN together in one commit, so a MainActivity built
        // afterwards sees a locked app.
        settings.edit().putBoolean("password_boolean", true).putString("password_string", PasUtils.md5(pin)).commit();
    }

    private ShadowFingerprintManager sensor(boolean hardware, int fingers) {
        // Robolectric returns one FingerprintManager per application, so the shadow changed here
        // is the one MainActivity and the PIN screen query.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(hardware);
        sensor.setDefaultFingerprints(fingers);
        return sensor;
    }

    /** Starts MainActivity and types the PIN on the screen that guards it. */
    private ActivityController<MainActivity> startUnlocked(String pin) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PasswordActivity guard = openPin(controller.get());
        type(guard, pin);
        answer(controller.get(), guard);
        return controller;
    }

    private PasswordActivity openPin(Activity from) {
        // Takes the next activity started for a result and keeps its intent in asked, which answer
        // later needs to route the result back.
        asked = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(PasswordActivity.class.getName(), asked.getComponent().getClassName());
        // Builds the PIN screen from the very intent MainActivity sent, so its mode extra and any
        // other extras reach it unchanged.
        return Robolectric.buildActivity(PasswordActivity.class, asked).setup().get();
    }

    private void answer(Activity to, PasswordActivity pin) {
        // Fails unless the PIN screen has finished, so a result is only handed back once the
        // screen has actually produced one.
        assertTrue(pin.isFinishing());
        // Delivers the finished screen's result code and data to the waiting activity as
        // onActivityResult would, using the request kept in asked.
        shadowOf(to).receiveResult(asked, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        idle();
    }

    private static void type(PasswordActivity pin, String digits) {
        // Maps each character to a key by its digit value, e.g. "4646" clicks Pas4, Pas6, Pas4,
        // Pas6; any character that is not a digit indexes outside KEYS and throws.
        for (char digit : digits.toCharArray()) pin.findViewById(KEYS[digit - '0']).performClick();
        // The screen reacts to a full entry after a delay, so 300 ms of looper time passes before
        // the header or finishing state is read.
        idleFor(300);
    }

    private static String header(PasswordActivity pin) {
        return ((TextView) pin.findViewById(R.id.Header)).getText().toString();
    }

    private static Preference pref(MainActivity main, String key) {
        // The settings page is a fragment added under the tag "page_settings"; the cast throws if
        // some other fragment holds that tag.
        return ((SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("page_settings")).findPreference(key);
    }

    private static CheckBoxPreference box(MainActivity main, String key) {
        return (CheckBoxPreference) pref(main, key);
    }

    private static Button find(View view, String text) {
        // contentEquals compares the String with the button's CharSequence text, so styled text
        // with the same characters still matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            // Searches depth first and returns the first match in child order; null comes back
            // when no button in the tree has that text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task now due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by the given time and runs every task that falls
        // due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
