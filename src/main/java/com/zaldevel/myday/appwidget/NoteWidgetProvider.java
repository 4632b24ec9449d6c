/*
 * Supplies the note widget's pieces to its LockWidget base. It connects the list to
 * NoteListService and sends the add, voice and lock buttons and list-item clicks as broadcasts
 * back to this provider, each with its own action. It also pushes partial updates to every note
 * widget instance. The methods only configure the RemoteViews they receive. The voice button
 * appears only when that widget's "voiceButton:" setting is true.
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

/*
провайдер виджета заметок
 */

public class NoteWidgetProvider extends LockWidget {
    void setList(RemoteViews rView, Context context, int appWidgetId){
        // Устанавливаем сервис NoteListService.
        Intent adapter = new Intent(context, NoteListService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are ignored when intents are compared, so storing the intent's own URI as data
        // makes each widget ID's intent distinct. The host then binds a separate factory per
        // widget instead of reusing one.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

        // Устанавливаем ListView.
        rView.setRemoteAdapter(R.id.lvList, adapter);

        // The empty view shows this notes-specific text whenever the list has no rows.
        rView.setTextViewText(R.id.empty_view_2, context.getResources().getString(R.string.note_widget_empty));
        rView.setViewVisibility(R.id.empty_view, View.VISIBLE);
        rView.setEmptyView(R.id.lvList, R.id.empty_view_layout);
    }

    /**
     * The broadcasts use distinct actions, so request code 0 and flags 0 still give each button
     * its own PendingIntent.
     */
    void setAddBtn(RemoteViews rView, Context context){
        Intent addNewItem = new Intent(context, NoteWidgetProvider.class);
        addNewItem.setAction("NoteAddButtonReceiverWidget");
        rView.setOnClickPendingIntent(R.id.widget_button_add, PendingIntent.getBroadcast(context, 0,
                addNewItem, 0));
    }

    /**
     * The setting is per widget and defaults to hidden. GONE also frees the button's space in the
     * layout.
     */
    void setVoiceBtn(RemoteViews rView, Context context, int appWidgetId){

        SharedPreferences preferences =  context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
        boolean isAddVoiceButton = preferences.getBoolean("voiceButton:" + appWidgetId , false);
        if(isAddVoiceButton){
            rView.setViewVisibility(R.id.widget_button_voice, View.VISIBLE);
            Intent addVoiceItem = new Intent(context, NoteWidgetProvider.class);
            addVoiceItem.setAction("NoteVoiceButtonReceiverWidget");
            rView.setOnClickPendingIntent(R.id.widget_button_voice, PendingIntent.getBroadcast(context, 0,
                    addVoiceItem, 0));
        }else {
            rView.setViewVisibility(R.id.widget_button_voice, View.GONE);
        }
    }

    /**
     * NoteListFactory's per-row fill-in intents add the note id to this template, so one
     * PendingIntent serves every row.
     */
    void setListClick(RemoteViews rView, Context context, int appWidgetId){
        Intent intentItem = new Intent(context, NoteWidgetProvider.class);
        intentItem.setAction("NoteItemReceiverWidget");
        rView.setPendingIntentTemplate(R.id.lvList, PendingIntent.getBroadcast(context, 0,
                intentItem, 0));
    }

    /**
     * Redraws every instance of this provider, not just the one whose button was pressed.
     */
    void lockButtonReceiver(Context context){
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, NoteWidgetProvider.class);
        int[] widgetID = mgr.getAppWidgetIds(cn);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int i = 0; i < widgetID.length; i++) {
            updateWidgetPasForcibly(context, appWidgetManager, widgetID[i]);
        }
    }

    void updateAppWidget(Context context, RemoteViews rView){
        // Every instance of this provider gets these changes at once; the rest of its views stay.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(new ComponentName(context, NoteWidgetProvider.class)), rView);
    }

    /**
     * Each tap sends the "LockButtonReceiverWidget" broadcast to this provider.
     */
    void setLockBtn(RemoteViews rView, Context context, int appWidgetId){
        Intent lockItem = new Intent(context, NoteWidgetProvider.class);
        lockItem.setAction("LockButtonReceiverWidget");
        rView.setOnClickPendingIntent(R.id.widget_button_lock, PendingIntent.getBroadcast(context, 0,
                lockItem, 0));
    }
}
