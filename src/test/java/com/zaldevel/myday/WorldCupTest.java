/*
 * Exercises the match list screen and the plan badge against a MatchServer built on a per-test
 * copy of its matches.json, which tests rewrite to vary the answers. Fetches run through Volley on
 * background threads and post their results to the main looper, so every check goes through
 * waitFor, which alternates real sleeps with running that looper. After each test the screen is
 * wound down and the server stopped.
 */
package com.zaldevel.myday;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zaldevel.myday.adapter.PlanAdapter;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.events.world_cup_2018.MatchInfo;
import com.zaldevel.myday.events.world_cup_2018.WorldCupActivity;
import com.zaldevel.myday.model.PlanInfo;

import io.sfg.worldcup.MatchServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WorldCupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path matches;
    private MatchServer server;
    private ActivityController<WorldCupActivity> screen;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh copy in a temporary folder, so one test's edits never reach the
        // resource or another test.
        matches = folder.getRoot().toPath().resolve("matches.json");
        Files.copy(MatchServer.class.getResourceAsStream("matches.json"), matches);
        server = new MatchServer(matches);
    }

    @After
    public void stop() {
        // Some tests never open the screen, and the no-internet test stops and clears the server
        // itself, hence both null checks.
        if (screen != null) screen.pause().stop().destroy();
        if (server != null) server.stop();
    }

    @Test
    public void listsMatchesAndScrollsToNextFutureMatch() throws Exception {
        // Counted before opening, so the final wait checks that the screen's Volley threads have
        // ended.
        int threads = volleyThreads();
        WorldCupActivity a = open();
        waitFor(() -> a.getMatches().size() == 10 && list(a).findViewHolderForAdapterPosition(8) != null);
        List<String> titles = new ArrayList<>();
        for (PlanInfo plan : a.getMatches()) titles.add(plan.title);
        assertEquals(Arrays.asList("\u2714 \uD83C\uDFC6Russia 5:0 Saudi Arabia", "\u2714 Egypt 0:1 Uruguay\uD83C\uDFC6",
                "\u2714 Portugal 3:3 Spain", "\u2714 Argentina 1:1 Iceland", "\u2714 Germany 0:1 Mexico\uD83C\uDFC6",
                "\u2714 \uD83C\uDFC6Russia 3:1 Egypt", "\u2714 \uD83C\uDFC6Portugal 1:0 Morocco",
                "\uD83D\uDD34 South Korea 1:0 Germany", "Belgium - France",
                "France - " + a.getString(R.string.team_will_be_determined)), titles);
        LinearLayoutManager layout = (LinearLayoutManager) list(a).getLayoutManager();
        // Row 8 is the first entry without a score. The list must have scrolled off the top and
        // show it fully.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        assertTrue(layout.findFirstVisibleItemPosition() <= 8 && 8 <= layout.findLastCompletelyVisibleItemPosition());
        assertEquals("Belgium - France", ((TextView) list(a).findViewHolderForAdapterPosition(8).itemView
                .findViewById(R.id.txtTitle)).getText().toString());
        waitFor(() -> volleyThreads() <= threads);
    }

    @Test
    public void matchLackingItsKeysIsSkippedAndTheScreenStays() throws Exception {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(matches), UTF_8));
        // The file is cut to its first match plus an object holding only fifa_id, which must be
        // skipped without finishing the screen.
        Files.write(matches, new JSONArray().put(all.getJSONObject(0)).put(new JSONObject().put("fifa_id", "1"))
                .toString().getBytes(UTF_8));
        WorldCupActivity a = open();
        waitFor(() -> a.getMatches().size() == 1);
        assertFalse(a.isFinishing());
    }

    @Test
    public void tapSavesMatchAsPlanOnItsDateAndTime() throws Exception {
        WorldCupActivity a = open();
        waitFor(() -> list(a).findViewHolderForAdapterPosition(8) != null);
        // Tapping row 8 stores it as the only plan, with date and time formatted in the local zone
        // from the match's UTC kick-off.
        list(a).findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.planContent).performClick();
        ArrayList<PlanInfo> plans = PlanManager.loadPlans(a, new ShowRules(), new SortRules());
        Calendar kickOff = Calendar.getInstance();
        kickOff.setTimeInMillis(Instant.parse("2099-07-14T14:00:00Z").toEpochMilli());
        assertEquals(1, plans.size());
        assertEquals("Belgium - France", plans.get(0).title);
        assertEquals("1#300331550", plans.get(0).external_id);
        assertEquals(Utils.getFormattedDateString(kickOff), plans.get(0).date);
        assertEquals(Utils.getFormattedTimeString(kickOff), plans.get(0).time);
    }

    @Test
    public void badgeUpdatesChangedMatchAndSaysNoChangesOtherwise() throws Exception {
        PlanInfo played = savedMatch(0);
        PlanInfo live = savedMatch(7);
        String file = new String(Files.readAllBytes(matches), UTF_8);
        // Raises KOR's goals from 1 to 2. The replace relies on the file's exact spacing and
        // changes nothing if that text is absent.
        Files.write(matches, file.replace("\"KOR\", \"goals\": 1", "\"KOR\", \"goals\": 2").getBytes(UTF_8));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        int[] updates = {0};
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        // The counter records each time the adapter updates a plan on its own.
        rv.setAdapter(new PlanAdapter(new ArrayList<>(Arrays.asList(played, live)), host, true) {
            @Override
            public void onItemClick(PlanInfo plan) {
            }

            @Override
            public void onDataUpdateByInternalExecution() {
                updates[0]++;
            }
        });
        host.setContentView(rv);
        waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null);
        // The live match's badge fetches again and must store the new score in its plan, reported
        // once through the callback.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.world_cup_layout).performClick();
        waitFor(() -> updates[0] == 1);
        assertEquals("\uD83D\uDD34 South Korea 2:0 Germany", PlanManager.loadPlanById(host, live.id).title);
        // The played match is unchanged on the server, so its tap only shows no_changes and the
        // counter stays at 1.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.world_cup_layout).performClick();
        waitFor(() -> host.getString(R.string.no_changes).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, updates[0]);
    }

    @Test
    public void stoppedServerShowsNoInternet() throws Exception {
        // The server is stopped before opening, so the screen's request fails; clearing it keeps
        // @After from stopping it twice.
        server.stop();
        server = null;
        WorldCupActivity a = open();
        TextView text = a.findViewById(R.id.textView1);
        waitFor(() -> a.getString(R.string.no_internet).equals(text.getText().toString()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageView1).getVisibility());
    }

    private WorldCupActivity open() {
        screen = Robolectric.buildActivity(WorldCupActivity.class).setup();
        return screen.get();
    }

    private static RecyclerView list(WorldCupActivity a) {
        return a.findViewById(R.id.cardList1);
    }

    /** The i-th match of the served file, saved as a plan and loaded back. */
    private PlanInfo savedMatch(int i) throws Exception {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(matches), UTF_8));
        // The plan is built from the JSON object, stored, then loaded back by the id insertPlan
        // returns, so it carries its stored id.
        PlanInfo plan = new MatchInfo(all.getJSONObject(i)).toPlanInfo(RuntimeEnvironment.getApplication(), null);
        return PlanManager.loadPlanById(RuntimeEnvironment.getApplication(),
                PlanManager.insertPlan(RuntimeEnvironment.getApplication(), plan));
    }

    /** Live dispatcher threads of Volley's request queues. */
    private static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.android.volley.")) count++;
        }
        return count;
    }

    /** Volley answers on its own threads and posts to the main looper: run that until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds, each a 50 ms real sleep for Volley to answer and a 50 ms looper
        // advance to run what it posted, about 10 s before the final assert fails. A condition
        // already true skips the loop.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }
}
