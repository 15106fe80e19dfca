/*
 * Callable as a suspend function that takes a CoroutineScope, it resolves the host with a blocking
 * InetAddress lookup, then records the address and the current time together.
 */
package tasks

import android.content.Context
import app.update.UpdateManager
import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Zjistí IP adresu hostu ns a uloží ji do nastavení pod klíčem aDns, čas zjištění pod nsDate.
 * Nepřeložitelný host nechá obě hodnoty beze změny.
 */
class NsUpdateCoroutine(
    val manager: UpdateManager,
    val nsDate: String,
    val aDns: String,
    val ns: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val address = try {
            InetAddress.getByName(ns).hostAddress
        } catch (e: UnknownHostException) {
            return
        }
        // With no context nothing is written, and apply saves both keys in one edit in the
        // background.
        manager.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            ?.putString(aDns, address)
            ?.putLong(nsDate, System.currentTimeMillis())
            ?.apply()
    }
}
