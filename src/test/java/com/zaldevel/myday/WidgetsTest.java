package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldevel.myday.appwidget.ListService;
import com.zaldevel.myday.appwidget.PlanConfigurationActivity;
import com.zaldevel.myday.appwidget.WidgetProvider;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.model.PlanInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/** The plan and note widgets, placed and tapped as a launcher would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    private int nextId = 1;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void explore() throws Exception {
        PlanManager.insertPlan(app, plan("Dentist", at(0, 10)));
        PlanManager.insertPlan(app, plan("Gym", at(1, 10)));
        int id = place(WidgetProvider.class, PlanConfigurationActivity.class, true, 30, true);
        View widget = widgets.getViewFor(id);
        System.out.println("widget " + widget);
        System.out.println("voice " + widget.findViewById(R.id.widget_button_voice).getVisibility());
        System.out.println("list tag " + widget.findViewById(R.id.lvList).getTag());
        widget.findViewById(R.id.widget_button_add).performClick();
        idle();
        System.out.println("started " + shadowOf(app).getNextStartedActivity());
        RemoteViewsService.RemoteViewsFactory rows = factory(ListService.class, id);
        System.out.println("count " + rows.getCount());
        RemoteViews row = rows.getViewAt(0);
        System.out.println("fill " + fillIn(row));
    }

    private int place(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> configuration,
                      boolean dark, int transparency, boolean voice) {
        int id = nextId++;
        widgets.bindAppWidgetId(id, new ComponentName(app, provider));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, configuration)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(configuration, configure).setup().get();
        ((CheckBox) screen.findViewById(R.id.checkBox)).setChecked(dark);
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(transparency);
        ((CheckBox) screen.findViewById(R.id.checkBox2)).setChecked(voice);
        screen.findViewById(R.id.floatingButton1).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return id;
    }

    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int id) {
        Intent bind = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** The intent a row hands to the list's PendingIntent template when tapped. */
    private static Intent fillIn(RemoteViews row) {
        for (Object action : ReflectionHelpers.<List<?>>getField(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        throw new AssertionError("row has no fill-in intent");
    }

    private static PlanInfo plan(String title, Calendar at) {
        PlanInfo plan = new PlanInfo();
        plan.id = -1;
        plan.title = title;
        plan.date = Utils.getFormattedDateString(at);
        plan.time = plan.time1 = Utils.getFormattedTimeString(at);
        plan.type = PlanInfo.TYPE_PLAN;
        plan.color = PlanInfo.colorMain;
        return plan;
    }

    private static Calendar at(int days, int hour) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        return at;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
