/*
 * Shows a settings screen for a home-screen widget and saves the user's choices when the save
 * button is pressed. The choices are dark theme, transparency and a voice button, stored in the
 * "WidgetSettings" preferences under keys ending in the widget ID. The result stays
 * RESULT_CANCELED until a save succeeds, so the host discards the widget if the user backs out.
 * After saving, it calls the subclass's updateWidget with that ID, returns RESULT_OK with the ID
 * and finishes. Subclasses only supply updateWidget.
 */
package com.zaldevel.myday.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zaldevel.myday.R;
import com.zaldevel.myday.Utils;

/*
активити публикует настройки виджета, которые указывает пользователь
 */

public abstract class ConfigurationActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);


        // The theme comes from the app-wide "Settings" preferences, not the per-widget ones, and
        // here it only tints the status bar.
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        boolean isDarkTheme = settings.getBoolean("theme_boolean", false);
        Utils.setUpStatusBarColor(isDarkTheme, getWindow());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        getSupportActionBar().setTitle(R.string.appwidget_settings_activity_title);

        // Set before any user action so that closing through the toolbar, back or the no-ID path
        // reports a cancel to the widget host.
        setResult(RESULT_CANCELED);

        FloatingActionButton saveSetting = (FloatingActionButton) findViewById(R.id.floatingButton1);

        final SeekBar transparencySeekBar = (SeekBar)findViewById(R.id.seekBar);
        final CheckBox darkCheckBox = (CheckBox)findViewById(R.id.checkBox);
        final CheckBox addVoiceBtn = (CheckBox)findViewById(R.id.checkBox2);


        saveSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // получаем ID виджета
                Bundle extras = getIntent().getExtras();
                // Stays INVALID_APPWIDGET_ID unless the launching intent carries the widget ID
                // extra.
                int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

                if (extras != null) {
                    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);

                    // сохраняем значения настроек
                    SharedPreferences.Editor editor = getSharedPreferences("WidgetSettings", MODE_PRIVATE).edit();
                    editor.putBoolean("dark:" + mAppWidgetId , darkCheckBox.isChecked());
                    // The seek bar measures transparency, but the stored value is opacity:
                    // progress 30 gives 1.0 - 0.30 = 0.7, which the list factories use as the
                    // background alpha.
                    editor.putFloat("transparency:" + mAppWidgetId, 1.0f - (transparencySeekBar.getProgress() / 100.0f));
                    editor.putBoolean("voiceButton:" + mAppWidgetId , addVoiceBtn.isChecked());
                    editor.apply();

                    // Runs after apply(), which updates the in-memory preferences at once, so the
                    // refresh already reads the new values.
                    updateWidget(mAppWidgetId);

                    // положительный ответ
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                }

                // если что-то пошло не так
                if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // вывод сообщения
                    Toast.makeText(getApplicationContext(), R.string.appwidget_adding_problem,
                            Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        });
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up button shows a close icon and finishes with the cancel result set in onCreate.
        if (item.getItemId() ==  android.R.id.home){finish(); return true;}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the ID just saved so the subclass can redraw that widget with the new settings.
     */
    abstract void updateWidget(int appWidgetId);
}
