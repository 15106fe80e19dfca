/*
 * Each time the process starts, onCreate hands the scheduling of the update job and alarm to
 * UpdateManager.
 */
package callfilter.app

import android.app.Application
import app.update.UpdateManager

/**
 * The app's start: schedules the periodic update job and the hourly alarm.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        UpdateManager(this).scheduleUpdates()
    }
}
