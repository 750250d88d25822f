/*
 * Handles the response for the embed page. It reads the media type from the HTML, fills a
 * FeedNodeModel through parseSidecar or parseSingle, and stores that model as the service's
 * currentPost. Both parsers clear and refill the service's shared mediaList, and onResponse uses
 * that list to decide whether to download the single post or each sidecar child. A failure whose
 * message contains "time" calls fetchMediaNormal again with the original url until timeoutRetries
 * passes 10. Other failures, and pages that cannot be parsed, only show a message.
 */
package com.melvonex.saver.events

import android.util.Log
import com.pritador.instalib.models.FeedNodeModel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class MediaResponseCallback constructor(fetch: FetchCaptionedEmbed) : Callback {

    /**
     * Kept so that onFailure can reach url for a retry and service for the shared state.
     */
    private val fetch: FetchCaptionedEmbed = fetch

    /**
     * Read through fetch on every access, so it always returns the service given to
     * FetchCaptionedEmbed.
     */
    private val service: ClipBoardService
        get() {
            return fetch.service
        }

    override fun onResponse(call: Call, response: Response) {
        // This message is shown before the status check, so it also appears when the server
        // returns an HTTP error.
        service.showMessage("دانلود شروع شد")
        if (response.isSuccessful) {
            // string() reads the whole page into memory and consumes the body, so it can be read
            // only once.
            val content = response.body!!.string()
            // An unrecognised type (a login or unavailable page) goes to parseSingle, whose else
            // branch returns false.
            val type = content.substringAfter("data-media-type=\"").substringBefore("\"")
            Log.e("type", "" + type)
            val post = FeedNodeModel()
            // For example, data-media-type="GraphSidecar" selects parseSidecar, and GraphVideo or
            // GraphImage go to parseSingle. If the marker is missing, type becomes the page text
            // up to its first quote.
            val parsed = when {
                type.contains("GraphSidecar") -> parseSidecar(content, post)
                else -> parseSingle(content, type, post)
            }
            // On false, currentPost keeps its earlier value.
            if (parsed) {
                service.currentPost = post
                // After parseSingle, mediaList is empty, so the post itself is downloaded. After
                // parseSidecar, each child in mediaList is downloaded and the parent is not.
                if (service.mediaList.isEmpty()) {
                    service.downloadPost(service.currentPost)
                } else {
                    for (i in service.mediaList.indices) {
                        service.downloadPost(service.mediaList[i])
                    }
                }

            } else {
                service.showMessage("برای دانلود این محتوا باید با حساب اینستاگرام وارد شوید")
            }

        } else {
            service.showMessage("برای دانلود این محتوا باید با حساب اینستاگرام وارد شوید")
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // A null message becomes "null" and never retries. Each retry raises timeoutRetries, so
        // retries stop once it passes 10.
        if (e.message.toString().contains("time") && service.timeoutRetries <= 10) {
            service.timeoutRetries++
            Log.e("countTimeout", "" + service.timeoutRetries)
            // The retry goes through the service's fetchMediaNormal with the original url instead
            // of re-enqueueing this request. timeoutRetries is not reset anywhere in this class.
            service.fetchMediaNormal(fetch.url)
        } else {
            // Shown for any failure that is not a timeout, and for timeouts once the retry limit
            // is exceeded.
            service.showMessage(
                "  " +
                          "به دلیل محدودیت های اینستاگرام ، " +
                          "باید برای دانلود با حساب کاربری اینستاگرام وارد شوید " +
                          " "
            )
        }

        // Logged for every failure, including those that start a retry.
        Log.e("onFailure", "" + e.message)
    }

    /**
     * mediaList is cleared first so that children left from an earlier sidecar are not downloaded.
     * A JSONException or an unrecognised type returns false.
     */
    private fun parseSingle(content: String, type: String, post: FeedNodeModel): Boolean {
        service.mediaList.clear()
        return try {
            when {
                type.contains("GraphVideo") -> {
                    // The video data is the JSON object passed to
                    // window.__additionalDataLoaded('extra', ...), cut out from just after that
                    // call's opening up to ");</script>".
                    val extraJson = content
                        .substringAfter("window.__additionalDataLoaded('extra',")
                        .substringBefore(");</script>")
                    val extra = JSONObject(extraJson)
                    // id is the text between media?id= and the next ampersand. For example,
                    // "media?id=123&x" gives 123.
                    val id = content
                        .substringAfter("media?id=")
                        .substringBefore("&")
                    // The username comes from the UsernameText span and fills both the full name
                    // and the user name.
                    val username = content
                        .substringAfter("class=\"UsernameText\">")
                        .substringBefore("</span>")
                    post.setId(id)
                    // optString returns an empty string when video_url is absent, so a missing URL
                    // does not fail the parse.
                    post.setSourceUrl(extra.getJSONObject("shortcode_media").optString("video_url"))
                    post.set__typename("GraphVideo")
                    // The thumbnail is the src of the first display_resources entry, which is
                    // parsed again from its string form.
                    post.setThumbnailUrl(
                        JSONObject(
                            extra.getJSONObject("shortcode_media")
                                .getJSONArray("display_resources").get(0).toString()
                        ).optString(
                            "src"
                        )
                    )
                    post.setFullName(username)
                    post.setUserName(username)
                    // A video with no caption has an empty caption edges array and no text.
                    post.setText(
                        extra.getJSONObject("shortcode_media")
                            .getJSONObject("edge_media_to_caption")
                            .getJSONArray("edges").optJSONObject(0)
                            ?.getJSONObject("node")?.optString(
                                "text"
                            )
                    )
                    post.setVideo(true)
                    true
                }
                type.contains("GraphImage") -> {
                    val username = content
                        .substringAfter("class=\"UsernameText\">")
                        .substringBefore("</span>")
                    // The image is found through the alt text built from the username. Removing
                    // "amp;" turns the escaped "&amp;" back into "&".
                    val imageUrl = content
                        .substringAfter("\"EmbeddedMediaImage\" alt=\"Instagram post shared by @" + username + "\" src=\"")
                        .substringBefore('"')
                        .replace("amp;", "")
                    val id = content
                        .substringAfter("media?id=")
                        .substringBefore("&")
                    Log.e("link", "" + username)
                    // The caption is the HTML between the caption's profile link and the
                    // CaptionComments block; it is converted to plain text further down.
                    val text = content
                        .substringAfter("\"captionProfileClick\" target=\"_blank\">")
                        .substringBefore("<div class=\"CaptionComments\">")
                    post.setSourceUrl(imageUrl)
                    post.set__typename("GraphImage")
                    post.setThumbnailUrl(post.getSourceUrl())
                    post.setId(id)
                    post.setVideo(false)
                    // The leading username label is removed from the converted caption text.
                    post.setText(service.htmlToText(text)?.removePrefix(username))
                    post.setFullName(username)
                    post.setUserName(username)
                    true

                }
                else -> false
            }
        } catch (e: JSONException) {
            // A missing key read through getJSONObject or getJSONArray throws JSONException and
            // lands here.
            false
        }
    }

    /**
     * mediaList is cleared first, then the children are appended to it, and the parent model links
     * to that same list.
     */
    private fun parseSidecar(content: String, feedNodeModel: FeedNodeModel): Boolean {
        service.mediaList.clear()
        return try {
            // This reads the same extra JSON as the video branch of parseSingle.
            val extraJson = content
                .substringAfter("window.__additionalDataLoaded('extra',")
                .substringBefore(");</script>")
            val extra = JSONObject(extraJson)
            val edges = extra.getJSONObject("shortcode_media")
                .getJSONObject("edge_sidecar_to_children")
                .getJSONArray("edges")
            // A post with no caption has an empty caption edges array and no description.
            val description =
                extra.getJSONObject("shortcode_media")
                    .getJSONObject("edge_media_to_caption")
                    .getJSONArray("edges").optJSONObject(0)
                    ?.getJSONObject("node")?.optString(
                "text"
            )

            val name = content
                .substringAfter("class=\"UsernameText\">")
                .substringBefore("</span>")
            val id = content
                .substringAfter("media?id=")
                .substringBefore("&")
            // Children are added in the order of edges, so mediaList[0] is the first slide.
            for (i in 0 until edges.length()) {
                val child = FeedNodeModel()
                when {
                    // getBoolean throws JSONException if is_video is missing, which fails the
                    // whole sidecar parse.
                    edges.getJSONObject(i).getJSONObject("node")
                        .getBoolean("is_video") -> {
                        child.set__typename("GraphVideo")
                        child.setSourceUrl(
                            edges.getJSONObject(i).getJSONObject("node")
                                .getString("video_url")
                        )
                        child.setThumbnailUrl(
                            JSONObject(
                                edges.getJSONObject(i).getJSONObject("node")
                                    .getJSONArray("display_resources")
                                    .get(0).toString()
                            ).optString(
                                "src"
                            )
                        )
                        child.setVideo(true)
                    }
                    else -> {
                        // Images take the last display_resources entry as their source. With 3
                        // entries, imageSize is 3 and index 2 is used, while a video thumbnail
                        // uses index 0.
                        val imageSize = edges.getJSONObject(i).getJSONObject("node")
                            .getJSONArray("display_resources").length()
                        child.set__typename("GraphImage")
                        child.setSourceUrl(
                            JSONObject(
                                edges.getJSONObject(i).getJSONObject("node")
                                    .getJSONArray("display_resources")
                                    .get(imageSize - 1).toString()
                            ).optString(
                                "src"
                            )
                        )
                        // An image child uses its full image as its own thumbnail.
                        child.setThumbnailUrl(child.getSourceUrl())
                        child.setVideo(false)
                    }
                }
                child.setFullName(name)
                child.setUserName(name)
                // Every child shares the post's single caption and username.
                child.setText(description)
                Log.e("GraphSidecar", "" + i + "  " + child.getSourceUrl())
                service.mediaList.add(child)
            }
            feedNodeModel.setId(id)
            // The parent's video flag and thumbnail are copied from the first child.
            feedNodeModel.setVideo(service.mediaList[0].isVideo())
            feedNodeModel.setText(description)
            // service.mediaList itself is passed here, not a copy made in this method.
            feedNodeModel.setFeedNodeModel(service.mediaList)
            feedNodeModel.set__typename("GraphSidecar")
            feedNodeModel.setThumbnailUrl(service.mediaList[0].getThumbnailUrl())
            feedNodeModel.setFullName(name)
            feedNodeModel.setUserName(name)
            true
        } catch (e: JSONException) {
            // This is reached on any JSONException, for example when the type marker says sidecar
            // but edge_sidecar_to_children is missing from the JSON.
            false
        }
    }

}
