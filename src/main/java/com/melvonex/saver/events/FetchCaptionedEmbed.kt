/*
 * Requests the captioned embed page asynchronously, with a 5-second connect timeout and a
 * 30-second read timeout. MediaResponseCallback handles the response and reads service and url
 * back from this object.
 */
package com.melvonex.saver.events

import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class FetchCaptionedEmbed constructor(service: ClipBoardService, baseUrl: String, url: String) {

    val service = service
    val url = url
    val baseUrl = baseUrl


    fun start() {
        val client = OkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build()
        val request = Request.Builder()
            .url(baseUrl + "embed/captioned/").build()
        client.newCall(request).enqueue(MediaResponseCallback(this))
    }
}
