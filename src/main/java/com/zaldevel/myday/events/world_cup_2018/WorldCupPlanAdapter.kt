/*
 * Reuses the general plan list for the match schedule: tapping a row stores that match as a plan
 * through PlanManager, shows a confirmation toast and broadcasts an update intent.
 */
package com.zaldevel.myday.events.world_cup_2018

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.widget.Toast
import com.zaldevel.myday.R
import com.zaldevel.myday.adapter.PlanAdapter
import com.zaldevel.myday.data.PlanManager
import com.zaldevel.myday.model.PlanInfo

class WorldCupPlanAdapter(private val activity: WorldCupActivity, plans: ArrayList<PlanInfo>,
                          context: FragmentActivity, isEditable: Boolean) :
        PlanAdapter(plans, context, isEditable) {


    override fun onItemClick(plan: PlanInfo?) {
        PlanManager.insertPlan(activity, plan)
        Toast.makeText(activity, R.string.match_added, Toast.LENGTH_LONG).show()
        activity.sendBroadcast(Intent().apply { action = "ACTION_UPDATE_PLAN_LIST_INTENT" })
    }

    /**
     * Left empty, so internal data updates reported by PlanAdapter cause no extra work here.
     */
    override fun onDataUpdateByInternalExecution() {}

}
