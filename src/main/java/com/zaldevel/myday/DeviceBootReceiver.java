/*
 * On any broadcast, loads plans with default show and sort rules, cancels notifications and
 * restarts them for those plans, and re-arms the widget update alarm. On Android O and later it
 * also schedules the remote calendar change job.
 */
package com.zaldevel.myday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.data.remote.RemoteCalendarChangeJob;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.notification.NotificationUtils;

import java.util.ArrayList;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<PlanInfo> planInfos = PlanManager.loadPlans(context.getApplicationContext(), new ShowRules(), new SortRules());

        NotificationUtils.cancelNotify(context);
        NotificationUtils.restartNotify(context, true, planInfos);

        Utils.setWidgetUpdateAlarm(context);

        // The job is scheduled only on API level 26 and higher.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            RemoteCalendarChangeJob.schedule(context);
    }
}
