/*
 * Robolectric tests of UpdateManager that cover the phone lookup in cloud.txt guided by
 * cloud_index.txt, the job and alarm that App schedules at start, the stored interval for
 * subscribers, and getConfig. Scheduler and alarm state is read through Robolectric shadows.
 */
package app.update

import android.app.AlarmManager
import android.app.Application
import android.app.job.JobScheduler
import callfilter.app.App
import callfilter.app.R
import callfilter.app.receivers.UpdateReceiver
import callfilter.app.services.AutoUpdateService
import l3.c4_2
import model.CallResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val hour = 60 * 60 * 1000L

    /**
     * single fails unless exactly one job is pending.
     */
    private fun job() = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()

    @Test
    fun checkNumberFollowsTheIndexTokens() {
        val lines = listOf("", "111", "222", "333", "444", "55", "555", "66", "666", "77", "777", "88888")
        File(app.filesDir, "cloud.txt").writeText(lines.joinToString("\n"))
        File(app.filesDir, "cloud_index.txt").writeText("112346171031")
        val manager = UpdateManager(app)
        val list = app.getString(R.string.cloud_list)
        val expected = mapOf(
            "+111 222" to listOf(list, "1", "1091"),
            "2221" to listOf(list, "1", "1091"),
            "3331" to listOf(list, "5", "5091"),
            "4441" to listOf(list, "5", "5091"),
            "5551" to listOf("", "0", "0"), // token 6 stops before "555"
            "6661" to listOf("", "0", "0"), // token 7 stops before "666"
            "7771" to listOf(list, "5", "5091"), // token 0 scans on to "777"
            "888" to listOf("", "0", "0"), // "88888" is longer than the number
            "999" to listOf("", "0", "0") // the empty line matches nothing
        )
        for ((phone, result) in expected) {
            // The phone is passed as the assertion message, so a failure names the number that
            // broke.
            assertEquals(phone, CallResult(phone, "", result[0], result[1], result[2]), manager.checkNumber(phone, "cloud"))
        }
        // A list name with no file gives the no-match result instead of an error.
        assertEquals(CallResult("111", "", "", "0", "0"), manager.checkNumber("111", "missing"))
    }

    @Test
    fun startSchedulesJobAndHourlyAlarm() {
        // Robolectric built the manifest's App, so its onCreate has already scheduled both the job
        // and the alarm before the test body runs.
        assertTrue(app is App)
        assertEquals(89, job().id)
        assertEquals(AutoUpdateService::class.java.name, job().service.className)
        // With nothing stored, the interval is 6 hours, which is 21,600,000 ms.
        assertEquals(6 * hour, job().intervalMillis)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.intervalMs)
        assertEquals(UpdateReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun subscriberGetsStoredIntervalOnceNoJobIsPending() {
        // commit writes at once, so the next onCreate already sees isSubscribed and an updateTime
        // of 2.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("isSubscribed", true).putInt("updateTime", 2).commit()
        app.onCreate()
        // While job 89 is pending, the stored 2 hours is not applied and the job keeps 6.
        assertEquals(6 * hour, job().intervalMillis)
        app.getSystemService(JobScheduler::class.java)!!.cancel(89)
        app.onCreate()
        // Once the job is cancelled, onCreate schedules it again with 2 hours, which is 7,200,000
        // ms.
        assertEquals(2 * hour, job().intervalMillis)
    }

    @Test
    fun configIsTheLibraryConfig() {
        // getConfig must return the very object held in field i of c4_2, compared by identity.
        assertSame(c4_2.s(app, null, null).i, UpdateManager(app, 3).getConfig())
    }
}
