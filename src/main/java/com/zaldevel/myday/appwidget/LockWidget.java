/*
 * Drives a home-screen widget that can hide its content behind a four-digit keypad, while
 * subclasses supply the list, buttons and lock behaviour. Rendering starts in onUpdate or a
 * refresh broadcast. These build RemoteViews, apply the per-widget theme from the WidgetSettings
 * preferences, and bind every clickable view to a PendingIntent that broadcasts back to the
 * concrete subclass. onReceive routes those broadcasts: most start MainActivity with an action
 * string, while keypad presses add to or trim the digits kept per widget id in AppHelper and then
 * call checkLength. checkLength redraws the four progress circles by partial update and, once four
 * digits are stored, checks them with PasUtils after a short delay and either reveals the content
 * or resets the entry.
 */
package com.zaldevel.myday.appwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zaldevel.myday.AppHelper;
import com.zaldevel.myday.MainActivity;
import com.zaldevel.myday.R;
import com.zaldevel.myday.protection.PasUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public abstract class LockWidget extends AppWidgetProvider {
    /**
     * Action strings for the broadcasts this provider sends to itself. onReceive switches on these
     * exact values, so each one must stay unique and every PendingIntent built here must use these
     * constants.
     */
    public static final String HEADER_RECEIVER = "HeaderReceiverWidget";
    public static final String LOCK_BUTTON_RECEIVER = "LockButtonReceiverWidget";
    public static final String PLAN_ADD_BUTTON_RECEIVER = "PlanAddButtonReceiverWidget";
    public static final String PLAN_VOICE_BUTTON_RECEIVER = "PlanVoiceButtonReceiverWidget";
    public static final String NOTE_ADD_BUTTON_RECEIVER = "NoteAddButtonReceiverWidget";
    public static final String NOTE_VOICE_BUTTON_RECEIVER = "NoteVoiceButtonReceiverWidget";
    /**
     * Keypad actions: buttons 0 to 9 enter that digit, button 10 is bound to the help view and
     * only shows a toast, and button 11 is bound to backspace.
     */
    public static final String PASSWORD_BUTTON_0_RECEIVER = "PasswordButton0ReceiverWidget";
    public static final String PASSWORD_BUTTON_1_RECEIVER = "PasswordButton1ReceiverWidget";
    public static final String PASSWORD_BUTTON_2_RECEIVER = "PasswordButton2ReceiverWidget";
    public static final String PASSWORD_BUTTON_3_RECEIVER = "PasswordButton3ReceiverWidget";
    public static final String PASSWORD_BUTTON_4_RECEIVER = "PasswordButton4ReceiverWidget";
    public static final String PASSWORD_BUTTON_5_RECEIVER = "PasswordButton5ReceiverWidget";
    public static final String PASSWORD_BUTTON_6_RECEIVER = "PasswordButton6ReceiverWidget";
    public static final String PASSWORD_BUTTON_7_RECEIVER = "PasswordButton7ReceiverWidget";
    public static final String PASSWORD_BUTTON_8_RECEIVER = "PasswordButton8ReceiverWidget";
    public static final String PASSWORD_BUTTON_9_RECEIVER = "PasswordButton9ReceiverWidget";
    public static final String PASSWORD_BUTTON_10_RECEIVER = "PasswordButton10ReceiverWidget";
    public static final String PASSWORD_BUTTON_11_RECEIVER = "PasswordButton11ReceiverWidget";
    /**
     * onReceive reads a long extra named id from item broadcasts. Plan items may also carry the
     * available and reason extras.
     */
    public static final String PLAN_ITEM_RECEIVER = "PlanItemReceiverWidget";
    public static final String NOTE_ITEM_RECEIVER = "NoteItemReceiverWidget";
    /**
     * The second refresh action also empties the entered digits and decides again whether the
     * keypad is shown. Both refresh actions act only when an int array extra named ids is present.
     */
    public static final String ACTION_REFRESH_RECEIVER = "ActionRefreshReceiverWidget";
    public static final String ACTION_REFRESH_PAS_RECEIVER = "ActionRefreshPasReceiverWidget";


    //Базовый метод для обновления виджета
    void updateWidget(Context context, AppWidgetManager appWidgetManager,
                      int appWidgetId, RemoteViews views) {
        // Unlike updateWidgetPasForcibly, this neither empties the entered digits nor sets the
        // visibility of the keypad, lock button or content. It fills the caller's RemoteViews with
        // theme, buttons, list and header, in that order, and then pushes it.
        setUpTheme(views, context, appWidgetId);
        setAddBtn(views, context);
        setVoiceBtn(views, context, appWidgetId);
        setLockBtn(views, context, appWidgetId);
        setList(views, context, appWidgetId);
        setListClick(views, context, appWidgetId);
        setUpHeader(views, context); //Head for view

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Makes the collection adapter behind lvList reload its items. updateAppWidget on its own
        // pushes only the layout and its actions.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvList);
    }

    /**
     * Full redraw used by onUpdate and ACTION_REFRESH_PAS_RECEIVER. The stored digits for this
     * widget are emptied first, so a half-typed code is dropped and the empty circles drawn by
     * setUpTheme match the stored state.
     */
    void updateWidgetPasForcibly(Context context, AppWidgetManager appWidgetManager,
                      int appWidgetId) {
        // Сбрасываем введённый пароль
        ((AppHelper) context.getApplicationContext()).setPassword("", appWidgetId);
        // Получаем виджет
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Устанавливаем внешний вид
        setUpTheme(views, context, appWidgetId);
        // Устанавливаем пароль ил убираем его

        if (PasUtils.isPasNeedWidget(context, true)) {
            // When PasUtils requires a code, the keypad and lock button are shown over hidden
            // content.
            setPasswordLayout(context, views, appWidgetId);
        } else {
            // With no code required, the lock button is hidden together with the keypad, and the
            // content is shown.
            views.setViewVisibility(R.id.widget_button_lock, View.INVISIBLE);
            views.setViewVisibility(R.id.pasLayoutMain, View.INVISIBLE);
            views.setViewVisibility(R.id.content, View.VISIBLE);
        }
        // Устанавливаем одинаково действия для всех виджетов
        setAddBtn(views, context);
        // Content views are set up even while the keypad covers them.
        setVoiceBtn(views, context, appWidgetId);
        setLockBtn(views, context, appWidgetId);
        setList(views, context, appWidgetId);
        setListClick(views, context, appWidgetId);
        setUpHeader(views, context); // Для базового контента
        // Обновление
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // As in updateWidget, the list data is reloaded after the layout has been pushed.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvList);
    }

    //Настройка экрана для ввода пароля
    void setPasswordLayout(Context context, RemoteViews views, int appWidgetId){
        // Shows the keypad layer and lock button and hides the content. Each key is then bound to
        // a self-broadcast that carries this widget id, which lets onReceive change the right
        // widget's digits when several widgets are placed.
        views.setViewVisibility(R.id.pasLayoutMain, View.VISIBLE);
        views.setViewVisibility(R.id.widget_button_lock, View.VISIBLE);
        views.setViewVisibility(R.id.content, View.INVISIBLE);
        views.setOnClickPendingIntent(R.id.Pas0, getPendingSelfIntent(context, PASSWORD_BUTTON_0_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas1, getPendingSelfIntent(context, PASSWORD_BUTTON_1_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas2, getPendingSelfIntent(context, PASSWORD_BUTTON_2_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas3, getPendingSelfIntent(context, PASSWORD_BUTTON_3_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas4, getPendingSelfIntent(context, PASSWORD_BUTTON_4_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas5, getPendingSelfIntent(context, PASSWORD_BUTTON_5_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas6, getPendingSelfIntent(context, PASSWORD_BUTTON_6_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas7, getPendingSelfIntent(context, PASSWORD_BUTTON_7_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas8, getPendingSelfIntent(context, PASSWORD_BUTTON_8_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.Pas9, getPendingSelfIntent(context, PASSWORD_BUTTON_9_RECEIVER, appWidgetId));
        // Help and backspace follow the numbered action scheme as buttons 10 and 11.
        views.setOnClickPendingIntent(R.id.help, getPendingSelfIntent(context, PASSWORD_BUTTON_10_RECEIVER, appWidgetId));
        views.setOnClickPendingIntent(R.id.backspace, getPendingSelfIntent(context, PASSWORD_BUTTON_11_RECEIVER, appWidgetId));
    }

    /**
     * Subclass hooks called from both update paths with the widget id. The base class only relies
     * on them configuring the passed RemoteViews before it is pushed.
     */
    abstract void setList(RemoteViews views, Context context, int id);

    abstract void setListClick(RemoteViews views, Context context, int id);

    abstract void setVoiceBtn(RemoteViews views, Context context, int id);

    abstract void setLockBtn(RemoteViews views, Context context, int id);

    abstract void setAddBtn(RemoteViews views, Context context);

    /**
     * Called for LOCK_BUTTON_RECEIVER with neither the intent nor a widget id, so the subclass
     * chooses which widgets it acts on.
     */
    abstract void lockButtonReceiver(Context context);

    /**
     * Receives views that only hide the keypad and show the content after a correct code. No
     * widget id is passed, so the subclass decides which widgets get them.
     */
    abstract void updateAppWidget(Context context, RemoteViews views);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        // Every system update goes through the forcing path. A widget that was unlocked is
        // therefore covered by the keypad again, and typed digits are dropped, whenever a code is
        // still required.
        for (int i = 0; i < N; i++) {
            updateWidgetPasForcibly(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        // удаление настроек виджета при удалении самого виджета
        for (int appWidgetId : appWidgetIds) {
            // Per-widget settings live in the WidgetSettings file under keys suffixed with the
            // widget id, e.g. dark:42 and transparency:42. Removing them here leaves no keys
            // behind for deleted ids.
            SharedPreferences sp = context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // удаляем настройки
            editor.remove("dark:" + appWidgetId);
            editor.remove("transparency:" + appWidgetId);

            // apply writes to disk asynchronously; the in-memory preferences change at once.
            editor.apply();
        }
        super.onDeleted(context, appWidgetIds);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatches on the action of the self-sent broadcasts. Any other action, such as the
        // system widget broadcasts, falls to the default branch and is then handled by
        // super.onReceive below.
        switch (intent.getAction()) {
            case HEADER_RECEIVER: {
                // Открываем активность
                Intent intentapp = new Intent(context, MainActivity.class);
                // NEW_TASK is required to start an activity from a receiver context. Together with
                // CLEAR_TASK it replaces any existing MainActivity task, so the app opens on a
                // fresh stack.
                intentapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intentapp);
            }
            break;
            case PLAN_ITEM_RECEIVER: {
                // available defaults to true, so an item intent without this extra opens in
                // MainActivity. false sends the id to the external calendar app instead.
                if(intent.getBooleanExtra("available", true)) { // Можно открыть
                    // Открываем активность показа плана, передавая ей id
                    Intent intentapp = new Intent(context, MainActivity.class);
                    intentapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // MainActivity reads this action string and the id extra. When the item
                    // carried no id, -1 is passed on.
                    intentapp.setAction("ACTION_SHOW_PLAN_INTENT");
                    intentapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intentapp.putExtra("id", intent.getLongExtra("id", -1));
                    context.startActivity(intentapp);
                } else {
                    // Открываем внешнее приложение и просим показать
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                            intent.getLongExtra("id", -1));
                    // The id is used as a CalendarContract event id and appended to the events
                    // content URI, so id 17 becomes that URI with /17 added.
                    Intent intentapp = new Intent(Intent.ACTION_VIEW).setData(uri);
                    intentapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentapp);
                    // Отображаем всплывающее сообщение, почему
                    final int CALENDAR_INST_ERROR_REPEAT = 1;
                    String reason;
                    // Only reason 1 selects the repeat message. Every other value, including the
                    // -1 default when the extra is absent, selects the signal message.
                    if(intent.getIntExtra("reason", -1) == CALENDAR_INST_ERROR_REPEAT){
                        reason = context.getResources()
                                .getString(R.string.cal_unsupported_open_wrong_repeat);
                    } else { // CALENDAR_INST_ERROR_SIGNAL
                        reason = context.getResources()
                                .getString(R.string.cal_unsupported_open_wrong_signal);
                    }
                    // The toast joins the general message and the reason with one space and stays
                    // up for the long duration.
                    Toast.makeText(context, context.getResources().getString(R.string.cal_unsupported_open) + " "
                            + reason, Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;
            case PLAN_ADD_BUTTON_RECEIVER: {
                //Открываем активность добавления плана
                Intent intentapp = new Intent(context, MainActivity.class);
                intentapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same launch pattern as the header, plus an action string that tells MainActivity
                // which screen to open. The voice and note cases below differ only in that string.
                intentapp.setAction("ACTION_ADD_PLAN_INTENT");
                intentapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intentapp);
            }
            break;
            case PLAN_VOICE_BUTTON_RECEIVER: {
                //Начать распознавание плана
                Intent intentapp = new Intent(context, MainActivity.class);
                intentapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentapp.setAction("ACTION_ADD_PLAN_BY_VOICE_INTENT");
                intentapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intentapp);
            }
            break;
            case NOTE_ITEM_RECEIVER:{
                // Открываем активность показа записи, передавая ей id
                Intent intentapp = new Intent(context, MainActivity.class);
                intentapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentapp.setAction("ACTION_SHOW_NOTE_INTENT");
                intentapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Notes have no external-app branch: the id is always handed to MainActivity, with
                // -1 when missing.
                intentapp.putExtra("id", intent.getLongExtra("id", -1));
                context.startActivity(intentapp);
            }
            break;
            case NOTE_ADD_BUTTON_RECEIVER: {
                //Открываем активность добавления записи
                Intent intentapp = new Intent(context, MainActivity.class);
                intentapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentapp.setAction("ACTION_ADD_NOTE_INTENT");
                intentapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intentapp);
            }
            break;
            case NOTE_VOICE_BUTTON_RECEIVER: {
                // Начать распознавание записи
                Intent intentapp = new Intent(context, MainActivity.class);
                intentapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentapp.setAction("ACTION_ADD_NOTE_BY_VOICE_INTENT");
                intentapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intentapp);
            }
            break;
            case LOCK_BUTTON_RECEIVER: {
                // The subclass gets only the context, so any per-widget choice is up to it.
                lockButtonReceiver(context);
            }
            break;
            case PASSWORD_BUTTON_0_RECEIVER: {
                // The widget id comes from the extra added by getPendingSelfIntent;
                // INVALID_APPWIDGET_ID is used if it is missing.
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                // A digit is accepted only while fewer than four are stored. Presses after the
                // fourth are therefore ignored, including during the 300 ms check in checkLength.
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("0", widgetID);
                    // checkLength redraws the circles for the new length and starts verification
                    // once the length reaches four.
                    checkLength(context, widgetID);
                }
            } break;
            // Cases 1 to 9 repeat case 0 with their own digit, so any change to the length limit
            // or to this handling must be made in all ten cases.
            case PASSWORD_BUTTON_1_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("1", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            case PASSWORD_BUTTON_2_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("2", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            case PASSWORD_BUTTON_3_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("3", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            case PASSWORD_BUTTON_4_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("4", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            case PASSWORD_BUTTON_5_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("5", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            case PASSWORD_BUTTON_6_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("6", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            case PASSWORD_BUTTON_7_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("7", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            case PASSWORD_BUTTON_8_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("8", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            case PASSWORD_BUTTON_9_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() < 4) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).add2Pas("9", widgetID);
                    checkLength(context, widgetID);
                }
            } break;
            // The help key only shows a message and never changes the stored digits.
            case PASSWORD_BUTTON_10_RECEIVER: {
                // Обработчик нажатия на кнопку
                Toast.makeText(context, context.getResources().getString(R.string.widget_privacy_error), Toast.LENGTH_LONG)
                        .show();
            } break;
            case PASSWORD_BUTTON_11_RECEIVER: {
                int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                // Backspace is ignored on an empty entry. checkLength therefore reaches its case 0
                // only when the last remaining digit is removed.
                if (((AppHelper) context.getApplicationContext()).getPassword(widgetID).length() > 0) {
                    // Обработчик нажатия на кнопку
                    ((AppHelper) context.getApplicationContext()).backspacePas(widgetID);
                    // The id is read from the intent again; it is the same value as widgetID.
                    checkLength(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID));
                }
            } break;
            case ACTION_REFRESH_RECEIVER: { // Принудительное обновление
                // Each listed id gets a new RemoteViews, so actions set up for one widget never
                // carry over to the next.
                if (intent.hasExtra("ids")) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    for(int i = 0; i < intent.getExtras().getIntArray("ids"). length; i++) {
                        updateWidget(context, appWidgetManager, intent.getExtras().getIntArray("ids")[i],
                                new RemoteViews(context.getPackageName(), R.layout.widget));
                    }
                }
            } break;
            case ACTION_REFRESH_PAS_RECEIVER: {
                // Принудительное обновление со сбросом пароля
                if (intent.hasExtra("ids")) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    for(int i = 0; i < intent.getExtras().getIntArray("ids"). length; i++) {
                        // Each listed widget has its stored digits emptied and its keypad
                        // visibility decided again.
                        updateWidgetPasForcibly(context, appWidgetManager, intent.getExtras().getIntArray("ids")[i]);
                    }
                }
            } break;
            default:
                break;
        }
        // Always forwarded, so AppWidgetProvider can dispatch the system update and delete
        // broadcasts to onUpdate and onDeleted. It does nothing with the custom actions above.
        super.onReceive(context, intent);
    }

    /**
     * Redraws the four progress circles (imageButton10, imageView2, imageView3, imageView4) to
     * match the stored entry length. Circles are filled left to right with password_circle_1, and
     * those after the last digit are reset to the empty drawable of the widget's theme.
     */
    private void checkLength(Context context, int appWidgetId){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget); // мы на него переключаем контент, поэтому его и надо перерисовать
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences sp = context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
        // Each case fills the circle at the current length and resets the circles to its right.
        // Circles to its left are not set and keep their filled image from earlier partial
        // updates. Example: entry 12 gives case 2, which fills imageView2 and empties imageView3
        // and imageView4, while imageButton10 stays filled from the first digit.
        switch (((AppHelper) context.getApplicationContext()).getPassword(appWidgetId).length()) {
            // Reached only after backspace removes the only digit, so all four circles are
            // emptied.
            case 0:
                if(!sp.getBoolean("dark:" + appWidgetId, false)){
                    views.setImageViewResource(R.id.imageButton10, R.drawable.password_circle_appwidget_light);
                    views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_appwidget_light);
                    views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_light);
                    views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_light);
                } else {
                    views.setImageViewResource(R.id.imageButton10, R.drawable.password_circle_appwidget_dark);
                    views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_appwidget_dark);
                    views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_dark);
                    views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_dark);
                }
                break;
            // Case 1 is also reached by backspace from two digits, which is why circles two to
            // four are reset here and not only the first one filled.
            case 1:
                views.setImageViewResource(R.id.imageButton10, R.drawable.password_circle_1);
                if(!sp.getBoolean("dark:" + appWidgetId, false)) {
                    views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_appwidget_light);
                    views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_light);
                    views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_light);
                } else {
                    views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_appwidget_dark);
                    views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_dark);
                    views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_dark);
                }
                break;
            case 2:
                views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_1);
                if(!sp.getBoolean("dark:" + appWidgetId, false)) {
                    views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_light);
                    views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_light);
                } else {
                    views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_dark);
                    views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_dark);
                }
                break;
            case 3:
                views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_1);
                if(!sp.getBoolean("dark:" + appWidgetId, false)) {
                    views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_light);
                } else {
                    views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_dark);
                }
                break;
            case 4:
                views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_1);
                // The partial update below shows the fourth circle at once. Verification waits 300
                // ms on a Handler bound to the calling thread's looper, so the filled circle
                // appears before the result.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() { // После небольшой задержки
                    @Override
                    public void run() {
                        // The digits are read when the Runnable runs, not when it was posted.
                        if(PasUtils.checkPas(context,
                                ((AppHelper) context.getApplicationContext()).getPassword(appWidgetId))){
                            // Пароль верный
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                            // These views carry only the visibility change; the subclass's
                            // updateAppWidget decides how they are applied.
                            views.setViewVisibility(R.id.pasLayoutMain, View.INVISIBLE);
                            views.setViewVisibility(R.id.content, View.VISIBLE);
                            updateAppWidget(context, views);
                            // On success the four digits stay stored in AppHelper, so the keypad
                            // keeps ignoring presses until updateWidgetPasForcibly empties them.
                            // clear resets only the circle images.
                            clear(context, appWidgetId);
                        } else{
                            // Пароль неверный
                            ((AppHelper) context.getApplicationContext()).setPassword("", appWidgetId);
                            // Wrong code: the stored digits were emptied just above so typing can
                            // start again. The device then vibrates for 300 ms and a short toast
                            // is shown before the circles are reset.
                            Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            mVibrator.vibrate(300);
                            Toast.makeText(context, context.getResources().getString(R.string.widget_log_in_error),
                                    Toast.LENGTH_SHORT).show();
                            clear(context, appWidgetId);
                        }
                    }
                }, 300);
                break;
            default:
                break;
        }
        // Only the circles change; the rest of the widget is kept.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Resets all four circles to the empty drawable of the widget's theme by partial update,
     * leaving every other view as it is.
     */
    private void clear(Context context, int appWidgetId){
        // Сначала их очищаем ото-всюду
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget); // мы на него переключаем контент, поэтому его и надо перерисовать
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences sp = context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
        // A missing dark key counts as the light theme, the same default setUpTheme uses.
        if(!sp.getBoolean("dark:" + appWidgetId, false)){
                views.setImageViewResource(R.id.imageButton10, R.drawable.password_circle_appwidget_light);
                views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_appwidget_light);
                views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_light);
                views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_light);
            } else {
                views.setImageViewResource(R.id.imageButton10, R.drawable.password_circle_appwidget_dark);
                views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_appwidget_dark);
                views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_dark);
                views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_dark);
            }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    // Генерация передаваемого значения для кнопок
    private PendingIntent getPendingSelfIntent(Context context, String action, int id) {
        // Targets the runtime subclass, since this abstract class cannot itself be instantiated as
        // a receiver.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The widget id serves as the request code. PendingIntent matching ignores extras, so
        // otherwise widgets sharing an action would share one PendingIntent and the first widget's
        // id extra. With flags 0, an existing match is reused as it is.
        return PendingIntent.getBroadcast(context, id, intent, 0);
    }

    // Настройка заголовка с текущей датой
    private void setUpHeader(RemoteViews views, Context context) {
        // Header clicks carry no widget id, so a single PendingIntent with request code 0 serves
        // every widget.
        Intent widgetHeader = new Intent(context, getClass());
        widgetHeader.setAction(HEADER_RECEIVER);
        PendingIntent head = PendingIntent.getBroadcast(context, 0, widgetHeader, 0);
        views.setOnClickPendingIntent(R.id.header, head);

        // The date texts are computed when the views are built and change only on the next update.
        // Formats use the default locale: dd gives 05 on the fifth, EEEE the full weekday name and
        // LLLL the standalone month name.
        Calendar cal = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE");
        @SuppressLint("SimpleDateFormat") SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL");
        views.setTextViewText(R.id.htab_header_text1, dayFormat.format(cal.getTime())); // День
        views.setTextViewText(R.id.htab_header_text3, dayOfWeekFormat.format(cal.getTime())); // День недели
        views.setTextViewText(R.id.htab_header_text2, monthFormat.format(cal.getTime())); // Месяц
    }

    // Настройка внешнего вида
    private void setUpTheme(RemoteViews views, Context context, int appWidgetId) {
        // получаем настройки
        SharedPreferences sp = context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
        // transparency defaults to 1, meaning fully opaque. A missing dark key selects the light
        // branch below.
        float transp = sp.getFloat("transparency:" + appWidgetId, 1F);

        // настраиваем цвета
        if(sp.getBoolean("dark:" + appWidgetId, false)){
            // Dark
            int backgroundColor = context.getResources().getColor(R.color.activity_background_dark);
            int backgroundDarkColor = context.getResources().getColor(R.color.material_grey_800);

            // Формируем значения цвета с указанием прозрачности
            int backgroundAlphaColor = ((int) (255 * transp) << 24) | (backgroundColor & 0x00ffffff);
            int backgroundDarkAlphaColor = ((int) (255 * transp) << 24) | (backgroundDarkColor & 0x00ffffff);

            // Применяем стиль ко всем объектам
            views.setInt(R.id.widget_root, "setBackgroundColor", backgroundAlphaColor); // Фон
            // The header band uses the darker shade with the same alpha as the background.
            views.setInt(R.id.widget_header_image_gr, "setBackgroundColor", backgroundDarkAlphaColor); // Заголовок
            // On the dark background, header texts and button tints use the light text colour.
            views.setTextColor(R.id.htab_header_text1,
                    context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.htab_header_text2,
                    context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.htab_header_text3,
                    context.getResources().getColor(R.color.primary_text_color_light));
            views.setInt(R.id.widget_button_add, "setColorFilter",
                    context.getResources().getColor(R.color.primary_text_color_light));
            views.setInt(R.id.widget_button_lock, "setColorFilter",
                    context.getResources().getColor(R.color.primary_text_color_light));
            views.setInt(R.id.widget_button_voice, "setColorFilter",
                    context.getResources().getColor(R.color.primary_text_color_light));
            // Пароль
            views.setInt(R.id.pasLayout, "setBackgroundColor", backgroundDarkAlphaColor);
            views.setInt(R.id.numbersLayout, "setBackgroundColor", backgroundDarkAlphaColor);
            views.setTextColor(R.id.Pas1, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas2, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas3, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas4, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas5, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas6, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas7, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas8, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas9, context.getResources().getColor(R.color.primary_text_color_light));
            views.setTextColor(R.id.Pas0, context.getResources().getColor(R.color.primary_text_color_light));
            // This later call replaces the setBackgroundColor on numbersLayout above, since
            // RemoteViews applies its actions in order. The number pad thus ends with the main
            // background, while pasLayout keeps the darker shade.
            views.setInt(R.id.numbersLayout, "setBackgroundColor", backgroundAlphaColor);

            // The theme empties all four circles, so every full redraw through updateWidget or
            // updateWidgetPasForcibly shows empty circles, whatever digits are stored.
            views.setImageViewResource(R.id.imageButton10, R.drawable.password_circle_appwidget_dark);
            views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_appwidget_dark);
            views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_dark);
            views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_dark);
        } else {
            // Light
            int backgroundColor = context.getResources().getColor(android.R.color.white);
            int backgroundDarkColor = context.getResources().getColor(R.color.material_grey_300);

            // Формируем значения цвета с указанием прозрачности
            int backgroundAlphaColor = ((int) (255 * transp) << 24) | (backgroundColor & 0x00ffffff);
            int backgroundDarkAlphaColor = ((int) (255 * transp) << 24) | (backgroundDarkColor & 0x00ffffff);

            // Применяем стиль ко всем объектам
            views.setInt(R.id.widget_root, "setBackgroundColor", backgroundAlphaColor); // Фон
            views.setInt(R.id.widget_header_image_gr, "setBackgroundColor", backgroundDarkAlphaColor); // Заголовок
            views.setTextColor(R.id.htab_header_text1,
                    context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.htab_header_text2,
                    context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.htab_header_text3,
                    context.getResources().getColor(R.color.primary_text_color_dark));
            views.setInt(R.id.widget_button_add, "setColorFilter",
                    context.getResources().getColor(R.color.primary_text_color_dark));
            views.setInt(R.id.widget_button_lock, "setColorFilter",
                    context.getResources().getColor(R.color.primary_text_color_dark));
            views.setInt(R.id.widget_button_voice, "setColorFilter",
                    context.getResources().getColor(R.color.primary_text_color_dark));
            // Пароль
            views.setInt(R.id.pasLayout, "setBackgroundColor", backgroundDarkAlphaColor);
            views.setInt(R.id.numbersLayout, "setBackgroundColor", backgroundDarkAlphaColor);
            views.setTextColor(R.id.Pas1, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas2, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas3, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas4, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas5, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas6, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas7, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas8, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas9, context.getResources().getColor(R.color.primary_text_color_dark));
            views.setTextColor(R.id.Pas0, context.getResources().getColor(R.color.primary_text_color_dark));
            // As in the dark branch, this replaces the earlier numbersLayout background.
            views.setInt(R.id.numbersLayout, "setBackgroundColor", backgroundAlphaColor);

            // Light-theme empty circles. checkLength and clear use the same drawables to reset
            // circles for widgets without the dark key.
            views.setImageViewResource(R.id.imageButton10, R.drawable.password_circle_appwidget_light);
            views.setImageViewResource(R.id.imageView2, R.drawable.password_circle_appwidget_light);
            views.setImageViewResource(R.id.imageView3, R.drawable.password_circle_appwidget_light);
            views.setImageViewResource(R.id.imageView4, R.drawable.password_circle_appwidget_light);
        }
    }
}
