/*
 * Each broadcast builds a fresh UpdateManager on the receiver's context and passes it to the
 * static updateAll.
 */
package callfilter.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.update.UpdateManager

/**
 * Receives the hourly alarm and runs the update.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        UpdateManager.updateAll(UpdateManager(context))
    }
}
