package app.update

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.StrictMode
import android.util.Log
import callfilter.app.R
import callfilter.app.receivers.UpdateReceiver
import callfilter.app.services.AutoUpdateService
import com.google.firebase.messaging.FirebaseMessaging
import compat.Api28Helper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import l3.c4_2
import l3.e3_2
import model.CallResult
import n5.l0_2
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import platform.Api26Helper
import tasks.ContextInterceptor
import tasks.NsUpdateCoroutine
import tasks.UpdateCoroutine
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Třída sloužící pro update procedury CallFiltru
 * @property context Context
 * @constructor
 */
class UpdateManager(val context: Context?) {

    /**
     * Konstruktor s rozlišovacím Int parametrem; pro hodnotu 3 se context navíc ověří.
     * @param dummyParameter Int rozlišovací parametr
     */
    constructor(context: Context, dummyParameter: Int) : this(context) {
        // Only the value 3 adds the extra call; any other value behaves like the primary
        // constructor.
        if (dummyParameter == 3) {
            l0_2.k(context)
        }
    }

    fun getConfig(): e3_2 {
        // Predpoklad, ze existuje
        val config: e3_2 = c4_2.s(context, null, null).i
        c4_2.k(config)
        return config
    }

    /**
     * Funkce, která kontroluje, jestli příchozí č. tel. je na zadaném seznamu.
     * Porovnává se prefix čísla stejné délky jako řádek seznamu.
     * @param phone String Telefonní číslo
     * @param file String? Název seznamu (bez přípony)
     * @return CallResult Obsahuje info o blokaci
     */
    fun checkNumber(
        phone: String,
        file: String?
    ): CallResult {
        val start = System.currentTimeMillis()
        val result = CallResult(phone, "", "", "0", "0")
        try {
            // Načtení celého seznamu
            val fullList = File(context!!.filesDir.toString() + "/", file + ".txt")

            // Změna na čistě číselné provedení
            val digitalNumber: String = phone.filter { it.isDigit() }
            val line: List<String> = fullList.readLines()
            val arrayLine: MutableList<String> = ArrayList<String>(line)
            // Cache substring per length to avoid repeated substring calls
            val substrCache = LinkedHashMap<Int, String>()
            var lineCounter: Int = 0
            // Každý řádek z načteného listu se porovná s prefixem čísla stejné délky.
            for (tag: String in arrayLine) {
                val len = tag.length
                // take() returns the whole number when it is shorter than len. A list line longer
                // than the number therefore never matches; for example, "4201" cannot match the
                // number "420".
                val sub = substrCache.getOrPut(len) { digitalNumber.take(len) }
                // Empty lines are skipped, because every number would otherwise match them.
                if (tag == sub && tag != "") {
                    // Z indexového souboru se podle pořadí řádku zjistí jeho stav
                    val indexFile = File(context.filesDir.toString() + "/", "${file}_index.txt")
                    val rows = indexFile.readText()
                    // The index file holds one status character per list line, so the Nth
                    // character gives the status of the Nth line.
                    val token = rows[lineCounter]

                    if ((token == '1') || (token == '2')) {
                        return CallResult(
                            phone, "",
                            context.getString(R.string.cloud_list), "1", "1091"
                        )
                    } else if ((token == '3') || (token == '4')) {
                        return CallResult(
                            phone, "",
                            context.getString(R.string.cloud_list), "5", "5091"
                        )
                    }
                    // Tokens 6 and 7 stop the scan with the default result. Any other token keeps
                    // scanning the following lines.
                    if ((token == '6') || (token == '7')) {
                        return result
                    }
                }
                lineCounter++ // Zvýšení počítadla řádků listu
            }
        } catch (ex: IOException) {
            // Seznam nelze načíst: vrací se výchozí výsledek
        }
        // Reached when nothing matches or the list cannot be read; the result carries "0" and "0".
        return result
    }

