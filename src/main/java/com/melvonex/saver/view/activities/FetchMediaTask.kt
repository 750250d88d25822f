/*
 * Fetches a post's public embed page with OkHttp and scrapes the media type, caption, username, id
 * and media URLs out of the HTML and its embedded JSON. It then fills activity.post and
 * activity.feedNodes and calls activity.downloadPost. fetch only builds a client and enqueues the
 * request. MediaResponseCallback handles the reply on OkHttp's background thread, so all of its
 * calls into the activity run off the main thread. Timeout-like failures restart the lookup
 * through getMediaNormal.
 */
package com.melvonex.saver.view.activities

import android.util.Log
import com.pritador.instalib.models.FeedNodeModel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the post's embed page at baseUrl and gives the parsed media to the activity. retryCount
 * is a shared reference, so retries started through getMediaNormal keep adding to the same count.
 */
class FetchMediaTask(
    private val activity: DialogMessageActivity,
    private val baseUrl: String,
    private val retryCount: Ref.IntRef,
    private val postUrl: String
) {

    fun fetch() {
        // A new client is built on every fetch, and its 5 s connect and 30 s read limits are what
        // produce the timeout failures retried in onFailure.
        val client = OkHttpClient().newBuilder().apply {
            connectTimeout(5, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
        }.build()
        // The path is joined by plain concatenation, so baseUrl has to end with a slash.
        val request = Request.Builder().apply { url(baseUrl + "embed/captioned/") }.build()
        // enqueue returns at once, and either onResponse or onFailure runs later.
        client.newCall(request).enqueue(MediaResponseCallback())
    }

    private inner class MediaResponseCallback : Callback {
        override fun onResponse(call: Call, response: Response) {
            // The start message is shown for every HTTP response, including error statuses, before
            // the outcome is known.
            activity.showMessage("دانلود شروع شد")
            if (response.isSuccessful) {
                // Unsuccessful parsing gets the same login message as a non-2xx status.
                val handled = handleSuccess(response)
                if (!handled) {
                    activity.showMessage("برای دانلود این محتوا باید با حساب اینستاگرام وارد شوید")
                }
            } else {
                activity.showMessage("برای دانلود این محتوا باید با حساب اینستاگرام وارد شوید")
            }
        }

        /**
         * Returns false when a JSONException is thrown or the page has no known media type. Any
         * other exception, such as a null body, is not caught here.
         */
        private fun handleSuccess(response: Response): Boolean {
            // post is assigned to activity.post only after a known media type has been parsed.
            var post = FeedNodeModel()
            try {
                // string() reads the whole body into memory and closes it, so the body cannot be
                // read a second time.
                val html = response.body!!.string()
                // The type is the quoted attribute value, e.g. data-media-type="GraphImage" gives
                // GraphImage.
                val type = html.substringAfter("data-media-type=\"").substringBefore("\"")
                Log.e("type", type)
                // The checks are substring tests in this order, so a value containing
                // "GraphSidecar" is handled as a carousel even if it also contains another name.
                when {
                    type.contains("GraphSidecar") -> {
                        // extra is the JSON object passed as the second argument to
                        // window.__additionalDataLoaded('extra', ...), cut off where the call's
                        // closing ");</script>" begins.
                        val extra = JSONObject(
                            html.substringAfter("window.__additionalDataLoaded('extra',")
                                .substringBefore(");</script>")
                        )
                        // Each entry of edges is one carousel item.
                        val sidecarArray = extra.getJSONObject("shortcode_media")
                            .getJSONObject("edge_sidecar_to_children")
                            .getJSONArray("edges")
                        // A post without a caption has an empty edges array and no text.
                        val caption = extra.getJSONObject("shortcode_media")
                            .getJSONObject("edge_media_to_caption")
                            .getJSONArray("edges").optJSONObject(0)
                            ?.getJSONObject("node")?.optString("text")
                        // The text of the UsernameText span fills both fullName and userName for
                        // the post and for every item.
                        val username = html.substringAfter("class=\"UsernameText\">").substringBefore("</span>")
                        // The id is the text after "media?id=" up to the next "&".
                        val id = html.substringAfter("media?id=").substringBefore("&")
                        // This branch appends to feedNodes without clearing it first, unlike the
                        // other two branches.
                        for (i in 0 until sidecarArray.length()) {
                            val feedNode = FeedNodeModel()
                            if (sidecarArray.getJSONObject(i).getJSONObject("node").getBoolean("is_video")) {
                                feedNode.__typename = "GraphVideo"
                                feedNode.sourceUrl = sidecarArray.getJSONObject(i).getJSONObject("node").getString("video_url")
                                // A video item's thumbnail is the src of the first
                                // display_resources entry, and optString gives an empty string if
                                // src is absent.
                                feedNode.thumbnailUrl = JSONObject(
                                    sidecarArray.getJSONObject(i).getJSONObject("node")
                                        .getJSONArray("display_resources")[0].toString()
                                ).optString("src")
                                feedNode.isVideo = true
                            } else {
                                // An image item takes the src of the last display_resources entry,
                                // e.g. with 3 entries len - 1 = 2 picks the third.
                                val len = sidecarArray.getJSONObject(i).getJSONObject("node")
                                    .getJSONArray("display_resources").length()
                                feedNode.__typename = "GraphImage"
                                feedNode.sourceUrl = JSONObject(
                                    sidecarArray.getJSONObject(i).getJSONObject("node")
                                        .getJSONArray("display_resources")[len - 1].toString()
                                ).optString("src")
                                feedNode.thumbnailUrl = feedNode.sourceUrl
                                feedNode.isVideo = false
                            }
                            feedNode.fullName = username
                            feedNode.userName = username
                            // Every item carries the whole post's caption.
                            feedNode.text = caption
                            Log.e("GraphSidecar", "" + i + "  " + feedNode.sourceUrl)
                            activity.feedNodes.add(feedNode)
                        }
                        post.id = id
                        // The carousel post's isVideo and thumbnail come from the first entry of
                        // feedNodes.
                        post.isVideo = activity.feedNodes[0].isVideo
                        post.text = caption
                        post.feedNodeModel = activity.feedNodes
                        post.__typename = "GraphSidecar"
                        post.thumbnailUrl = activity.feedNodes[0].thumbnailUrl
                        post.fullName = username
                        post.userName = username
                    }
                    type.contains("GraphVideo") -> {
                        // The single-item branches clear feedNodes so that the download step below
                        // takes the single-post path.
                        activity.feedNodes.clear()
                        val extra = JSONObject(
                            html.substringAfter("window.__additionalDataLoaded('extra',")
                                .substringBefore(");</script>")
                        )
                        val id = html.substringAfter("media?id=").substringBefore("&")
                        val username = html.substringAfter("class=\"UsernameText\">").substringBefore("</span>")
                        post.id = id
                        // optString gives an empty string when video_url is missing, so sourceUrl
                        // becomes empty instead of the parse failing.
                        post.sourceUrl = extra.getJSONObject("shortcode_media").optString("video_url")
                        post.__typename = "GraphVideo"
                        post.thumbnailUrl = JSONObject(
                            extra.getJSONObject("shortcode_media").getJSONArray("display_resources")[0].toString()
                        ).optString("src")
                        post.fullName = username
                        post.userName = username
                        post.text = extra.getJSONObject("shortcode_media")
                            .getJSONObject("edge_media_to_caption")
                            .getJSONArray("edges").optJSONObject(0)
                            ?.getJSONObject("node")?.optString("text")
                        post.isVideo = true
                    }
                    type.contains("GraphImage") -> {
                        activity.feedNodes.clear()
                        val username = html.substringAfter("class=\"UsernameText\">").substringBefore("</span>")
                        // The image is located by its alt text, which embeds the scraped username,
                        // so both scrapes must match the page for the lookup to find the image.
                        val link = html.substringAfter(
                            "\"EmbeddedMediaImage\" alt=\"Instagram post shared by @$username\" src=\""
                        ).substringBefore('"')
                        // Removing "amp;" turns HTML-escaped "&amp;" into "&", e.g.
                        // "a?x=1&amp;y=2" becomes "a?x=1&y=2".
                        val imageUrl = link.replace("amp;", "")
                        val id = html.substringAfter("media?id=").substringBefore("&")
                        Log.e("link", username)
                        // caption is raw markup between the profile link and the comment block. It is
                        // handed to htmlToText below.
                        val caption = html.substringAfter("\"captionProfileClick\" target=\"_blank\">")
                            .substringBefore("<div class=\"CaptionComments\">")
                        post.sourceUrl = imageUrl
                        post.__typename = "GraphImage"
                        post.thumbnailUrl = post.sourceUrl
                        post.id = id
                        post.isVideo = false
                        // The result may be null, hence the safe call on the next step.
                        var captionText = activity.htmlToText(caption)
                        // Only the leading username label is removed, not the username inside
                        // the caption text.
                        captionText = captionText?.removePrefix(username)
                        post.text = captionText
                        post.fullName = username
                        post.userName = username
                    }
                    // Other media types (a login or unavailable page) are no post to download
                    else -> {
                        activity.feedNodes.clear()
                        return false
                    }
                }
                // activity.post is set before any download starts.
                activity.post = post
                // An empty list means a single video or image, so the post itself is downloaded;
                // otherwise only the carousel items are passed to downloadPost, not the post.
                if (activity.feedNodes.isEmpty()) {
                    activity.downloadPost(activity.post)
                } else {
                    val size = activity.feedNodes.size
                    for (index in 0 until size) {
                        activity.downloadPost(activity.feedNodes[index])
                    }
                }
                return true
            } catch (e: JSONException) {
                // Carousel items added before a JSON error stay in feedNodes.
                return false
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            // Timeouts are retried up to ten more times
            if (e.message.toString().contains("time")) {
                // If the count starts at 0, the check passes for counts 0 through 10, so the
                // twelfth timeout in a row is the first one that shows the message.
                if (retryCount.element <= 10) {
                    // The increment comes before getMediaNormal so the next attempt sees the
                    // updated count.
                    retryCount.element++
                    activity.getMediaNormal(postUrl)
                } else {
                    activity.showMessage("  به دلیل محدودیت های اینستاگرام ، باید برای دانلود با حساب کاربری اینستاگرام وارد شوید  ")
                }
            } else {
                // Failures that do not look like timeouts are never retried.
                activity.showMessage("  به دلیل محدودیت های اینستاگرام ، باید برای دانلود با حساب کاربری اینستاگرام وارد شوید  ")
            }
            // Every failure is logged, including the ones that are retried.
            Log.e("onFailure", "" + e.message)
        }
    }
}
