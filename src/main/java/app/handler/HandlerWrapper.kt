package app.handler

import android.os.Handler

/**
 * Holds a Handler created by MainThreadHandler.
 */
class HandlerWrapper(val handler: Handler)
