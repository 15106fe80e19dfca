/*
 * Hands each request on to the next link of the OkHttp chain and returns that link's response as
 * it is.
 */
package tasks

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor bound to the app's context; it passes each request on unchanged.
 */
class ContextInterceptor(val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
