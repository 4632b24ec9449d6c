/*
 * Supplies the rows of the notes list widget. It loads notes through NoteManager with default
 * ShowRules and builds one RemoteViews row per note showing its title. The per-widget "dark:" and
 * "transparency:" keys in "WidgetSettings", chosen by the widget ID from the launching intent, set
 * the title color and the background shade and alpha. onCreate and onDataSetChanged both replace
 * data, which getCount and getViewAt read. Each row's fill-in intent carries the note's id for the
 * provider's click template.
 */
package com.zaldevel.myday.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaldevel.myday.R;
import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.model.NoteInfo;

import java.util.ArrayList;

/*
загружает список заметок
 */

public class NoteListFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * With no extra the ID is INVALID_APPWIDGET_ID, and lookups use that value as the key suffix.
     */
    NoteListFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public void onCreate() {
        ShowRules showRules = new ShowRules();

        // Default ShowRules are used; unlike the events factory, no date is set.
        data = NoteManager.loadNotes(context,showRules);
    }

    public void onDestroy() {}

    /**
     * The framework runs onCreate before this, so data is already loaded.
     */
    public int getCount() {
        return data.size();
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews rView = new RemoteViews(context.getPackageName(),
                R.layout.note_listview_item_widget);
        rView.setTextViewText(R.id.txtTitle, data.get(position).title);
        SharedPreferences preferences = context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);

        //цвета
        float opacity = preferences.getFloat("transparency:" + widgetId, 1f);
        // -1 means no note color matched, so the background is made transparent below.
        int colorOfPlan = -1;
        if(!preferences.getBoolean("dark:" + widgetId , false))  rView.setTextColor(R.id.txtTitle, context.getResources().getColor(android.R.color.primary_text_light));
        else rView.setTextColor(R.id.txtTitle, context.getResources().getColor(android.R.color.primary_text_dark));
        // Uses the same shades as the events widget: 200 on the light theme, 700 on the dark
        // (indigo 500).
        if(!preferences.getBoolean("dark:" + widgetId , false)) {
            if (data.get(position).color == NoteInfo.colorGreen) colorOfPlan = context.getResources().getColor(R.color.material_light_green_200);
            else if (data.get(position).color == NoteInfo.colorRed) colorOfPlan = context.getResources().getColor(R.color.material_red_200);
            else if (data.get(position).color == NoteInfo.colorYellow) colorOfPlan = context.getResources().getColor(R.color.material_amber_200);
            else if (data.get(position).color == NoteInfo.colorBlue) colorOfPlan = context.getResources().getColor(R.color.material_indigo_200);
        }else {
            if (data.get(position).color == NoteInfo.colorGreen) colorOfPlan = context.getResources().getColor(R.color.material_light_green_700);
            else if (data.get(position).color == NoteInfo.colorRed) colorOfPlan = context.getResources().getColor(R.color.material_red_700);
            else if (data.get(position).color == NoteInfo.colorYellow) colorOfPlan = context.getResources().getColor(R.color.material_amber_700);
            else if (data.get(position).color == NoteInfo.colorBlue) colorOfPlan = context.getResources().getColor(R.color.material_indigo_500);
        }

        if(colorOfPlan != -1) {
            // Opacity 0.5 becomes (int) 127.5 = 127 = 0x7F alpha over the resource's RGB; the
            // default of 1 gives 0xFF.
            rView.setInt(R.id.widgetPlanContent, "setBackgroundColor", ((int) (opacity * 255f) << 24) |  (colorOfPlan & 0xFFFFFF));
        }else{
            rView.setInt(R.id.widgetPlanContent, "setBackgroundColor", Color.TRANSPARENT);
        }


        Intent fillInIntent = new Intent();
        fillInIntent.setAction("NoteItemReceiverWidget");
        // Only the id is added here; its action matches the action of the provider's template
        // intent.
        fillInIntent.putExtra("id", data.get(position).id);

        rView.setOnClickFillInIntent(R.id.widgetPlanContent, fillInIntent);

        return rView;
    }

    public RemoteViews getLoadingView() { return null; }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The ID is the row position, not the note id.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Called after a data-changed notification; reloads the notes with fresh default rules.
     */
    public void onDataSetChanged() {
        ShowRules showRules = new ShowRules();

        data = NoteManager.loadNotes(context,showRules);
    }


    public int widgetId;
    /**
     * Null until onCreate runs; each load replaces the whole list.
     */
    public ArrayList<NoteInfo> data;
    public Context context;
}
