/*
 * Requests calendar read and write and account permissions as soon as the screen opens, and again
 * from a try-again button. When every permission is granted, it either relaunches the app or
 * returns RESULT_OK to the caller, depending on the "result" extra. A denial leaves the screen
 * open and pulses the try-again button, and the other button simply closes the screen.
 */
package com.zaldevel.myday;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class PermissionCalendarActivity extends AppCompatActivity {
    /**
     * Values for the "result" extra. Only RESTART_APP is compared, so any other value,
     * FINISH_ACTIVITY included, makes a grant return a result instead of relaunching.
     */
    public static final int FINISH_ACTIVITY = 1;
    public static final int RESTART_APP = 0;

    /**
     * Shared by both requests and checked in onRequestPermissionsResult, so results for other
     * codes are ignored.
     */
    public static final int CALENDAR_PERMISSION_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_calendar);

        SharedPreferences settingPref = getSharedPreferences("Settings", MODE_PRIVATE);
        Utils.setUpStatusBarColor(settingPref.getBoolean("theme_boolean", false), getWindow());

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.GET_ACCOUNTS},
                CALENDAR_PERMISSION_REQUEST_CODE);

        ImageButton positiveButton = (ImageButton) findViewById(R.id.button0);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result, so a caller waiting for one receives
                // RESULT_CANCELED.
                finish();
            }
        });

        ImageButton tryAgainButton = (ImageButton) findViewById(R.id.button1);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(PermissionCalendarActivity.this,
                        new String[]{
                                android.Manifest.permission.WRITE_CALENDAR,
                                android.Manifest.permission.READ_CALENDAR,
                                Manifest.permission.GET_ACCOUNTS},
                        CALENDAR_PERMISSION_REQUEST_CODE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CALENDAR_PERMISSION_REQUEST_CODE) {
            // The length check is needed because checkAllPermissions treats an empty array as
            // granted, and Android delivers empty arrays when a request is interrupted.
            if (grantResults.length > 0 && checkAllPermissions(grantResults)) {
                // A missing extra counts as RESTART_APP.
                if (getIntent().getIntExtra("result", RESTART_APP) == RESTART_APP) {
                    // Relaunches the app's launch activity; CLEAR_TOP finishes any activities
                    // above an existing instance of it in the task.
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    Intent intent = new Intent();
                    // Echoes the caller's action and its isSyncStateChanged flag, so the caller's
                    // onActivityResult can tell which request finished.
                    intent.setAction(getIntent().getAction());
                    intent.putExtra("isSyncStateChanged", getIntent().getBooleanExtra("isSyncStateChanged", false));

                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // After a denial the screen stays open, and the pulse draws attention to the
                // button that asks again.
                ImageButton tryAgainButton = (ImageButton) findViewById(R.id.button1);

                //アニメーションを再生
                YoYo.with(Techniques.Pulse).playOn(tryAgainButton);
            }
        }
    }

    /**
     * A single denial makes the result false, while an empty array gives true.
     */
    private boolean checkAllPermissions(int[] grantResults) {
        // Checks every entry with no early exit; any PERMISSION_DENIED sets ok to false.
        boolean ok = true;

        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i]==PackageManager.PERMISSION_DENIED) ok = false;
        }

        return ok;
    }
}
