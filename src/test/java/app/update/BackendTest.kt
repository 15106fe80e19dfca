/*
 * Robolectric tests that run UpdateManager against ApiBackend, which serves a temporary folder
 * over local HTTPS and is started anew for each test. One test fires the hourly alarm and waits
 * for the list lookup and all four stored addresses. The others call findApiHost directly and
 * check the requests the backend recorded.
 */
package app.update

import android.app.AlarmManager
import android.app.Application
import android.os.Build
import android.os.Looper
import backend.ApiBackend
import com.google.firebase.messaging.FirebaseMessaging
import model.CallResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var backend: ApiBackend

    @Before
    fun start() {
        // Each test starts a new server on the fixed port 61980, and the After method stops it so
        // the next test can bind the port.
        backend = ApiBackend(folder.root)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun alarmBringsListAndAddresses() {
        folder.newFile("cloud.txt").writeText("111\n222\n")
        folder.newFile("cloud_index.txt").writeText("03")
        // Fires the PendingIntent of the only scheduled alarm; single fails unless App scheduled
        // exactly one.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        // Idling the main looper delivers the broadcast, which starts the update work.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = app.getSharedPreferences("Settings", 0)
        val keys = listOf("nsIp" to "nsDate", "nsApiIp" to "nsApiDate", "nsApi2Ip" to "nsApi2Date", "nsApiSkIp" to "nsApiSkDate")
        val manager = UpdateManager(app)
        val found = CallResult("2221", "", "Cloud list", "5", "5091")
        // The work goes on in coroutines after the broadcast, so the loop polls every 50 ms for up
        // to 20 s until the lookup matches and every date key exists.
        val deadline = System.currentTimeMillis() + 20_000
        while ((manager.checkNumber("2221", "cloud") != found || keys.any { !settings.contains(it.second) }) &&
            System.currentTimeMillis() < deadline
        ) {
            Thread.sleep(50)
        }
        assertEquals(found, manager.checkNumber("2221", "cloud"))
        for ((ip, date) in keys) {
            // Every host name must have resolved to the loopback address that ApiBackend listens
            // on.
            assertEquals("127.0.0.1", settings.getString(ip, null))
            assertTrue(settings.getLong(date, 0) > 0)
        }
        assertTrue("CallfilterDbUpdate" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun firstHostWithTheFileWins() {
        folder.newFile("cloud.txt")
        app.getSharedPreferences("Security", 0).edit().putString("key", "k1").commit()
        assertEquals("api3.service.example:61980", UpdateManager(app).findApiHost("/cloud.txt"))
        val locale = Locale.getDefault()
        val agent = "CallFilter 1200 k1--${locale.language}-${locale.country} (${Build.BRAND} ${Build.MODEL}, API ${Build.VERSION.SDK_INT})"
        // Exactly one HEAD is recorded, so the first host that answered 200 ended the search, and
        // that request carried this User-Agent.
        assertEquals(listOf(ApiBackend.Answered("HEAD", "/cloud.txt", agent)), backend.answered)
    }

    @Test
    fun everyHostIsTriedBeforeTheDefault() {
        // With the folder empty, every host that is reached answers 404, yet findApiHost still
        // returns this host.
        assertEquals("api3.service.example:61980", UpdateManager(app).findApiHost("/cloud.txt"))
        // api3, api2 and the mirror reach the stand-in on its port; the others find no server
        assertEquals(3, backend.answered.count { it.method == "HEAD" && it.path == "/cloud.txt" })
    }
}
