/*
 * Abstract RecyclerView adapter that draws each plan as a card. A card can show a day header, the
 * time or an all-day icon, a repeat or type icon, an alarm marker, completion styling, a theme
 * color and a calendar name. Headers appear only where a row's date differs from the row above, so
 * the list is expected in date order. Subclasses handle taps through onItemClick and reload in
 * onDataUpdateByInternalExecution, which follows a match-badge web refresh that saved a change. A
 * swipe deletes the plan, reschedules notifications from all stored plans, refreshes widgets and
 * broadcasts a list update, with undo through a Snackbar; long-press drag is off.
 */
package com.zaldevel.myday.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zaldevel.myday.R;
import com.zaldevel.myday.Utils;
import com.zaldevel.myday.adapter.itemTouchHelper.ItemTouchHelperAdapter;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.data.remote.RemotePlanManager;
import com.zaldevel.myday.events.world_cup_2018.MatchInfo;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.notification.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the plan list and the activity across binds. A subclass must supply the click and reload
 * callbacks.
 */
public abstract class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> implements ItemTouchHelperAdapter {

    private ArrayList<PlanInfo> planList;
    private FragmentActivity activity;
    /**
     * When false, no row shows the match badge, whatever its external_id holds.
     */
    private boolean isExternalEventBadgesAvailable;

    public PlanAdapter(ArrayList<PlanInfo> planList, FragmentActivity activity, boolean isExternalEventBadgesAvailable) {
        this.planList = planList;
        this.activity = activity;
        this.isExternalEventBadgesAvailable = isExternalEventBadgesAvailable;
    }

    @Override
    public int getItemCount() {
        return planList.size();
    }

