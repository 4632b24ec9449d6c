/*
 * Shows a list of match plans that is refreshed from a web service while this activity is in the
 * foreground. onResume starts a Timer that fires at once and then every 60 seconds. Each tick
 * builds a new Volley queue and sends one GET; the response listener rebuilds the shared matches
 * list from the JSON array, gives it to adapter1 and, on the first fill only, scrolls to the first
 * future match. onPause cancels the timer, so polling runs only between onResume and onPause, and
 * a failed request hides the progress bar and shows a no-internet message and icon.
 */
package com.zaldevel.myday.events.world_cup_2018

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zaldevel.myday.R
import com.zaldevel.myday.Utils
import com.zaldevel.myday.model.PlanInfo
import com.zaldevel.myday.view.EmptyRecyclerView
import org.json.JSONArray
import org.json.JSONException
import java.util.Timer
import java.util.TimerTask

class WorldCupActivity : AppCompatActivity() {
    /**
     * Created again in each onResume because a cancelled Timer cannot take new tasks; being
     * lateinit, it must be set by onResume before onPause reads it.
     */
    private lateinit var timer: Timer
    /**
     * Shared by the response listener, which clears and refills it, and adapter1, which is handed
     * this same list object on every refresh.
     */
    val matches = ArrayList<PlanInfo>()
    /**
     * Built while the activity is being constructed, with this activity as both the click target
     * and the context; false is passed as isEditable.
     */
    val adapter1 = WorldCupPlanAdapter(this, matches, this, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_world_cup)
        Utils.setUpStatusBarColor(
                getSharedPreferences("Settings", MODE_PRIVATE).getBoolean("theme_boolean", false),
                window)

        setSupportActionBar(findViewById<Toolbar>(R.id.my_awesome_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(R.string.world_cup_schedule)

        findViewById<EmptyRecyclerView>(R.id.cardList1).setHasFixedSize(true)
        val llm1 = LinearLayoutManager(this)
        llm1.orientation = LinearLayoutManager.VERTICAL
        findViewById<EmptyRecyclerView>(R.id.cardList1).layoutManager = llm1
        findViewById<EmptyRecyclerView>(R.id.cardList1).adapter = adapter1
        findViewById<EmptyRecyclerView>(R.id.cardList1).setEmptyView(findViewById<RelativeLayout>(R.id.emptyView))
    }

    override fun onResume() {
        super.onResume()
        timer = Timer()
        // A delay of 0 and a period of 60000 ms run the first poll at once and then once a minute;
        // run executes on the timer's own thread, not the UI thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                val requestQueue = Volley.newRequestQueue(applicationContext)
                val url = "http://worldcup.sfg.io/matches?details=false"
                val stringRequest = StringRequest(Request.Method.GET, url,
                        Response.Listener<String> { response ->
                            val firstLoad = matches.isEmpty()
                            // firstLoad is read before the list is cleared, so if a refresh ever
                            // leaves the list empty, the next fill scrolls again.
                            try {
                                val m = JSONArray(response)
                                // Cleared only after the whole body parsed as an array, so a body
                                // that is not an array leaves the earlier matches untouched.
                                matches.clear()
                                for (i in 0 until m.length()) {
                                    val item = m.getJSONObject(i)
                                    val matchInfo = MatchInfo(item)
                                    matches.add(matchInfo.toPlanInfo(applicationContext))
                                }
                            } catch (e: JSONException) {
                                // A reply that is not the match list is only printed; the list
                                // keeps what was read.
                                e.printStackTrace()
                            }
                            // notifyDataSetChanged redraws every row, because no per-item changes
                            // are worked out.
                            adapter1.setPlanList(matches)
                            adapter1.notifyDataSetChanged()
                            // On the first load, jump to the next upcoming match
                            if (firstLoad) {
                                val firstFuturePos = adapter1.findFirstPositionInFuture()
                                // -1 means no match lies in the future, e.g. after the last one,
                                // and the list then keeps its current position.
                                if (firstFuturePos != -1) {
                                    findViewById<EmptyRecyclerView>(R.id.cardList1).scrollToPosition(firstFuturePos)
                                }
                            }
                        }, Response.ErrorListener {
                    // Volley delivers this callback on the main thread, so views can be changed
                    // here directly.
                    val progressBar = findViewById<ProgressBar>(R.id.progress)
                    progressBar.setVisibility(View.INVISIBLE)
                    val no_internet = findViewById<TextView>(R.id.textView1)
                    no_internet.text = resources.getString(R.string.no_internet)
                    val error_icon = findViewById<ImageView>(R.id.imageView1)
                    error_icon.setVisibility(View.VISIBLE)
                })
                // Caching is turned off so each minute's poll gets fresh data from the network
                // rather than a stored reply.
                stringRequest.setShouldCache(false)
                // Each poll's queue is stopped once its request ends, so no dispatcher threads pile up.
                requestQueue.addRequestFinishedListener(RequestQueue.RequestFinishedListener<String> { requestQueue.stop() })
                requestQueue.add(stringRequest)
            }
        }, 0, 60000L)
    }

    override fun onPause() {
        super.onPause()
        // Stops further ticks; a request already sent can still deliver its response after the
        // pause.
        timer.cancel()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow, enabled in onCreate, closes this screen.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)

    }

}
