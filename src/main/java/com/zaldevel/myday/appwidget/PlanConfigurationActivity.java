package com.zaldevel.myday.appwidget;

import com.zaldevel.myday.Utils;

/*
активити публикует настройки виджета событий, которые указывает пользователь
 */

public class PlanConfigurationActivity extends ConfigurationActivity {


    void updateWidget(int mAppWidgetId){
        // Redraws the plan widget with the settings just saved.
        Utils.updatePlanWidgetsPasProtectForcibly(getApplicationContext(), mAppWidgetId);
    }
}
