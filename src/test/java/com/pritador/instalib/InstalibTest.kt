/*
 * Tests the SDK repository's parsers against the test server and against hand-built responses.
 * Before each test the repository's cookie is set to SARA_COOKIE. answer waits for a LiveData to
 * be set. node and page build graphql JSON that is fed straight into a callback's onResponse with
 * a Call proxy, which covers fallbacks missing from the server's data.
 */
package com.pritador.instalib

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.melvonex.saver.AppTest
import com.pritador.instalib.models.FeedModel
import com.pritador.instalib.models.IGTVResposeModel
import com.pritador.instalib.repositories.BooleanResultCallback
import com.pritador.instalib.repositories.StatisticsRepository
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import retrofit2.Call
import retrofit2.Response
import java.lang.reflect.Proxy

/** The repository's response parsers, against the stand-in server. */
class InstalibTest : AppTest() {
    /**
     * A getter, so every use asks InstalibSDK for the current repository.
     */
    private val repository get() = InstalibSDK.getRepository()

    @Before fun signIn() = repository.refreshCookie(SARA_COOKIE)

    /**
     * Waits until the LiveData holds a value, then returns it without null.
     */
    private fun <T> answer(live: LiveData<T>): T {
        waitFor { live.value != null }
        return live.value!!
    }

    @Suppress("UNCHECKED_CAST")
    private val call = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Call::class.java)) { _, _, _ -> null } as Call<Any>

    /** A graphql node with every key the page parsers read but thumbnails and title, plus [extra]. */
    private fun node(extra: String) = """{"node":{"__typename":"GraphImage","id":"1","is_video":false,"display_url":"d.jpg",
        "shortcode":"S","edge_media_to_caption":{"edges":[]},"taken_at_timestamp":1,"edge_media_to_comment":{"count":0}$extra}}"""

    /** A last page of [edge] with [nodes], as the server answers it. */
    private fun page(edge: String, vararg nodes: String) = Response.success(Gson().fromJson("""{"data":{"user":{"$edge":
        {"page_info":{"has_next_page":false},"edges":[${nodes.joinToString(",")}]}}}}""", Any::class.java))

    @Test
    fun feedCaptionsAndThumbnailFallbacks() {
        // The first page of user 1002's posts, with an empty cursor.
        val items = answer(repository.getUserPosts(1002, "")).feedItems!!
        assertEquals("غروب در دریا #sunset #دریا", items[0].text)
        assertNull(items[3].text) // OmidImg02 has no caption
        assertEquals(server.baseUrl + "media/omid_sunset.jpg?w=150", items[0].thumbnailUrl) // the first thumbnail resource

        // Fallbacks the server's data lacks: no thumbnail resources -> thumbnail_src; neither -> display_url.
        // A node without its shortcode is left out, not the rest of the page.
        val fed = MutableLiveData<FeedModel>()
        // Three nodes go in: the first has no shortcode, the second has an empty
        // thumbnail_resources and a thumbnail_src, and the third has neither. Two items come out,
        // with thumbnails t.jpg and d.jpg.
        StatisticsRepository.FeedCallback(fed).onResponse(call, page("edge_owner_to_timeline_media",
            node("").replace("\"shortcode\":\"S\",", ""), node(""","thumbnail_resources":[],"thumbnail_src":"t.jpg""""), node("")))
        assertEquals(listOf("t.jpg", "d.jpg"), fed.value!!.feedItems!!.map { it.thumbnailUrl })
    }

    @Test
    fun igtvTitleIsTheTextAndTheCaptionStaysApart() {
        val items = answer(repository.getUserIgtvs(1002, "")).igtvItems!!
        assertEquals(listOf("سفر به کویر", "آموزش عکاسی", "پشت صحنه"), items.map { it.text })
        assertEquals(listOf("قسمت اول #کویر", null, "پشت صحنه‌ی عکاسی"), items.map { it.caption })

        // The detail is taken from the same TV post as items[1], so its fields can be compared
        // with that item.
        val detail = answer(repository.getIgtvDetail("OmidTv02"))
        assertEquals(server.baseUrl + "media/omid_tv_lesson.mp4", detail.sourceUrl) // the video, not the picture
        assertEquals("آموزش عکاسی", detail.text)
        assertNull(detail.caption)
        assertEquals(items[1].timestamp, detail.timestamp) // read on past the missing caption

        // A video without thumbnail_src or title is kept, with its display_url as thumbnail.
        val fed = MutableLiveData<IGTVResposeModel>()
        // Both nodes lack thumbnail_src; only the second has a title, which becomes its text.
        StatisticsRepository.IgtvCallback(fed).onResponse(call, page("edge_felix_video_timeline", node(""), node(""","title":"T"""")))
        assertEquals(listOf(null to "d.jpg", "T" to "d.jpg"), fed.value!!.igtvItems!!.map { it.text to it.thumbnailUrl })
    }

    @Test
    fun anErrorStatusIsNoSuccess() {
        val done = MutableLiveData<Boolean>()
        // A 400 response with an empty body must set the LiveData to false, not leave it unset.
        BooleanResultCallback(done).onResponse(call, Response.error(400, "".toResponseBody()))
        waitFor { done.value != null }
        assertEquals(false, done.value)
    }
}
