/*
 * Shows the reminder popup for one plan and acts on the user's choice. The plan id and texts come
 * from the host activity's intent, and the plan's colour picks the dialog style and header colour.
 * Open plan hands off to MainActivity. The snooze button toggles a circular-reveal panel of fixed
 * delays, and each delay moves the matching signal through snoozeAlarm. The checkbox marks the
 * plan done or not done. Snoozing and the checkbox both cancel every scheduled alarm, save the
 * plan, and rebuild alarms from all plans through NotificationUtils. Each button path ends in the
 * host's DialogButtonClickListener.onCancel, which is why onAttach requires the host to implement
 * it.
 */
package com.zaldevel.myday.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldevel.myday.AppHelper;
import com.zaldevel.myday.BuildConfig;
import com.zaldevel.myday.MainActivity;
import com.zaldevel.myday.R;
import com.zaldevel.myday.Utils;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.model.PlanInfo;

import io.codetail.animation.SupportAnimator;

import java.util.Calendar;

public class NotificationDialogFragment extends DialogFragment {

    /**
     * Host contract: onCancel runs from the open-plan button, from every cancel of the dialog, and
     * 400 ms after the checkbox changes.
     */
    public interface DialogButtonClickListener {
        void onCancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time so the unchecked casts of getActivity() to the listener later on
        // cannot throw in the middle of a click.
        if (!(activity instanceof DialogButtonClickListener))
            throw new ClassCastException(activity.toString() + " must implement DialogButtonClickListener");
    }