    @Override
    public void onBindViewHolder(PlanViewHolder planViewHolder, int i) {
        int pos = planViewHolder.getAdapterPosition();

        // Final so the listeners created below can capture this plan.
        final PlanInfo ci = planList.get(pos);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();

        // Plans with colorMain get orange hour text. Every other color takes the theme's primary
        // text color.
        if (ci.color != PlanInfo.colorMain) {
            theme.resolveAttribute(R.attr.textColorPrimary, typedValue, true);

            planViewHolder.vHour.setTextColor(typedValue.data);

            planViewHolder.vAllDay.setImageResource(R.drawable.ic_action_time_xl);
        } else {
            planViewHolder.vHour.setTextColor(activity.getResources().getColor(R.color.material_deep_orange_300));

            planViewHolder.vAllDay.setImageResource(R.drawable.ic_action_all_day);
        }

        planViewHolder.vName.setText(ci.title);

        // A plan with repeat 1 and repeat_type 4 hides the clock digits and shows the orange
        // replay icon in the all-day slot instead.
        if (ci.repeat == 1 && ci.repeat_type == 4) {
            planViewHolder.vHour.setVisibility(View.INVISIBLE);
            planViewHolder.vMinute.setVisibility(View.INVISIBLE);
            planViewHolder.vAllDay.setVisibility(View.VISIBLE);
            planViewHolder.vAllDay.setImageResource(R.drawable.ic_action_replay_orange);
        } else {
            planViewHolder.vAllDay.setImageResource(R.drawable.ic_action_all_day);
            // time wins over time1. Both are read as fixed-width text with the hour in characters
            // 0-1 and the minutes in 3-4, so "09:30" gives "09" and "30". With neither set, the
            // all-day icon is shown.
            if(ci.time != null) {
                planViewHolder.vHour.setVisibility(View.VISIBLE);
                planViewHolder.vMinute.setVisibility(View.VISIBLE);

                planViewHolder.vHour.setText(ci.time.substring(0, 2));
                planViewHolder.vMinute.setText(ci.time.substring(3, 5));
                planViewHolder.vAllDay.setVisibility(View.INVISIBLE);
            } else if(ci.time1 != null) {
                planViewHolder.vHour.setVisibility(View.VISIBLE);
                planViewHolder.vMinute.setVisibility(View.VISIBLE);

                planViewHolder.vHour.setText(ci.time1.substring(0, 2));
                planViewHolder.vMinute.setText(ci.time1.substring(3, 5));
                planViewHolder.vAllDay.setVisibility(View.INVISIBLE);
            } else {
                planViewHolder.vHour.setVisibility(View.INVISIBLE);
                planViewHolder.vMinute.setVisibility(View.INVISIBLE);
                planViewHolder.vAllDay.setVisibility(View.VISIBLE);
            }
        }

        // The first row has no predecessor, so the comparison with null fails and it always gets a
        // header. Later rows get one only when their date string differs from the row above.
        PlanInfo ci_before = (pos >= 1) ? planList.get(pos - 1):null;

        if (ci.date.equals((ci_before == null) ? null : ci_before.date)) {
            planViewHolder.lDayHeader.setVisibility(View.GONE);
        } else {
            planViewHolder.lDayHeader.setVisibility(View.VISIBLE);

            int day = Utils.getDayFromDateString(ci.date);
            int month = Utils.getMonthFromDateString(ci.date);
            int year = Utils.getYearFromDateString(ci.date);

            // The header date is set on a fresh Calendar for the current moment. Calendar months
            // start at 0, so month 3 from the string becomes 2.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.MONTH, month-1);
            c.set(Calendar.YEAR, year);

            Calendar now = Calendar.getInstance();

            // %tB gives the full month name in the default locale. The year is appended only when
            // it differs from the current year, so a plan in another year reads like "March"
            // followed by its year.
            String month_str = String.format(Locale.getDefault(), "%tB", c);
            if (now.get(Calendar.YEAR) != year) {
                month_str += " " + String.valueOf(year);
            }

            String day_str = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            // EE yields the short weekday name in the default locale.
            String day_of_week_str = new SimpleDateFormat("EE", Locale.getDefault()).format(c.getTime());

            planViewHolder.vDay.setText(day_str);
            planViewHolder.vMonth.setText(month_str + ", ");
            planViewHolder.vDayOfWeek.setText(day_of_week_str);
        }

        // The 30dp right margin on the repeat icon is restored on every bind because a recycled
        // holder may still carry the zero margin set further down.
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)planViewHolder.vRepeat.getLayoutParams());
        params.setMargins(0, 0, Utils.dpToPixels(30, planViewHolder.vRepeat.getContext()), 0);
        planViewHolder.vRepeat.setLayoutParams(params);

        // Only repeating plans show the gray replay icon. Any other type always shows the cake
        // icon.
        if (ci.type == PlanInfo.TYPE_PLAN) {
            if (ci.repeat == 0) {
                planViewHolder.vRepeat.setVisibility(View.INVISIBLE);
            } else {
                planViewHolder.vRepeat.setVisibility(View.VISIBLE);
            }
            planViewHolder.vRepeat.setImageResource(R.drawable.ic_action_replay_gray);
        } else {
            planViewHolder.vRepeat.setVisibility(View.VISIBLE);
            planViewHolder.vRepeat.setImageResource(R.drawable.ic_action_cake_grey);
        }

        // The signal icon marks plans that have time1 set.
        if (ci.time1 == null) {
            planViewHolder.vSignal.setVisibility(View.INVISIBLE);
        } else {
            planViewHolder.vSignal.setVisibility(View.VISIBLE);
        }

        // Completed or unavailable plans use the darker text color with strike-through. The flag
        // is set or cleared bitwise so the view's other paint flags are kept.
        if (ci.complete != 1 && ci.available) {
            theme.resolveAttribute(R.attr.textColorPrimary, typedValue, true);
            planViewHolder.vName.setTextColor(typedValue.data);
            planViewHolder.vName.setPaintFlags(planViewHolder.vName.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            theme.resolveAttribute(R.attr.textColorDarker, typedValue, true);
            planViewHolder.vName.setTextColor(typedValue.data);
            planViewHolder.vName.setPaintFlags(planViewHolder.vName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // A separate TypedValue holds the card color. If the color matches no constant, data stays
        // 0 and the card background is fully transparent.
        TypedValue colorValue = new TypedValue();

        if (ci.color == PlanInfo.colorGreen) {
            theme.resolveAttribute(R.attr.colorGreen, colorValue, true);
        } else if (ci.color == PlanInfo.colorRed) {
            theme.resolveAttribute(R.attr.colorRed, colorValue, true);
        } else if (ci.color == PlanInfo.colorYellow) {
            theme.resolveAttribute(R.attr.colorYellow, colorValue, true);
        } else if (ci.color == PlanInfo.colorBlue) {
            theme.resolveAttribute(R.attr.colorBlue, colorValue, true);
        } else if (ci.color == PlanInfo.colorMain) {
            theme.resolveAttribute(R.attr.cardBackground, colorValue, true);
        }

        planViewHolder.vCard.setCardBackgroundColor(colorValue.data);

        // A calendarId of -1 skips the lookup, and the name's color depends on whether the card
        // uses colorMain. In every other case the text is cleared so a recycled holder does not
        // show a stale name.
        if(ci.calendarId != -1) {
            String calendarName = RemotePlanManager.getCalendarNameById(planViewHolder.lPlanContent.getContext(), ci.calendarId);
            if(calendarName != null) {
                planViewHolder.vCalendarName.setText(calendarName);
                if(ci.color != PlanInfo.colorMain) {
                    theme.resolveAttribute(R.attr.textColorSecond, colorValue, true);
                    planViewHolder.vCalendarName.setTextColor(colorValue.data);
                } else {
                    theme.resolveAttribute(R.attr.textColorThird, colorValue, true);
                    planViewHolder.vCalendarName.setTextColor(colorValue.data);
                }
            } else {
                planViewHolder.vCalendarName.setText("");
            }
        } else {
            planViewHolder.vCalendarName.setText("");
        }

        // With the repeat icon shown and the signal icon hidden, the 30dp right margin is dropped.
        // The check reads the visibilities set above, so it must stay after them.
        if (planViewHolder.vRepeat.getVisibility() == View.VISIBLE &&
                planViewHolder.vSignal.getVisibility() == View.INVISIBLE) {
            params = ((RelativeLayout.LayoutParams)planViewHolder.vRepeat.getLayoutParams());
            params.setMargins(0, 0, 0, 0);
            planViewHolder.vRepeat.setLayoutParams(params);
        }

        // Taps on the plan body hand the bound plan to the subclass.
        planViewHolder.lPlanContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(ci);
            }
        });

        // The badge shows only when badges are enabled and external_id has "1" as its first
        // "#"-separated field. The second field is appended to the matches path, so "1#42"
        // requests match 42.
        if(ci.external_id != null && ci.external_id.split("#")[0].equals("1") && isExternalEventBadgesAvailable) {
            planViewHolder.vWorldCup.setVisibility(View.VISIBLE);

            planViewHolder.vWorldCup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new request queue is created on each tap and stopped once its request ends.
                    final RequestQueue queue = Volley.newRequestQueue(activity);

                    String url = "https://worldcup.sfg.io/matches/" + ci.external_id.split("#")[1];
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The response is a JSON array, and its first element is parsed
                                // into MatchInfo, which merges the match data with ci into a
                                // PlanInfo. An equal result only raises a no-changes toast.
                                // Otherwise the plan is saved and the subclass reloads. A JSON
                                // error is printed and shows nothing to the user.
                                JSONObject json = new JSONArray(response).getJSONObject(0);
                                MatchInfo mi = new MatchInfo(json);

                                if (mi.toPlanInfo(activity, ci).equals(ci)) {
                                    Toast.makeText(activity, R.string.no_changes, Toast.LENGTH_LONG).show();
                                } else {
                                    PlanManager.updatePlan(activity, mi.toPlanInfo(activity, ci));
                                    onDataUpdateByInternalExecution();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley error, not only a lost connection, shows the no-internet
                            // message.
                            Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();
                        }
                    });

                    // Caching is off so each tap fetches the current match data.
                    stringRequest.setShouldCache(false);
                    queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
                        @Override
                        public void onRequestFinished(Request<String> request) {
                            queue.stop();
                        }
                    });
                    queue.add(stringRequest);
                }
            });
        } else {
            planViewHolder.vWorldCup.setVisibility(View.GONE);
        }
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.card, viewGroup, false);
        return new PlanViewHolder(itemView, i);
    }

    /**
     * Left empty because long-press drag is off, so this adapter has no order to persist.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    /**
     * position and ci are final so the undo listener can still use them after the row is removed.
     */
    @Override
    public void onItemDismiss(final int position) {
        final PlanInfo ci = planList.get(position);
        // The row may be an occurrence copy, so undo brings back the plan as it is stored.
        final PlanInfo stored = PlanManager.loadPlanById(activity.getApplicationContext(), ci.id);

        // After the deletion, notifications are cancelled and rescheduled from all stored plans,
        // so none stays scheduled for the deleted plan. The broadcast reloads the calendar.
        PlanManager.deletePlan(activity.getApplicationContext(), ci.id);
        planList.remove(position);
        notifyDataSetChanged();
        NotificationUtils.cancelNotify(activity.getApplicationContext());
        NotificationUtils.restartNotify(activity.getApplicationContext(), false, PlanManager.loadPlans(activity.getApplicationContext(), new ShowRules(), new SortRules()));
        Utils.updateWidgets(activity.getApplicationContext());
        activity.sendBroadcast(new Intent("ACTION_UPDATE_PLAN_LIST_INTENT"));

        Snackbar.make(activity.findViewById(R.id.bottom_navigation),
                activity.getResources().getString(R.string.item_deleted), Snackbar.LENGTH_LONG)
                .setAction(activity.getResources().getString(android.R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo inserts the stored plan as a new row and keeps the new id. It then
                        // puts the row back at its old index, reschedules notifications again and
                        // reloads the list and the calendar.
                        ci.id = PlanManager.insertPlan(activity.getApplicationContext(), stored);
                        // The object put back is ci, the row as it was displayed, while storage
                        // received stored. The two share only the new id.
                        planList.add(position, ci);
                        notifyDataSetChanged();
                        NotificationUtils.cancelNotify(activity.getApplicationContext());
                        NotificationUtils.restartNotify(activity.getApplicationContext(), false, PlanManager.loadPlans(activity.getApplicationContext(), new ShowRules(), new SortRules()));
                        Utils.updateWidgets(activity.getApplicationContext());
                        activity.sendBroadcast(new Intent("ACTION_UPDATE_PLAN_LIST_INTENT"));
                    }
                })
                .show();
    }

    @Override
    public long getItemId(int position) {
        return planList.get(position).id;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    /**
     * The new list replaces the old reference and every row is rebound. Day headers assume the new
     * list is sorted by date.
     */
    public void setPlanList(ArrayList<PlanInfo> new_list) {
        this.planList = new_list;
        notifyDataSetChanged();
    }

    /**
     * Returns the first index whose date is today or later, compared against today's midnight. It
     * returns -1 if every plan is in the past or the list is empty. Because it stops at the first
     * match, it relies on date order.
     */
    public int findFirstPositionInFuture() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < planList.size(); i++) {
            Calendar ci_date = Utils.getCalendarDate(planList.get(i).date);

            if (ci_date.getTimeInMillis() >= today.getTimeInMillis()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Linear scan for the first plan with this id. It returns -1 when none matches.
     */
    public int findPosById(long id) {
        int pos = -1;

        for (int i = 0; i < planList.size(); i++) {
            if (planList.get(i).id == id) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    /**
     * Receives the plan bound to the tapped row.
     */
    public abstract void onItemClick(PlanInfo plan);

    /**
     * Called after a match refresh has saved a changed plan, so the subclass can reload its list.
     */
    public abstract void onDataUpdateByInternalExecution();

    public static class PlanViewHolder extends RecyclerView.ViewHolder {

        protected CardView vCard;
        protected TextView vName;
        protected ImageView vRepeat;
        protected ImageView vSignal;
        protected RelativeLayout lDayHeader;
        protected RelativeLayout lPlanContent;
        protected TextView vDay;
        protected TextView vMonth;
        protected TextView vDayOfWeek;
        protected TextView vHour;
        protected TextView vMinute;
        protected ImageView vAllDay;
        protected TextView vCalendarName;
        protected RelativeLayout vWorldCup;

        public PlanViewHolder(View itemView, int type) {
            super(itemView);

            vCard = itemView.findViewById(R.id.card_view);
            vName = itemView.findViewById(R.id.txtTitle);
            vRepeat = itemView.findViewById(R.id.imageRepeat);
            vSignal = itemView.findViewById(R.id.imageSignal);
            lDayHeader = itemView.findViewById(R.id.dayHeader);
            lPlanContent = itemView.findViewById(R.id.planContent);
            vDay = itemView.findViewById(R.id.txtDay);
            vMonth = itemView.findViewById(R.id.txtMonth);
            vDayOfWeek = itemView.findViewById(R.id.txtDayOfWeek);
            vHour = itemView.findViewById(R.id.txtHour);
            vMinute = itemView.findViewById(R.id.txtMinute);
            vAllDay = itemView.findViewById(R.id.imgAllDay);
            vCalendarName = itemView.findViewById(R.id.txtCalendarName);
            vWorldCup = itemView.findViewById(R.id.world_cup_layout);
        }
    }

}
