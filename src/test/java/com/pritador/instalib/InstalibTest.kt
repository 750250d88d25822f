package com.pritador.instalib

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.melvonex.saver.AppTest
import com.pritador.instalib.models.FeedModel
import com.pritador.instalib.repositories.StatisticsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import retrofit2.Call
import retrofit2.Response
import java.lang.reflect.Proxy

/** The first commit's response parsers, against the stand-in server. */
class InstalibTest : AppTest() {
    private val repository get() = InstalibSDK.getRepository()

    @Before fun signIn() = repository.refreshCookie(SARA_COOKIE)

    private fun <T> answer(live: LiveData<T>): T {
        waitFor { live.value != null }
        return live.value!!
    }

    @Test
    fun feedCaptionsAndThumbnailFallbacks() {
        val items = answer(repository.getUserPosts(1002, "")).feedItems!!
        assertEquals("غروب در دریا #sunset #دریا", items[0].text)
        assertNull(items[3].text) // OmidImg02 has no caption
        assertEquals(server.baseUrl + "media/omid_sunset.jpg?w=150", items[0].thumbnailUrl) // the first thumbnail resource

        // Fallbacks the server's data lacks: no thumbnail resources -> thumbnail_src; neither -> display_url.
        fun node(thumbnails: String) = """{"node":{"__typename":"GraphImage","id":"1","is_video":false,"display_url":"d.jpg",
            "shortcode":"S","edge_media_to_caption":{"edges":[]},"taken_at_timestamp":1,"edge_media_to_comment":{"count":0}$thumbnails}}"""
        val body = """{"data":{"user":{"edge_owner_to_timeline_media":{"page_info":{"has_next_page":false},
            "edges":[${node(""","thumbnail_resources":[],"thumbnail_src":"t.jpg"""")},${node("")}]}}}}"""
        val fed = MutableLiveData<FeedModel>()
        @Suppress("UNCHECKED_CAST")
        val call = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Call::class.java)) { _, _, _ -> null } as Call<Any>
        StatisticsRepository.FeedCallback(fed).onResponse(call, Response.success(Gson().fromJson(body, Any::class.java)))
        assertEquals(listOf("t.jpg", "d.jpg"), fed.value!!.feedItems!!.map { it.thumbnailUrl })
    }

    @Test
    fun igtvTitleIsTheTextAndTheCaptionStaysApart() {
        val items = answer(repository.getUserIgtvs(1002, "")).igtvItems!!
        assertEquals(listOf("سفر به کویر", "آموزش عکاسی", "پشت صحنه"), items.map { it.text })
        assertEquals(listOf("قسمت اول #کویر", null, "پشت صحنه‌ی عکاسی"), items.map { it.caption })

        val detail = answer(repository.getIgtvDetail("OmidTv02"))
        assertEquals(server.baseUrl + "media/omid_tv_lesson.mp4", detail.sourceUrl) // the video, not the picture
        assertEquals("آموزش عکاسی", detail.text)
        assertNull(detail.caption)
        assertEquals(items[1].timestamp, detail.timestamp) // read on past the missing caption
    }
}
