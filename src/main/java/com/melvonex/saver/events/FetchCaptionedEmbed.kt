package com.melvonex.saver.events

import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class FetchCaptionedEmbed constructor(service: ClipBoardService, ref: Ref.ObjectRef<String>, url: String) {

    val service = service
    val url = url
    val ref = ref


    fun start() {
        val client = OkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build()
        val request = Request.Builder()
            .url("" + ref.element + "embed/captioned/").build()
        // enqueue returns at once, and MediaResponseCallback handles the result on an OkHttp
        // thread.
        client.newCall(request).enqueue(MediaResponseCallback(this))
    }
}
