/*
 * Callable as a suspend function on a CoroutineScope, it picks a host through
 * UpdateManager.findApiHost, fetches both files over HTTPS with a blocking OkHttp client, then
 * writes them.
 */
package tasks

import app.update.UpdateManager
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Stáhne seznam (cloud.txt) a jeho index (cloud_index.txt) z API hostu do filesDir.
 * Při chybě spojení zůstávají staré soubory.
 */
class UpdateCoroutine(val manager: UpdateManager) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val host = manager.findApiHost("/cloud.txt")
        val client = OkHttpClient()
        try {
            // Nejdřív se stáhne vše, teprve pak se zapisuje: při chybě se nezmění nic
            val bodies = listOf("cloud.txt", "cloud_index.txt").associateWith { name ->
                val request = Request.Builder().url("https://$host/$name").build()
                // use closes the response, and any code other than 200 gives null for that file.
                client.newCall(request).execute().use { response ->
                    if (response.code == 200) response.body?.string() else null
                }
            }
            for ((name, body) in bodies) {
                // A null body skips only its own file, so one file can be replaced while the other
                // stays old.
                if (body != null) {
                    File(manager.context!!.filesDir, name).writeText(body)
                }
            }
        } catch (e: IOException) {
            // Staré soubory zůstávají
        }
    }
}
