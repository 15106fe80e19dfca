/*
 * Makes the job under construction wait until the battery is not low.
 */
package platform

import android.app.job.JobInfo

/**
 * JobInfo settings available from API 26.
 */
object Api26Helper {
    fun configure(builder: JobInfo.Builder) {
        builder.setRequiresBatteryNotLow(true)
    }
}
