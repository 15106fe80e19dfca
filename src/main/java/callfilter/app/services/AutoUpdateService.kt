/*
 * Each job start builds an UpdateManager on the service and hands it to updateAll.
 */
package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import app.update.UpdateManager

/**
 * Periodic job 89: runs the update; the work goes on in coroutines, so the job ends at once.
 */
class AutoUpdateService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        UpdateManager.updateAll(UpdateManager(this))
        // False marks the job as finished at once, so the system never waits for jobFinished.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false
}
