/*
 * Four-digit PIN keypad screen with three modes taken from the "mode" extra: unlocking
 * (PROTECT_MODE), setting a new PIN typed twice (NEW_PASSWORD_MODE), and checking the current PIN
 * (CONFIRM_MODE). Digits go into password or password2, chosen by getCorrectPasswordVar from
 * curMode and curAction. The fourth digit triggers, after 200 ms, either changeAction (new-PIN
 * flow) or finishActivity (other modes). Every exit calls setResult with the "parent" extra: a
 * correct PIN in protect or confirm mode gives RESULT_CANCELED, and a saved new PIN gives
 * RESULT_OK. In protect mode with fingerprint enabled, a helper listens between onResume and
 * onPause. A help dialog can wipe all app data and restart the app.
 */
package com.zaldevel.myday.protection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;
import com.zaldevel.myday.R;
import com.zaldevel.myday.Utils;
import com.zaldevel.myday.data.remote.RemotePlanManager;
import com.zaldevel.myday.notification.NotificationUtils;

public class PasswordActivity extends AppCompatActivity {

    /**
     * Holds the first or only entry. In the new-PIN flow it is the PIN that finally gets hashed
     * and stored.
     */
    String password = "";
    /**
     * Holds only the second, confirming entry of the new-PIN flow.
     */
    String password2 = "";

    static public int PROTECT_MODE = 1;
    static public int NEW_PASSWORD_MODE = 2;
    static public int CONFIRM_MODE = 3;

    /**
     * Set once in onCreate from the "mode" extra, defaulting to PROTECT_MODE.
     */
    int curMode;

    static public int ACTION_FIRST_TYPE = 1;
    static public int ACTION_CONFIRM = 2;
    static public int ACTION_PROTECT = 3;

    /**
     * Starts at 0, matching no constant. It becomes ACTION_PROTECT when "isProtected" is set, or
     * ACTION_FIRST_TYPE in the new or confirm modes. In plain PROTECT_MODE it stays 0, and routing
     * ignores it there.
     */
    int curAction;

    /**
     * Not read by this class; it is echoed back in every result intent.
     */
    String parent;

