/*
 * Fills in the list, buttons and click actions of the home-screen widgets served by this provider,
 * through hooks it overrides from LockWidget. List rows come from ListService. The add, voice,
 * lock and row clicks all send broadcasts back to this same provider class, each with its own
 * action string. A refresh either rebuilds every instance through updateWidgetPasForcibly or
 * merges a partial RemoteViews into all of them.
 */
package com.zaldevel.myday.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.zaldevel.myday.R;

public class WidgetProvider extends LockWidget{

    @Override
    void setList(RemoteViews remoteViews, Context context, int appWidgetId) {

        Intent intent = new Intent(context, ListService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI, which includes the widget id extra, becomes its data.
        // Intent.filterEquals ignores extras, so without this line every widget would share one
        // list adapter.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.lvList, intent);
        // When ListService supplies no rows, the list is replaced by empty_view_layout, which
        // shows the widget_empty text.
        remoteViews.setTextViewText(R.id.empty_view_2, context.getResources().getString(R.string.widget_empty));
        remoteViews.setViewVisibility(R.id.empty_view, View.VISIBLE);
        remoteViews.setEmptyView(R.id.lvList, R.id.empty_view_layout);
    }

    @Override
    void setAddBtn(RemoteViews remoteViews, Context context) {

        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("PlanAddButtonReceiverWidget");
        PendingIntent pendingIntent=
                PendingIntent.getBroadcast(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_button_add, pendingIntent);
    }

    @Override
    void setVoiceBtn(RemoteViews remoteViews, Context context, int appWidgetId) {

        SharedPreferences pref =
                context.getSharedPreferences("WidgetSettings",
                        Context.MODE_PRIVATE);

        // The voice setting is kept per widget under "voiceButton:<id>". A widget that was never
        // configured reads false, so its button is GONE and takes no space.
        boolean voice = pref.getBoolean("voiceButton:" + appWidgetId, false);
        if (voice) {
            remoteViews.setViewVisibility(R.id.widget_button_voice, View.VISIBLE);
            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction("PlanVoiceButtonReceiverWidget");
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_voice, pendingIntent);
        } else {
            remoteViews.setViewVisibility(R.id.widget_button_voice,View.GONE);
        }
    }

    @Override
    void setListClick(RemoteViews remoteViews, Context context, int appWidgetId) {

        Intent toastIntent = new Intent(context, WidgetProvider.class);
        toastIntent.setAction("PlanItemReceiverWidget");
        PendingIntent toastPendingIntent =
                PendingIntent.getBroadcast(context, 0, toastIntent, 0);
        // Only a template is set here; each list row adds its own fill-in extras, which are merged
        // into this broadcast when the row is tapped.
        remoteViews.setPendingIntentTemplate(R.id.lvList, toastPendingIntent);
    }

    @Override
    void lockButtonReceiver(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        // Every live instance of this provider is refreshed, not just the one whose lock button
        // was tapped.
        int appWidgetIds[] = manager.getAppWidgetIds(componentName);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateWidgetPasForcibly(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    void updateAppWidget(Context context, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        // A partial update merges these views into each instance's current layout instead of
        // replacing it, so remoteViews may carry only the changed parts.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    @Override
    void setLockBtn(RemoteViews remoteViews, Context context, int appWidgetId) {

        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("LockButtonReceiverWidget");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_button_lock, pendingIntent);
    }
}
