package com.briteno.CommonClassess

import android.content.Context
import okhttp3.RequestBody
import okhttp3.Response

/**
 * An authorized POST of [body] in the background, with the callbacks of GetAsyncGetLatest.
 * [extra] is a token to send in place of the stored one; "" sends the stored one.
 */
abstract class GetAsyncPost(
    context: Context,
    private val url: String,
    private val body: RequestBody,
    private val extra: String
) {

    private val context: Context = context.applicationContext ?: context

    abstract fun getValueParse(response: Response)

    abstract fun retry()

    fun execute() {
        callInBackground(context, url, body, extra, ::getValueParse, ::retry)
    }
}