    /**
     * Expects the host intent to carry the string extras "id", "text" and "formattedTime". A
     * missing "id" throws when it is cut and parsed.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;
        View dialogView;

        final Context context = this.getActivity();
        // The data is read from the host activity's intent, not from fragment arguments, so the
        // host must be started with these extras.
        final Intent intent = this.getActivity().getIntent();
        final String strId = intent.getStringExtra("id");
        // Drops the last character of the id extra and parses the rest as an int. For example,
        // "427" gives plan id 42.
        final long id = Integer.valueOf(strId.substring(0, strId.length() - 1));
        int normalColor;

        //Отрисовка диалогового окна
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.getActivity().getTheme();
        // This stays the header colour when the plan is missing or its colour matches none of the
        // four named ones. The orange check further down relies on that.
        normalColor = context.getResources().getColor(R.color.material_deep_orange_300); // По умолчанию оранжевый
        PlanInfo plan = PlanManager.loadPlanById(context, id);
        // Each known colour picks one dialog style for both the builder and the inflated layout.
        // It also reads the header colour from the theme attribute of the same colour.
        if (plan != null) {
            if (plan.color == PlanInfo.colorYellow) {
                builder = new AlertDialog.Builder(context, R.style.AppCompatNotificationPopupDialogStyleYellow);
                dialogView = View.inflate(new ContextThemeWrapper(context, R.style.AppCompatNotificationPopupDialogStyleYellow), R.layout.popup, null);
                // Passing true resolves references, so typedValue.data holds the final colour
                // value.
                theme.resolveAttribute(R.attr.colorYellow, typedValue, true);
                normalColor = typedValue.data;
            } else if (plan.color == PlanInfo.colorGreen) {
                builder = new AlertDialog.Builder(context, R.style.AppCompatNotificationPopupDialogStyleGreen);
                dialogView = View.inflate(new ContextThemeWrapper(context, R.style.AppCompatNotificationPopupDialogStyleGreen), R.layout.popup, null);
                theme.resolveAttribute(R.attr.colorGreen, typedValue, true);
                normalColor = typedValue.data;
            } else if (plan.color == PlanInfo.colorRed) {
                builder = new AlertDialog.Builder(context, R.style.AppCompatNotificationPopupDialogStyleRed);
                dialogView = View.inflate(new ContextThemeWrapper(context, R.style.AppCompatNotificationPopupDialogStyleRed), R.layout.popup, null);
                theme.resolveAttribute(R.attr.colorRed, typedValue, true);
                normalColor = typedValue.data;
            } else if (plan.color == PlanInfo.colorBlue) {
                builder = new AlertDialog.Builder(context, R.style.AppCompatNotificationPopupDialogStyleBlue);
                dialogView = View.inflate(new ContextThemeWrapper(context, R.style.AppCompatNotificationPopupDialogStyleBlue), R.layout.popup, null);
                theme.resolveAttribute(R.attr.colorBlue, typedValue, true);
                normalColor = typedValue.data;
            } else {
                builder = new AlertDialog.Builder(context, R.style.AppCompatNotificationPopupDialogStyle);
                dialogView = View.inflate(new ContextThemeWrapper(context, R.style.AppCompatNotificationPopupDialogStyle), R.layout.popup, null);
            }
        } else {
            builder = new AlertDialog.Builder(context, R.style.AppCompatNotificationPopupDialogStyle);
            dialogView = View.inflate(new ContextThemeWrapper(context, R.style.AppCompatNotificationPopupDialogStyle), R.layout.popup, null);
        }
        // The root layout doubles as the coloured header.
        final RelativeLayout header = (RelativeLayout) dialogView.findViewById(R.id.root_layout);
        header.setBackgroundColor(normalColor);

        // The snooze button gets a null listener here and its real listener only after show(), as
        // set up below.
        builder
                .setCancelable(false)
                .setView(dialogView)
                .setNegativeButton(R.string.open_plan, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tells the host first, then relaunches MainActivity on a fresh task
                        // showing this plan. The id is passed as a long, the same form the
                        // notification receiver reads.
                        DialogButtonClickListener listener = (DialogButtonClickListener) getActivity();
                        listener.onCancel();
                        Intent dialogPlanIntent = new Intent(context, MainActivity.class);
                        dialogPlanIntent.putExtra("id", id);
                        dialogPlanIntent.setAction("ACTION_SHOW_PLAN_INTENT");
                        dialogPlanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(dialogPlanIntent);
                    }
                })
                .setNeutralButton(R.string.snooze, null);

        final AlertDialog alert = builder.create();
        // With outside touches ignored, the popup closes only through its own buttons.
        alert.setCanceledOnTouchOutside(false);
        // show() must come before getButton and the findViewById calls below, because the buttons
        // and content views exist only once the dialog is shown.
        alert.show();
        // Putting the click listener on the button itself replaces AlertDialog's own handler.
        // Pressing snooze then toggles the panel instead of dismissing the dialog.
        final Button snoozeButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
        final LinearLayout mRevealView = (LinearLayout) dialogView.findViewById(R.id.reveal_items);
        // The panel of snooze delays starts out of layout, which matches hidden = true.
        mRevealView.setVisibility(View.GONE);
        snoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mRevealView.setVisibility(View.VISIBLE);
                // Half the button's width, used as the x centre of the reveal circle in the
                // panel's coordinates.
                final int cx = (snoozeButton.getRight() - snoozeButton.getLeft()) / 2;
                // Below Lollipop the framework reveal animator does not exist, so the library's
                // SupportAnimator is used. Both branches toggle the panel in the same way.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Opening: the label switches to back and the panel becomes invisible but
                    // takes up space. The reveal starts 100 ms later from a Handler on the click
                    // thread, after the panel has had a layout pass.
                    if (hidden) {
                        snoozeButton.setText(R.string.back);
                        mRevealView.setVisibility(View.INVISIBLE);
                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mRevealView.setVisibility(View.VISIBLE);

                                int cy = mRevealView.getBottom();
                                // The radius is the panel's larger side plus 100 px, with the
                                // circle centred on the panel's bottom edge. For example, a 600 by
                                // 200 panel gives a radius of 700.
                                int endRadius = Math.max(mRevealView.getWidth(), mRevealView.getHeight()) + 100;
                                SupportAnimator animator = io.codetail.animation.ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, 0, endRadius);

                                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                                animator.setDuration(700);
                                animator.start();
                                // This is set only when the reveal starts, so a second click
                                // during the 100 ms wait runs the opening branch again.
                                hidden = false;
                            }
                        }, 100);
                    } else {
                        // Closing: the label reverts at once, but the panel stays until the shrink
                        // animation ends.
                        snoozeButton.setText(R.string.snooze);

                        int cy = mRevealView.getBottom();

                        int endRadius = Math.max(mRevealView.getWidth(), mRevealView.getHeight()) + 100;
                        SupportAnimator animator =
                                io.codetail.animation.ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, 0, endRadius);

                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.setDuration(700);

                        // reverse() gives the same circle shrinking from endRadius to 0. Its end
                        // callback removes the panel and only then marks it hidden.
                        SupportAnimator animator_reverse = animator.reverse();
                        animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                            @Override
                            public void onAnimationStart() {

                            }

                            @Override
                            public void onAnimationEnd() {
                                mRevealView.setVisibility(View.GONE);
                                hidden = true;
                            }

                            @Override
                            public void onAnimationCancel() {

                            }

                            @Override
                            public void onAnimationRepeat() {

                            }
                        });
                        animator_reverse.start();

                    }
                } else {
                    // The same toggle using the framework animator, which keeps its default
                    // duration and interpolator.
                    if (hidden) {
                        snoozeButton.setText(R.string.back);
                        mRevealView.setVisibility(View.INVISIBLE);
                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mRevealView.setVisibility(View.VISIBLE);

                                int cy = mRevealView.getBottom();

                                int endRadius = Math.max(mRevealView.getWidth(), mRevealView.getHeight()) + 100;
                                android.animation.Animator animator = android.view.ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, 0, endRadius);
                                animator.start();
                                hidden = false;
                            }
                        }, 100);
                    } else {
                        snoozeButton.setText(R.string.snooze);
                        int cy = mRevealView.getBottom();
                        // Shrinks from the full radius to 0, the mirror of the opening reveal.
                        int startRadius = Math.max(mRevealView.getWidth(), mRevealView.getHeight()) + 100;
                        int endRadius = 0;
                        Animator animator =
                                android.view.ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, startRadius, endRadius);

                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Setting GONE after the animation makes the panel stop taking
                                // space. hidden flips only here, so a click during the shrink
                                // starts another close.
                                mRevealView.setVisibility(View.GONE);
                                hidden = true;
                            }
                        });

                        animator.start();
                    }
                }
            }
        });

        // Stores the host activity in the application object, so the notification receiver can
        // finish it when the notification itself is clicked.
        AppHelper app = ((AppHelper) context.getApplicationContext());
        app.setAlert(getActivity());

        ((Button) alert.findViewById(R.id.button5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snooze amounts are added to the current time, not to the signal's own time.
                snoozeAlarm(intent, id, Calendar.MINUTE, 5, context);
                // Uses cancel() rather than dismiss() so this fragment's onCancel runs and the
                // host is told.
                alert.cancel();
            }
        });

        ((Button) alert.findViewById(R.id.button10)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snoozeAlarm(intent, id, Calendar.MINUTE, 10, context);
                alert.cancel();
            }
        });

        ((Button) alert.findViewById(R.id.button15)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snoozeAlarm(intent, id, Calendar.MINUTE, 15, context);
                alert.cancel();
            }
        });

        ((Button) alert.findViewById(R.id.button30)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snoozeAlarm(intent, id, Calendar.MINUTE, 30, context);
                alert.cancel();
            }
        });

        ((Button) alert.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other four delays, this one adds an hour rather than minutes.
                snoozeAlarm(intent, id, Calendar.HOUR_OF_DAY, 1, context);
                alert.cancel();
            }
        });

        ((ImageButton) alert.findViewById(R.id.toolbar_close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only cancels: no signal changes, and onCancel still tells the host.
                alert.cancel();
            }
        });

        TextView mTitle = (TextView) alert.findViewById(R.id.textSignal);
        // "formattedTime" is also the key snoozeAlarm uses to find which signal to move, so the
        // displayed time and the matched signal always agree.
        mTitle.setText(intent.getStringExtra("text"));

        //время
        TextView mTime = (TextView) alert.findViewById(R.id.textTime);
        mTime.setText(intent.getStringExtra("formattedTime"));

        //иконка
        ImageView imageView2 = (ImageView) alert.findViewById(R.id.imageView2);

        //если оранжевый по усмолчанию - то надо сменить цвета
        if (normalColor == context.getResources().getColor(R.color.material_deep_orange_300)) {
            imageView2.setColorFilter(context.getResources().getColor(R.color.material_deep_orange_100));
            mTime.setTextColor(context.getResources().getColor(R.color.material_deep_orange_100));
        }

        //чекбокс
        final CheckBox checkBox = (CheckBox) alert.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reloads the plan when the box is toggled, so it works from the latest saved copy
                // rather than the one loaded for the header.
                PlanInfo plan = PlanManager.loadPlanById(context, id);
                if (plan != null) {
                    // Alarms are cancelled before the save and rebuilt after it. Because
                    // restartNotify skips completed plans, ticking drops this plan's alarms and
                    // unticking brings them back.
                    NotificationUtils.cancelNotify(context);
                    if (isChecked) {
                        plan.complete = 1;
                    } else {
                        plan.complete = 0;
                    }
                    PlanManager.updatePlan(context, plan);
                    Intent updIntent = new Intent();
                    updIntent.setAction("ACTION_UPDATE_PLAN_LIST_INTENT");
                    context.sendBroadcast(updIntent);
                    NotificationUtils.restartNotify(context, false, PlanManager.loadPlans(context, new ShowRules(), new SortRules()));
                    Utils.updateWidgets(context);

                    Handler handler = new Handler();
                    // After 400 ms the host is told to close, but only while the fragment is still
                    // attached. getActivity() returns null once it is detached.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                DialogButtonClickListener listener = (DialogButtonClickListener) getActivity();
                                listener.onCancel();
                            }
                        }
                    }, 400);
                }
            }
        });

        //если и есть календарь - чекбокс не видно
        SharedPreferences sPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // With no stored value, sync counts as off and the checkbox stays visible.
        boolean calSync = sPref.getBoolean("cal_sync_boolean", false);
        // Hidden only when calendar sync is on and the build flavour is "paid".
        if (calSync && BuildConfig.FLAVOR.equals("paid")) {
            checkBox.setVisibility(View.GONE);
        }

        return alert;

    }

    /**
     * Moves the first of the plan's five signals whose text equals "formattedTime" to now plus
     * howMuch units of type. It then saves the plan and reschedules all alarms. A missing
     * plan does nothing; with no match the plan is still saved and alarms rescheduled.
     */
    private void snoozeAlarm(Intent intent, long id, int type, int howMuch, Context context) {
        PlanInfo plan = PlanManager.loadPlanById(context, id);
        if (plan == null) {
            return;
        } else {
            // Every alarm is cleared before the plan is saved and rebuilt from all plans
            // afterwards, so the snoozed signal is scheduled at its new time alongside the rest.
            NotificationUtils.cancelNotify(context);
            for (int i = 1; i <= 5; i++) {
                // Matches the exact time string. If two signals share the time, only the one with
                // the lowest index moves.
                if (plan.getSignalByI(i) != null && plan.getSignalByI(i).equals(intent.getStringExtra("formattedTime"))) {
                    Calendar dateTime = Calendar.getInstance();
                    // The base is now, so a reminder snoozed by 15 minutes at 09:20 rings at 09:35.
                    // At 23:50 plus 15 minutes the calendar rolls to the next day, and a plan that
                    // does not repeat moves to that day with it.
                    dateTime.add(type, howMuch);
                    if (plan.repeat == 0) plan.date = Utils.getFormattedDateString(dateTime);
                    String formReminderStr = Utils.getFormattedTimeString(dateTime);
                    plan.setSignalByI(i, formReminderStr);
                    break;
                }
            }
            PlanManager.updatePlan(context, plan);
            // Lets any registered plan list refresh. The broadcast carries no extras.
            Intent updIntent = new Intent();
            updIntent.setAction("ACTION_UPDATE_PLAN_LIST_INTENT");
            context.sendBroadcast(updIntent);
            NotificationUtils.restartNotify(context, false, PlanManager.loadPlans(context, new ShowRules(), new SortRules()));
            Utils.updateWidgets(context);
        }

    }

    /**
     * DialogFragment calls this whenever its dialog is cancelled, including each alert.cancel()
     * above. The cast is unchecked because onAttach already enforced the interface.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        DialogButtonClickListener listener = (DialogButtonClickListener) getActivity();
        listener.onCancel();
    }

    /**
     * True while the snooze panel is collapsed. It starts true and flips only inside animation
     * callbacks on the main thread.
     */
    private boolean hidden = true;
}
