/*
 * Runs only when the "cal_sync_boolean" flag in the "Settings" preferences is true: it cancels
 * notifications, broadcasts a plan-list refresh, reschedules notifications from a fresh load of
 * every plan, and then refreshes the widgets.
 */
package com.zaldevel.myday.data.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldevel.myday.Utils;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.notification.NotificationUtils;

@Deprecated
public class RemoteCalendarChangeReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Utils.log("receive");
		if (context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("cal_sync_boolean", false)
				&& "paid".equals("paid"))
		{
			NotificationUtils.cancelNotify(context);
			// The broadcast sets only its action and carries no extras.
			Intent dataBaseChanged = new Intent();
			dataBaseChanged.setAction("ACTION_UPDATE_PLAN_LIST_INTENT");
			context.sendBroadcast(dataBaseChanged);
			NotificationUtils.restartNotify(context, false, PlanManager.loadPlans(context.getApplicationContext(), new ShowRules(), new SortRules()));
			Utils.updateWidgets(context);
		}
	}
}
