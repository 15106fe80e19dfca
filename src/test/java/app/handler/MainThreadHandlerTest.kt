/*
 * Under Robolectric, checks that a message sent through a handler made by
 * MainThreadHandler.createHandler on the main looper comes out flagged as asynchronous.
 */
package app.handler

import android.os.Looper
import android.os.Message
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainThreadHandlerTest {
    @Test
    fun handlerSendsAsynchronousMessages() {
        val message = Message.obtain()
        MainThreadHandler.createHandler(Looper.getMainLooper()).sendMessage(message)
        assertTrue(message.isAsynchronous)
    }
}
