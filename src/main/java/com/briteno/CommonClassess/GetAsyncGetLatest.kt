package com.briteno.CommonClassess

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.briteno.utils.MySharedPreference
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * An authorized GET in the background. getValueParse gets the unread response on the main
 * thread; retry is called there instead when the request fails on the network.
 */
abstract class GetAsyncGetLatest(context: Context, private val url: String) {

    private val context: Context = context.applicationContext ?: context

    abstract fun getValueParse(response: Response)

    abstract fun retry()

    fun execute() {
        callInBackground(context, url, null, "", ::getValueParse, ::retry)
    }
}

private val client = OkHttpClient()

/**
 * GETs [url] (POSTs [body] when given) with the stored token, or [token] when not empty, and
 * answers on the main thread.
 */
internal fun callInBackground(
    context: Context,
    url: String,
    body: RequestBody?,
    token: String,
    onResponse: (Response) -> Unit,
    onFailure: () -> Unit
) {
    val preference = MySharedPreference(context)
    val bearer = token.ifEmpty { preference.getString(preference.ACCESS_TOKEN) }
    Thread {
        val main = Handler(Looper.getMainLooper())
        try {
            val request = Request.Builder().url(url)
                .header("Authorization", "Bearer $bearer")
                .header("Accept", "application/json")
            if (body != null) request.post(body)
            val response = client.newCall(request.build()).execute()
            main.post { onResponse(response) }
        } catch (e: IOException) {
            main.post { onFailure() }
        } catch (e: IllegalArgumentException) {
            main.post { onFailure() }
        }
    }.start()
}
