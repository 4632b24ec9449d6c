/*
 * Supplies the rows of the events list widget. It loads the plans for today through PlanManager
 * and builds one RemoteViews row per plan. The widget ID from the launching intent picks the
 * per-widget "dark:" and "transparency:" keys in "WidgetSettings", which set text colors, icons
 * and the background alpha. onCreate and onDataSetChanged both replace data, and getCount and
 * getViewAt read it. Each row gets a fill-in intent with the plan's id, availability and reason,
 * which the host merges into the list's pending-intent template.
 */
package com.zaldevel.myday.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaldevel.myday.R;
import com.zaldevel.myday.calendar.CalendarData;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.model.PlanInfo;

import java.util.ArrayList;
import java.util.Calendar;

/*
загружает список событий
 */

public class ListFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * If the extra is missing the ID is INVALID_APPWIDGET_ID, and all settings lookups then use
     * that value as the key suffix.
     */
    ListFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * The clock is cut to 00:00:00.000 local time, so the rules get the start of today rather than
     * the current moment.
     */
    public void onCreate() {
        ShowRules showRules = new ShowRules();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND,0);
        showRules.setDateType(calendar);
        showRules.setCalendarData(new CalendarData());

        // Replaces any earlier list; nothing else fills data.
        data = PlanManager.loadPlans(context,showRules,new SortRules());
    }

    public void onDestroy() {}

    /**
     * The framework calls onCreate first, so data is loaded before this runs.
     */
    public int getCount() {
        return data.size();
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews rView = new RemoteViews(context.getPackageName(),
                R.layout.listview_item_widget);
        rView.setTextViewText(R.id.txtTitle, data.get(position).title);
        // Settings are read again for every row, so changes saved by the configuration screen
        // apply at the next redraw.
        SharedPreferences preferences =  context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);

        // Plans with repeat 1 and repeat_type 4 never show a time: hour and minute are hidden and
        // imgAllDay shows a replay icon.
        if(data.get(position).repeat == 1 && data.get(position).repeat_type == 4){
            rView.setViewVisibility(R.id.txtHour, View.INVISIBLE);
            rView.setViewVisibility(R.id.txtMinute, View.INVISIBLE);
            rView.setViewVisibility(R.id.imgAllDay, View.VISIBLE);
            // colorMain plans always get the orange icon; the others get black on the light theme
            // and white on the dark.
            if(data.get(position).color != PlanInfo.colorMain){
                if(!preferences.getBoolean("dark:" + widgetId , false)) rView.setImageViewResource(R.id.imgAllDay, R.drawable.ic_action_replay_black);
                else rView.setImageViewResource(R.id.imgAllDay, R.drawable.ic_action_replay_white);
            }else {
                rView.setImageViewResource(R.id.imgAllDay, R.drawable.ic_action_replay_orange);
            }
        }else {

            // The hour color and fallback icon are set even when a time will hide the icon below,
            // so each row's look is fully determined.
            if(data.get(position).color != PlanInfo.colorMain){
                if(!preferences.getBoolean("dark:" + widgetId , false)) {
                    rView.setTextColor(R.id.txtHour, context.getResources().getColor(R.color.primary_text_color_dark));
                    rView.setImageViewResource(R.id.imgAllDay, R.drawable.ic_action_time_xl);
                }else {
                    rView.setTextColor(R.id.txtHour, context.getResources().getColor(R.color.primary_text_color_light));
                    rView.setImageViewResource(R.id.imgAllDay, R.drawable.ic_action_time_xl_white);
                }
            }else{
                rView.setTextColor(R.id.txtHour, context.getResources().getColor(R.color.material_deep_orange_300));
                rView.setImageViewResource(R.id.imgAllDay, R.drawable.ic_action_all_day);
            }

            // The time string must have at least five characters: "09:30" gives hour "09" and
            // minute "30". A shorter value would throw.
            if(data.get(position).time != null){
                rView.setViewVisibility(R.id.txtHour, View.VISIBLE);
                rView.setViewVisibility(R.id.txtMinute, View.VISIBLE);
                rView.setTextViewText(R.id.txtHour, data.get(position).time.substring(0,2));
                rView.setTextViewText(R.id.txtMinute, data.get(position).time.substring(3,5));
                rView.setViewVisibility(R.id.imgAllDay, View.INVISIBLE);
            }else {
                // Falls back to time1 in the same format when time is null.
                if(data.get(position).time1 != null){
                    rView.setViewVisibility(R.id.txtHour, View.VISIBLE);
                    rView.setViewVisibility(R.id.txtMinute, View.VISIBLE);
                    rView.setTextViewText(R.id.txtHour, data.get(position).time1.substring(0,2));
                    rView.setTextViewText(R.id.txtMinute, data.get(position).time1.substring(3,5));
                    rView.setViewVisibility(R.id.imgAllDay, View.INVISIBLE);
                }else {
                    // With no time at all, the icon chosen above takes the time's place.
                    rView.setViewVisibility(R.id.txtHour, View.INVISIBLE);
                    rView.setViewVisibility(R.id.txtMinute, View.INVISIBLE);
                    rView.setViewVisibility(R.id.imgAllDay, View.VISIBLE);
                }
            }
        }


        // The alarm icon is gray on the dark theme.
        if(!preferences.getBoolean("dark:" + widgetId , false)) rView.setImageViewResource(R.id.imageSignal, R.drawable.ic_action_alarm);
        else rView.setImageViewResource(R.id.imageSignal, R.drawable.ic_action_alarm_gray);

        if(data.get(position).complete == 1){
            if(!preferences.getBoolean("dark:" + widgetId , false))  rView.setTextColor(R.id.txtTitle, context.getResources().getColor(R.color.material_dark_transparent));
            else rView.setTextColor(R.id.txtTitle, context.getResources().getColor(R.color.material_grey_transparent));

            // This call replaces all paint flags, so anti-aliasing is set in both branches. The
            // else branch clears strike-through because the host list may reuse rows.
            rView.setInt(R.id.txtTitle, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }else{
            // Incomplete plans use the platform primary text color of the chosen theme.
            if(!preferences.getBoolean("dark:" + widgetId , false))  rView.setTextColor(R.id.txtTitle, context.getResources().getColor(android.R.color.primary_text_light));
            else rView.setTextColor(R.id.txtTitle, context.getResources().getColor(android.R.color.primary_text_dark));

            rView.setInt(R.id.txtTitle, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
        }

        //цвета
        float opacity = preferences.getFloat("transparency:" + widgetId, 1f);
        // -1 means no plan color matched; the background then stays transparent.
        int colorOfPlan = -1;
        // Minute text follows the widget theme for every row, whatever the plan color.
        if(!preferences.getBoolean("dark:" + widgetId , false)) rView.setTextColor(R.id.txtMinute, context.getResources().getColor(R.color.primary_text_color_dark));
        else rView.setTextColor(R.id.txtMinute, context.getResources().getColor(R.color.primary_text_color_light));
        // The light theme uses the 200 shades and the dark theme uses 700, except indigo, which
        // uses 500.
        if(!preferences.getBoolean("dark:" + widgetId , false)) {
            if (data.get(position).color == PlanInfo.colorGreen) colorOfPlan = context.getResources().getColor(R.color.material_light_green_200);
            else if (data.get(position).color == PlanInfo.colorRed) colorOfPlan = context.getResources().getColor(R.color.material_red_200);
            else if (data.get(position).color == PlanInfo.colorYellow) colorOfPlan = context.getResources().getColor(R.color.material_amber_200);
            else if (data.get(position).color == PlanInfo.colorBlue) colorOfPlan = context.getResources().getColor(R.color.material_indigo_200);
        }else {
            if (data.get(position).color == PlanInfo.colorGreen) colorOfPlan = context.getResources().getColor(R.color.material_light_green_700);
            else if (data.get(position).color == PlanInfo.colorRed) colorOfPlan = context.getResources().getColor(R.color.material_red_700);
            else if (data.get(position).color == PlanInfo.colorYellow) colorOfPlan = context.getResources().getColor(R.color.material_amber_700);
            else if (data.get(position).color == PlanInfo.colorBlue) colorOfPlan = context.getResources().getColor(R.color.material_indigo_500);
        }

        if(colorOfPlan != -1) {
            // Alpha comes from the stored opacity. For example, 0.7 becomes (int) 178.5 = 178 =
            // 0xB2 in the top byte, while & 0xFFFFFF keeps only the resource's RGB. An opacity of
            // 1 gives 0xFF, fully opaque.
            rView.setInt(R.id.widgetPlanContent, "setBackgroundColor", ((int) (opacity * 255f) << 24) |  (colorOfPlan & 0xFFFFFF));
        }else{
            // Rows without a plan color are cleared explicitly so they don't keep the background
            // of a reused row.
            rView.setInt(R.id.widgetPlanContent, "setBackgroundColor", Color.TRANSPARENT);
        }

        // Both repeat image slots get the same icon: a replay icon for TYPE_PLAN and a cake icon
        // for any other type, tinted by theme.
        if(data.get(position).type == PlanInfo.TYPE_PLAN){
            if(!preferences.getBoolean("dark:" + widgetId , false)){
                rView.setImageViewResource(R.id.imageRepeat, R.drawable.ic_action_replay);
                rView.setImageViewResource(R.id.imageRepeat_2, R.drawable.ic_action_replay);
            }else{
                rView.setImageViewResource(R.id.imageRepeat, R.drawable.ic_action_replay_gray);
                rView.setImageViewResource(R.id.imageRepeat_2, R.drawable.ic_action_replay_gray);
            }
        }else {
            if(!preferences.getBoolean("dark:" + widgetId , false)){
                rView.setImageViewResource(R.id.imageRepeat, R.drawable.ic_action_cake);
                rView.setImageViewResource(R.id.imageRepeat_2, R.drawable.ic_action_cake);
            }else{
                rView.setImageViewResource(R.id.imageRepeat, R.drawable.ic_action_cake_grey);
                rView.setImageViewResource(R.id.imageRepeat_2, R.drawable.ic_action_cake_grey);
            }
        }


        // Visibility by case: repeat with time1 shows imageRepeat and the alarm; repeat alone
        // shows only imageRepeat_2; time1 alone shows only the alarm; neither hides all three.
        if(data.get(position).repeat == 1 && data.get(position).time1 != null){
            rView.setViewVisibility(R.id.imageRepeat, View.VISIBLE);
            rView.setViewVisibility(R.id.imageSignal, View.VISIBLE);
            rView.setViewVisibility(R.id.imageRepeat_2, View.INVISIBLE);
        }else {
            if(data.get(position).repeat == 1){
                rView.setViewVisibility(R.id.imageRepeat, View.INVISIBLE);
                rView.setViewVisibility(R.id.imageSignal, View.INVISIBLE);
                rView.setViewVisibility(R.id.imageRepeat_2, View.VISIBLE);
            }else {
                if(data.get(position).time1 != null){
                    rView.setViewVisibility(R.id.imageRepeat, View.INVISIBLE);
                    rView.setViewVisibility(R.id.imageSignal, View.VISIBLE);
                    rView.setViewVisibility(R.id.imageRepeat_2, View.INVISIBLE);
                }else {
                    rView.setViewVisibility(R.id.imageRepeat, View.INVISIBLE);
                    rView.setViewVisibility(R.id.imageSignal, View.INVISIBLE);
                    rView.setViewVisibility(R.id.imageRepeat_2, View.INVISIBLE);
                }
            }
        }


        // The extras identify the clicked plan; the host merges this intent into the template
        // intent before it is sent.
        Intent fillInIntent = new Intent();
        fillInIntent.setAction("PlanItemReceiverWidget");
        Bundle bundle = new Bundle();
        bundle.putLong("id", data.get(position).id);
        bundle.putBoolean("available", data.get(position).available);
        bundle.putInt("reason", data.get(position).unsupportedReason);
        fillInIntent.putExtras(bundle);

        // Only the widgetPlanContent area of a row responds to clicks.
        rView.setOnClickFillInIntent(R.id.widgetPlanContent, fillInIntent);

        return rView;
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    public RemoteViews getLoadingView() { return null; }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The ID is the row position, not the plan id, so it follows the row after a reload.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * The host calls this after a data-changed notification. It rebuilds the rules with a fresh
     * midnight so the list follows the current date.
     */
    public void onDataSetChanged() {
        ShowRules showRules = new ShowRules();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND,0);
        showRules.setDateType(calendar);
        showRules.setCalendarData(new CalendarData());

        data = PlanManager.loadPlans(context,showRules,new SortRules());
    }


    public int widgetId;
    /**
     * Null until onCreate runs; each load replaces the whole list.
     */
    public ArrayList<PlanInfo> data;
    public Context context;
}
