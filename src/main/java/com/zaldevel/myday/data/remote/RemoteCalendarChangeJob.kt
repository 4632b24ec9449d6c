/*
 * Watches the calendar provider through JobScheduler content triggers and, when calendar data
 * changes, refreshes the app's plan list, notifications and widgets. schedule registers a one-shot
 * job on two calendar URIs. onStartJob posts the refresh to the main-thread handler and then calls
 * schedule again, because a content-triggered job fires only once. The refresh runs only when the
 * calendar-sync setting is on in the paid flavor.
 */
package com.zaldevel.myday.data.remote

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.CalendarContract
import android.support.annotation.RequiresApi
import com.zaldevel.myday.BuildConfig
import com.zaldevel.myday.Utils
import com.zaldevel.myday.data.PlanManager
import com.zaldevel.myday.data.ShowRules
import com.zaldevel.myday.data.SortRules
import com.zaldevel.myday.notification.NotificationUtils

@RequiresApi(api = Build.VERSION_CODES.N)
class RemoteCalendarChangeJob : JobService() {
    /**
     * Created while the service is constructed on the main thread, so it posts to the main looper;
     * doUpdate runs its work here rather than inside onStartJob.
     */
    private val mHandler = Handler()

    //Schedule functions
    companion object {
        // Fixed id, so scheduling again replaces any pending instance of this job instead of
        // adding a second one.
        private const val jobId = 1005

        @JvmStatic
        fun schedule(context: Context) {
            val jobInfoBuilder = JobInfo.Builder(
                jobId,
                ComponentName(context, RemoteCalendarChangeJob::class.java)
            )

            // Trigger on changes anywhere below the calendar provider's content URI.
            jobInfoBuilder.addTriggerContentUri(
                JobInfo.TriggerContentUri(
                    CalendarContract.CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS
                )
            )
            // Trigger on changes to the calendar provider root itself.
            jobInfoBuilder.addTriggerContentUri(
                JobInfo.TriggerContentUri(Uri.parse("content://com.android.calendar/"), 0)
            )


            // Start a job when changes are detected.
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(jobInfoBuilder.build())
        }
    }

    /**
     * Returns false because the refresh is only posted, not awaited. Rescheduling here is what
     * keeps the calendar watched after each trigger.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Utils.log("Calendar has been modified. Time to update DB!")
        doUpdate()
        schedule(this)
        return false

    }

    @Synchronized
    override fun onStopJob(params: JobParameters): Boolean {
        // The work is posted to a handler on the main thread, so there is
        // nothing to stop here and no reschedule is requested.
        return false
    }

    private fun doUpdate() {
        mHandler.post {
            val sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val calSyncState = sharedPreferences.getBoolean("cal_sync_boolean", false)

            // Both the saved setting (false when absent) and the paid flavor are required, or the
            // change is ignored. Notifications are cancelled before the list reload is broadcast,
            // then rebuilt from freshly loaded plans.
            if (calSyncState && BuildConfig.FLAVOR == "paid") {
                NotificationUtils.cancelNotify(this)
                val intent = Intent()
                intent.action = "ACTION_UPDATE_PLAN_LIST_INTENT"
                sendBroadcast(intent)
                NotificationUtils.restartNotify(
                    this@RemoteCalendarChangeJob,
                    false,
                    PlanManager.loadPlans(this, ShowRules(), SortRules())
                )
                Utils.updateWidgets(this@RemoteCalendarChangeJob)
            }
        }
    }
}
