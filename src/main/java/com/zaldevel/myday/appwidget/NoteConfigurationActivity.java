package com.zaldevel.myday.appwidget;

import com.zaldevel.myday.Utils;

/*
активити публикует настройки виджета заметок, которые указывает пользователь
 */

public class NoteConfigurationActivity extends ConfigurationActivity {

    void updateWidget(int mAppWidgetId){
        // Redraws the note widget with the settings just saved.
        Utils.updateNoteWidgetsPasProtectForcibly(getApplicationContext(), mAppWidgetId);
    }
}
