/*
 * Marks the job under construction as prefetching content ahead of use.
 */
package compat

import android.app.job.JobInfo

/**
 * JobInfo settings available from API 28.
 */
object Api28Helper {
    fun configure(builder: JobInfo.Builder) {
        builder.setPrefetch(true)
    }
}