    /**
     * Stays null unless the mode is PROTECT_MODE and "password_fingerprint" is on. The lifecycle
     * methods check for null before using it.
     */
    FingerPrintAuthHelper mFingerPrintAuthHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Utils.setUpStatusBarColor(getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("theme_boolean", false), getWindow());
        Intent i = getIntent();
        TextView header =  findViewById(R.id.Header);
        curMode = i.getIntExtra("mode", PROTECT_MODE);
        parent = i.getStringExtra("parent");
        // "isProtected" means the existing PIN must be entered first. changeAction then checks it
        // before the new PIN can be typed.
        if (i.getBooleanExtra("isProtected", false)) curAction = ACTION_PROTECT;
        if (curMode == NEW_PASSWORD_MODE || curMode == CONFIRM_MODE) {
            if (curAction != ACTION_PROTECT) {
                header.setText(R.string.password_screen_edit_1);
                curAction = ACTION_FIRST_TYPE;
            }
            else  header.setText(R.string.password_screen_edit);
        }
        // Fingerprint unlock is only offered for the plain unlock screen, never during PIN setup.
        if (curMode == PROTECT_MODE) {
            SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
            if (sp.getBoolean("password_fingerprint", false)) {
                mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, new MyFingerPrintAuthCallback(), "paid");
            }
        }

        // The help button, with its reset option, appears wherever an existing PIN is being asked
        // for.
        if (curMode == PROTECT_MODE || curAction == ACTION_PROTECT) {
            ImageButton help = (ImageButton) findViewById(R.id.help);
            help.setVisibility(View.VISIBLE);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PasswordActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getResources().getString(R.string.password_screen_text));
                    builder.setMessage(getResources().getString(R.string.password_screen_text_1));
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        // Reset wipes the app. Calendar plans are removed before "Settings" is
                        // cleared because "cal_sync_boolean" is read from it. Then the default
                        // preferences and "Notes" are cleared and "main.db" is deleted. Widgets
                        // are refreshed so they no longer show the deleted data.
                        public void onClick(DialogInterface dialog, int id) {
                            NotificationUtils.cancelNotify(getApplicationContext());
                            SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                            if (sp.getBoolean("cal_sync_boolean", false) && "paid".equals("paid")) {
                                RemotePlanManager.deleteAllPlansCreatedByApp(getApplicationContext());
                            }
                            sp.edit().clear().commit();
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
                            getSharedPreferences("Notes", Context.MODE_PRIVATE).edit().clear().commit();
                            getApplicationContext().deleteDatabase("main.db");
                            dialog.dismiss();
                            Utils.updateWidgets(getApplicationContext());
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            // The restart is posted 100 ms later, after the dialog has been
                            // dismissed, and a progress dialog covers the screen meanwhile.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Utils.restartApp(getApplicationContext());
                                    ProgressDialog.show(PasswordActivity.this, "", getResources().getString(R.string.loading_dialog), true);
                                }
                            }, 100);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }

        Button Pas1 = (Button) findViewById(R.id.Pas1);
        Button Pas2 = (Button) findViewById(R.id.Pas2);
        Button Pas3 = (Button) findViewById(R.id.Pas3);
        Button Pas4 = (Button) findViewById(R.id.Pas4);
        Button Pas5 = (Button) findViewById(R.id.Pas5);
        Button Pas6 = (Button) findViewById(R.id.Pas6);
        Button Pas7 = (Button) findViewById(R.id.Pas7);
        Button Pas8 = (Button) findViewById(R.id.Pas8);
        Button Pas9 = (Button) findViewById(R.id.Pas9);
        Button Pas0 = (Button) findViewById(R.id.Pas0);

        ImageButton PasE = (ImageButton) findViewById(R.id.backspace);

        View.OnClickListener digitListeners = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries stop at four digits. Taps during the 200 ms delay after the fourth digit
                // are ignored because the length is already 4.
                if (getCorrectPasswordVar().length() < 4) {
                    setToCorrectPasswordVar(getCorrectPasswordVar() + ( (Button) v ).getText().toString());
                    // The new length picks which circle to fill, e.g. the third digit fills
                    // imageView3.
                    switch (getCorrectPasswordVar().length()) {
                        case 1: ((ImageView) findViewById(R.id.imageView1)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle_1, getTheme())); break;
                        case 2: ((ImageView) findViewById(R.id.imageView2)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle_1, getTheme())); break;
                        case 3: ((ImageView) findViewById(R.id.imageView3)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle_1, getTheme())); break;
                        case 4: ((ImageView) findViewById(R.id.imageView4)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle_1, getTheme()));
                        // The short delay lets the fourth filled circle show before the entry is
                        // checked or the stage changes.
                        if (curMode == NEW_PASSWORD_MODE) new Handler().postDelayed(new Runnable() {
                            public void run() {
                                changeAction();
                            }
                        }, 200);
                        else new Handler().postDelayed(new Runnable() {
                            public void run() {
                                finishActivity();
                            }
                        }, 200);
                        break;
                    }
                }
            }
        };

        View.OnClickListener backspaceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace on an empty entry does nothing. After one digit is removed, a new
                // length n empties circle n+1, e.g. going from 3 digits to 2 empties imageView3.
                if (getCorrectPasswordVar().length() != 0){
                    setToCorrectPasswordVar(getCorrectPasswordVar().substring( 0, getCorrectPasswordVar().length() - 1));
                    switch (getCorrectPasswordVar().length()) {
                        case 0: ((ImageView) findViewById(R.id.imageView1)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle, getTheme())); break;
                        case 1: ((ImageView) findViewById(R.id.imageView2)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle, getTheme())); break;
                        case 2: ((ImageView) findViewById(R.id.imageView3)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle, getTheme())); break;
                        case 3: ((ImageView) findViewById(R.id.imageView4)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle, getTheme()));break;
                    }
                }
            }
        };


        // All ten keys share one listener, which appends the button's own text as the digit.
        Pas1.setOnClickListener(digitListeners);
        Pas2.setOnClickListener(digitListeners);
        Pas3.setOnClickListener(digitListeners);
        Pas4.setOnClickListener(digitListeners);
        Pas5.setOnClickListener(digitListeners);
        Pas6.setOnClickListener(digitListeners);
        Pas7.setOnClickListener(digitListeners);
        Pas8.setOnClickListener(digitListeners);
        Pas9.setOnClickListener(digitListeners);
        Pas0.setOnClickListener(digitListeners);

        PasE.setOnClickListener(backspaceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Authentication runs only on API 23 and up. It starts here and stops in onPause, so the
        // sensor is not listened to while the screen is hidden.
        if (mFingerPrintAuthHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mFingerPrintAuthHelper.startAuth();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFingerPrintAuthHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mFingerPrintAuthHelper.stopAuth();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the menu be shown.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation in the confirm stage returns to the first-entry stage instead of leaving.
        // Otherwise CONFIRM_MODE leaves with RESULT_OK and other modes leave with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            if (curAction == ACTION_CONFIRM) changeActionBack();
            else if (curMode == CONFIRM_MODE) {
                Intent i = new Intent();
                i.putExtra("parent", parent); setResult(RESULT_OK, i);
                finish();
            } else {
                Intent i = new Intent();
                i.putExtra("parent", parent); setResult(RESULT_CANCELED, i);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On the unlock screen, Back opens the home screen instead of finishing, so the app is not
        // reached without the PIN.
        if (curMode == PROTECT_MODE) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        } else if (curMode == CONFIRM_MODE) {
            Intent i = new Intent();
            i.putExtra("parent", parent);
            setResult(RESULT_OK, i);
            finish();
        } else if (curAction == ACTION_CONFIRM) changeActionBack();
        else {
            Intent i = new Intent();
            i.putExtra("parent", parent);
            setResult(RESULT_CANCELED, i);
            finish();
        }
    }

    /**
     * The stage machine of the new-PIN flow. From ACTION_FIRST_TYPE, clear(0) resets only the
     * circles and keeps password, then the stage moves to ACTION_CONFIRM so the next digits fill
     * password2. In ACTION_PROTECT, a correct existing PIN moves to the first-entry stage; a wrong
     * one clears the entry. In the confirm stage, matching entries are saved; a mismatch restarts
     * from the first entry with both cleared.
     */
    private void changeAction() {
        if (curAction == ACTION_FIRST_TYPE) {
            TextView header =  findViewById(R.id.Header);
            header.setText(R.string.password_screen_edit_2);
            clear(0);
            curAction = ACTION_CONFIRM;
        } else if (curAction == ACTION_PROTECT) {
            // While curAction is ACTION_PROTECT, getCorrectPasswordVar returns password, so the
            // typed existing PIN is what gets checked.
            if (PasUtils.checkPas(getApplicationContext(), getCorrectPasswordVar())) {
                changeActionBack();
                ((ImageButton) findViewById(R.id.help)).setVisibility(View.INVISIBLE);
            } else {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.linearLayout1));
                clear(1);
            }
        } else {
            // Both entries hold four digits here, so only an exact repeat such as "1234" then
            // "1234" is saved.
            if (password2.equals(password)) finishActivity();
            else {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.linearLayout1));
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error_pas), Toast.LENGTH_SHORT).show();
                changeActionBack();
                // By this point changeActionBack has set ACTION_FIRST_TYPE, so this empties
                // password, which clear(2) already emptied.
                clear(1);
            }
        }
    }

    /**
     * Returns to the first-entry stage and empties both entries, so a fresh PIN must be typed
     * twice.
     */
    private void changeActionBack() {

        TextView header =  findViewById(R.id.Header);
        header.setText(R.string.password_screen_edit_1);
        curAction = ACTION_FIRST_TYPE;
        clear(2);
    }

    /**
     * In NEW_PASSWORD_MODE only password is hashed; changeAction has already ensured password2
     * equals it. In the other modes the typed PIN is checked, and a wrong one shakes the dots and
     * clears them for another try.
     */
    private void finishActivity() {
        SharedPreferences sp;
        sp = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (curMode == NEW_PASSWORD_MODE) {
            SharedPreferences.Editor ed = sp.edit();
            // hash(String) makes a new random salt each time, so the same PIN saved twice gives
            // different stored strings.
            ed.putString("password_string", PasUtils.hash(password));
            ed.commit();
            Intent i = new Intent();
            i.putExtra("parent", parent); setResult(RESULT_OK, i);
            finish();
        } else if (curMode == PROTECT_MODE || curMode == CONFIRM_MODE){
            if (PasUtils.checkPas(getApplicationContext(), getCorrectPasswordVar())) {
                Intent i = new Intent();
                i.putExtra("parent", parent);
                setResult(RESULT_CANCELED, i);
                finish();
            } else {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.linearLayout1));
                clear(1);
            }
        }
    }

    /**
     * 1 empties the entry currently being typed, 2 empties both entries, and any other value keeps
     * the digits. Every call resets all four circles to empty.
     */
    private void clear (int i) {
        if (i == 1) setToCorrectPasswordVar("");
        else if (i == 2){
            password = "";
            password2 = "";
        }
        ((ImageView) findViewById(R.id.imageView1)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle, getTheme()));
        ((ImageView) findViewById(R.id.imageView2)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle, getTheme()));
        ((ImageView) findViewById(R.id.imageView3)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle, getTheme()));
        ((ImageView) findViewById(R.id.imageView4)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.password_circle, getTheme()));

    }

    /**
     * PROTECT_MODE always uses password. Other modes use password2 only in the ACTION_CONFIRM
     * stage. For example, after the first four digits of a new PIN, curAction is ACTION_CONFIRM
     * and the next digits go to password2.
     */
    private String getCorrectPasswordVar() {
        if (curMode == PROTECT_MODE) return password;
        else {
            if (curAction == ACTION_FIRST_TYPE || curAction == ACTION_PROTECT) {
                return password;
            } else {
                return password2;
            }
        }
    }

    /**
     * Must route exactly as getCorrectPasswordVar does, or digits would be read from one field and
     * written to another.
     */
    private void setToCorrectPasswordVar(String s) {
        if (curMode == PROTECT_MODE) password = s;
        else {
            if (curAction == ACTION_FIRST_TYPE || curAction == ACTION_PROTECT) {
                password = s;
            } else {
                password2 = s;
            }
        }
    }


    private class MyFingerPrintAuthCallback implements FingerPrintAuthCallback {

        public MyFingerPrintAuthCallback() {
        }
        /**
         * These cases are left empty, so the keypad stays the only way in.
         */
        @Override
        public void onNoFingerPrintHardwareFound() {}
        @Override
        public void onNoFingerPrintRegistered() {}
        @Override
        public void onBelowMarshmallow() {}

        @Override
        public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
            Intent i = new Intent();
            i.putExtra("parent", parent);
            setResult(RESULT_CANCELED, i);
            finish();
        }

        @Override
        public void onAuthFailed(int errorCode, String errorMessage) {
            TextView header =  findViewById(R.id.Header);
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .playOn(header);
            // Only these three codes change the header. Any other code just shakes it. Code 456
            // alone also vibrates, and code 843 shows the helper's own message.
            switch (errorCode){
                case 566:
                    header.setTextSize(16);
                    header.setText(R.string.password_screen_fingerprint_error_2);
                    break;
                case 843:
                    header.setTextSize(16);
                    header.setText(errorMessage);
                    break;
                case 456:
                    v.vibrate(150);
                    header.setTextSize(22);
                    header.setText(R.string.password_screen_fingerprint_error_1);
                    break;
            }
        }
        @Override
        public void onFreeVersion() {

        }
    }
}
