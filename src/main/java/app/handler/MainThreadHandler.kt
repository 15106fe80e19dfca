package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Creates a Handler bound to a looper, asynchronous where the platform allows it.
 */
abstract class MainThreadHandler {
    companion object {

        @Volatile
        private var choreographer: Choreographer? = null

        init {
            // Wrap a Handler for the main looper; any failure yields null
            val wrapper = try {
                // Any failure while creating the handler, including reflection errors, is
                // swallowed here.
                HandlerWrapper(createHandler(Looper.getMainLooper()))
            } catch (e: Throwable) {
                null
            }
        }

        @JvmStatic
        fun createHandler(looper: Looper): Handler {
            // On API 28 and later, createAsync yields a handler whose messages are not held back
            // by synchronization barriers.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
            else try {
                // Before API 28, the hidden (Looper, Callback, boolean async) constructor gives
                // the same behaviour. Other reflection errors still propagate.
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
                constructor.newInstance(looper, null, true)
            }
            catch (e: NoSuchMethodException) {
                // Hidden async constructor is missing: fall back to a plain Handler
                Handler(looper)
            }
        }
    }
}
