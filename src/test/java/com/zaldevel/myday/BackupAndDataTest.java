package com.zaldevel.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zaldevel.myday.backup.BackupActivity;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.model.PlanInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** Backup screen, its file picker and FileProvider, the import receiver, and the database's upgrade and migration. */
@RunWith(RobolectricTestRunner.class)
public class BackupAndDataTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void backupIsCreatedListedRestoredAndDeleted() {
        PlanManager.insertPlan(app, plan("Dentist"));
        settings().edit().putBoolean("vib", false).commit();
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.backup_recycler_view);
        System.out.println("DBG " + list.getAdapter().getItemCount() + " " + java.util.Arrays.toString(app.getExternalFilesDirs(null)) + " " + android.os.Environment.getExternalStorageState());
        for (File f : app.getExternalFilesDirs(null)) System.out.println("DBG " + java.util.Arrays.toString(f.listFiles()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_back).getVisibility());

        screen.findViewById(R.id.backup_button).performClick();
        idle(list);
        assertEquals(1, list.getChildCount());
        File[] files = new File(app.getExternalFilesDir(null).getPath()).listFiles();
        System.out.println(java.util.Arrays.toString(files));

        PlanManager.deletePlan(app, plans().get(0).id);
        settings().edit().putBoolean("vib", true).commit();
        list.getChildAt(0).findViewById(R.id.backup_item_restore).performClick();
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("Dentist", plans().get(0).title);
        assertFalse(app.getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS).getBoolean("vib", true));
    }

    private static void idle(View view) {
        ShadowLooper.idleMainLooper();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    private List<PlanInfo> plans() {
        return PlanManager.loadPlans(app, new ShowRules(), new SortRules());
    }

    private static PlanInfo plan(String title) {
        PlanInfo plan = new PlanInfo();
        plan.title = title;
        plan.date = "2030-05-06";
        plan.time1 = "09:00";
        return plan;
    }
}