    /**
     * Naplánuje periodickou úlohu aktualizace (pokud ještě nečeká) a hodinový alarm.
     */
    fun scheduleUpdates() {
        if (context != null) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

            // Úloha 89 se plánuje jen tehdy, když ještě není naplánovaná
            if (scheduler.allPendingJobs.none { it.id == 89 }) {
                val sharedPref: SharedPreferences? = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                // The value is in hours: a subscriber's stored updateTime (default 1), otherwise
                // 6. For example, 6 * 60 * 60 * 1000 = 21,600,000 ms.
                val jobIntervalHod: Long = (
                        if (isSubscribed()) {
                            sharedPref?.getInt("updateTime", 1) ?: 1 // pokud není definováno, fallback
                        } else {
                            6 // při false = 6 hodin
                        }) * 60 * 60 * 1000L // má být v milisec

                val builder = JobInfo.Builder(89, ComponentName(context, AutoUpdateService::class.java))
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                builder.setPeriodic(jobIntervalHod)
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= Build.VERSION_CODES.P) {
                    Api28Helper.configure(builder)
                }
                // The job is kept across device reboots.
                builder.setPersisted(true)
                if (sdk >= Build.VERSION_CODES.O) {
                    Api26Helper.configure(builder)
                }
                scheduler.schedule(builder.build())
            }
        }
        // AlarmManager
        // 'Zbužení' správce updatu
        context?.apply {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The same request code and intent reuse one PendingIntent, so each call replaces the
            // earlier alarm rather than adding another.
            val reqCode = 6633
            val intent = Intent(this, UpdateReceiver::class.java)
            // Starting at the current time makes the first broadcast fire at once, then roughly
            // hourly; the alarm also wakes the device.
            val pendingIntent = PendingIntent.getBroadcast(this, reqCode, intent, PendingIntent.FLAG_IMMUTABLE)

            // setRepeating() lets you specify a precise custom interval
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_HOUR,
                pendingIntent
            )
        }
    }

    /**
     * Zjistí, zda je v nastavení uloženo isSubscribed.
     * @return Boolean
     */
    fun isSubscribed(): Boolean {
        val sharedPref: SharedPreferences? = context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        return sharedPref?.getBoolean("isSubscribed", false) ?: false
    }

    /**
     * Spustí na pozadí aktualizaci IP adresy pro zadaný hostname.
     * @param ns String Hostname
     * @param nsDate String Klíč pro datum aktualizace
     * @param aDns String Klíč pro IP adresu
     */
    private fun updateNs(ns: String, nsDate: String, aDns: String) {
        CoroutineScope(Dispatchers.IO).launch(block = NsUpdateCoroutine(this, nsDate, aDns, ns))

    }

    /**
     * Zvol backendový host: vyzkoušej jednotlivé hosty požadavkem HEAD
     * a použij první, který odpoví kódem 200.
     *
     * @return Host, který odpověděl, jinak výchozí host.
     */
    fun findApiHost(serviceName: String?): String {
        // Allows the blocking HEAD requests below to run on whatever thread calls this, including
        // one whose policy forbids network access.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        // zjistit jazyk zarizeni, alebo nejaku defaultnu jazykovu variantu, ak nieje k dispozicii
        if (context != null) {
            var callFilterLanguage: String? = Locale.getDefault().language + "-" + Locale.getDefault().country
            if (callFilterLanguage == null) {
                callFilterLanguage = "nn"
            }
            val callFilterVersion = 1200
            val callFilterUserAgentAddition =
                (context.getSharedPreferences("Security", Context.MODE_PRIVATE)?.getString("key", "")
                    ?: "") +
                        "--" +
                        callFilterLanguage
            // For example, with key "k1", locale cs-CZ and API 33: "CallFilter 1200 k1--cs-CZ
            // (<brand> <model>, API 33)".
            val callFilterUserAgent = (
                    "CallFilter "
                            + callFilterVersion.toString()
                            + " "
                            + callFilterUserAgentAddition
                            + " ("
                            + Build.BRAND
                            + " "
                            + Build.MODEL
                            + ", API "
                            + Build.VERSION.SDK_INT
                            + ")"
                    )
            // Hosty v pořadí, v jakém se zkoušejí
            val hosts: List<String> = listOf(
                "api3.service.example:61980", "api3.service.example",
                "api2.service.example:61980", "api2.service.example",
                "api.mirror.example", "api.mirror.example:61980"
            )
            val interceptor = ContextInterceptor(context)
            // Hosts are tried strictly in order, and the first 200 wins, so list order sets the
            // preference.
            for (host in hosts) {
                val request = Request.Builder().apply {
                    method("HEAD", null)
                    header("User-Agent", callFilterUserAgent)
                    // serviceName is appended directly after the host, so it should start with
                    // "/".
                    url("https://$host$serviceName")
                }.build()
                // Each attempt gets its own client with one-second limits and a two-second limit,
                // so one dead host delays the loop only briefly.
                val builder = OkHttpClient.Builder().apply {
                    addInterceptor(interceptor)
                    connectTimeout(1_000L, TimeUnit.MILLISECONDS)
                    writeTimeout(1_000L, TimeUnit.MILLISECONDS)
                    readTimeout(1_000L, TimeUnit.MILLISECONDS)
                    callTimeout(2_000L, TimeUnit.MILLISECONDS)
                }
                val client = builder.build()
                Log.d("CallFilter", "Trying $host... https://$host$serviceName")


                try {
                    val response: Response = client.newCall(request).execute()
                    // Possible code 200 = OK, 404 Not Found,...
                    val status = response.code

                    Log.d("Callfilter", "HTTP client: $status, ${response.body?.string() ?: "0"}")
                    if (status == 200) {
                        return host
                    }
                } catch (je: UnknownHostException) {
                    Log.d("CallFilter", host + " not OK! UnknownHostException")
                } catch (ce: ConnectException) {
                    Log.d("CallFilter", host + " not OK! ConnectException")
                } catch (ee: IOException) {
                    Log.d("CallFilter", host + " not OK! IOException")
                } catch (e: Exception) {
                    // Any failure only logs and moves on to the next host.
                    Log.d("CallFilter", "$host not OK! Exception")
                }
            }
        }
        // Returned when no host answers 200 or when there is no context.
        return "api3.service.example:61980"
    }

    companion object {

        /**
         * Přihlásí odběr FCM tématu, spustí aktualizaci a obnoví IP adresy NS serverů.
         * @param context UpdateManager
         */
        @JvmStatic
        fun updateAll(context: UpdateManager) {
            // Updatuj topic s databází CallFilteru
            FirebaseMessaging.getInstance().subscribeToTopic("CallfilterDbUpdate")

            // Update Callfilter
            if (context.context != null) {
                // The update coroutine is started only with a context. The NS refreshes below run
                // either way, each host with its own date and IP keys.
                CoroutineScope(Dispatchers.IO).launch(block = UpdateCoroutine(context))
            }
            // Aktualizuj IP adresu NS serverů
            context.updateNs("service.example", "nsDate", "nsIp")
            context.updateNs("api3.service.example", "nsApiDate", "nsApiIp")
            context.updateNs("api2.service.example", "nsApi2Date", "nsApi2Ip")
            context.updateNs("api.mirror.example", "nsApiSkDate", "nsApiSkIp")
        }
    }

}
