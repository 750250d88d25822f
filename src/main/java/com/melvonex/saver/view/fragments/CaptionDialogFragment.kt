/*
 * Shows a bottom sheet for one post or story, loads its media by one of three routes, and saves it
 * through the host BaseActivity. onCreateView picks the route from the "type" and "value"
 * arguments and the stored isLogin flag. The story and logged-in routes observe LiveData from the
 * activity's viewModel. The guest route fetches an embed page with OkHttp and parses it in
 * PostEmbedCallback, off the main thread. Each route stores its result in post before
 * refreshPostViews runs, while handled failures go to showMsg or showForceLoginDialog, which
 * switch to the main thread and close the sheet.
 */
package com.melvonex.saver.view.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.LoginActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pritador.instalib.models.FeedNodeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import com.melvonex.saver.utils.postBaseUrl

/**
 * Bottom sheet that previews the post or story of a link and downloads it. type "post" takes a
 * link (guest: read from the post's embed page) or a shortcode (logged in: read through the
 * repository); type "story" takes a story's media id (logged in only).
 */
class CaptionDialogFragment : BottomSheetDialogFragment() {

    /**
     * newInstance puts both values in the arguments Bundle, so they survive recreation of the
     * fragment; onCreateView reads them back under the same "type" and "value" keys.
     */
    companion object {
        fun newInstance(type: String, value: String): CaptionDialogFragment {
            return CaptionDialogFragment().apply {
                arguments = bundleOf("type" to type, "value" to value)
            }
        }
    }

    /**
     * Null until one of the loads started in onCreateView finishes; refreshPostViews and the
     * download button read it.
     */
    private var post: FeedNodeModel? = null
    /**
     * Children of a GraphSidecar post parsed from the embed page; each parse clears it before
     * filling it.
     */
    private val feedNodes = ArrayList<FeedNodeModel>()
    /**
     * Counts retries of the embed request after failures whose message contains "time"; nothing in
     * this class resets it, so the limit covers the fragment's whole lifetime.
     */
    private var retryCount = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The listener expands the sheet to full height once it appears.
        dialog.setOnShowListener(BottomSheetExpandListener)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_caption, container, false)
        // A listener that does nothing makes the root view clickable, so taps on empty parts of
        // the sheet are consumed there.
        view.setOnClickListener(NoOpClickListener)
        // A missing value becomes an empty string and is still passed to whichever load is chosen.
        val value = arguments?.getString("value") ?: ""
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException.
        val viewModel = (requireActivity() as BaseActivity).viewModel
        // The story route ignores the login flag. Only other types check isLogin, which defaults
        // to false, so a guest takes the embed-page route.
        if (arguments?.getString("type") == "story") {
            viewModel.getUserMediaDetail(value).observe(viewLifecycleOwner) { media ->
                // The story item becomes a feed node as the story player saves one: media_type 1 is
                // an image, anything else a video.
                val item = media?.items?.firstOrNull()
                if (item == null) {
                    showMsg(getString(R.string.caption_load_failed))
                    return@observe
                }
                // Example: media_type 2 gives a sourceUrl from the first video version and
                // __typename GraphVideo. The thumbnail always comes from the first image
                // candidate.
                post = FeedNodeModel().apply {
                    sourceUrl = if (item.media_type != 1) item.video_versions?.firstOrNull()?.url else item.image_versions2?.candidates?.firstOrNull()?.url
                    __typename = if (item.media_type != 1) "GraphVideo" else "GraphImage"
                    id = item.pk.toString()
                    video = item.media_type != 1
                    thumbnailUrl = item.image_versions2?.candidates?.firstOrNull()?.url
                    userId = item.user?.pk
                    userName = item.user?.username
                    userProfilePicture = item.user?.profile_pic_url
                    fullName = item.user?.full_name
                }
                refreshPostViews()
            }
        } else if (AppLocator.getAppStorage().getBoolean("isLogin", false)) {
            // Bound to viewLifecycleOwner, so results arrive only while this fragment's view is
            // alive, and refreshPostViews can find its views.
            viewModel.getPostDetail(value).observe(viewLifecycleOwner) {
                if (it == null) {
                    showMsg(getString(R.string.caption_load_failed))
                    return@observe
                }
                post = it
                refreshPostViews()
            }
        } else {
            // The guest route starts a network call at once; its answer comes back on an OkHttp
            // thread.
            getMediaFromUrl(value)
        }

        view.findViewById<View>(R.id.btn_download).setOnClickListener {
            val activity = activity as BaseActivity
            // A true answer shows the already-downloaded warning; false starts downloadFile with
            // the current post and the root view.
            activity.checkExistingDownload(post?.sourceUrl) {
                if (!it) activity.downloadFile(post, view)
                else Toast.makeText(activity, getString(R.string.file_already_downloaded_warning), Toast.LENGTH_SHORT).show()
            }
        }
        return view
    }

    /**
     * Shows the loaded post: its thumbnail, its caption and the download button.
     */
    private fun refreshPostViews() {
        // requireView throws once the view is destroyed, which is why the guest route wraps this
        // call in a catch.
        val view = requireView()
        // Hiding the progress bar and showing the download button mark the load as finished.
        view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        view.findViewById<ImageView>(R.id.img_post).loadFromUrl(post?.thumbnailUrl)
        // For a sidecar or video this is the first caption edge's text. For a guest image it is
        // the caption HTML as plain text, with the user name removed.
        view.findViewById<TextView>(R.id.txt_caption).text = post?.text
        view.findViewById<View>(R.id.btn_download).visibility = View.VISIBLE
    }

    /**
     * Reads the embed page of url.
     */
    private fun getMediaFromUrl(url: String) {
        // onFailure calls this again for each retry, so every attempt builds a fresh client and
        // call.
        requestEmbed(url.postBaseUrl(), url)
    }

    private fun extractPlainText(html: String): String? {
        // FROM_HTML_MODE_LEGACY parses the markup and decodes entities; toString keeps only the
        // characters, dropping the styling.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    }

    /**
     * Safe from any thread: shows the message and closes the sheet.
     */
    private fun showMsg(msg: String) {
        // The application context lets the toast show after the fragment is detached. With no
        // activity, the message is dropped and the sheet is not dismissed.
        val context = activity?.applicationContext ?: return
        // Switching to Dispatchers.Main lets OkHttp's callback threads call this method.
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                // dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws
                // once the activity has saved its state.
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Safe from any thread: closes the sheet and asks the guest to log in. The dialog is the host
     * activity's forceLoginDialog, which it dismisses when it pauses.
     */
    private fun showForceLoginDialog() {
        // With no host, or a host that is not a BaseActivity, no dialog is shown and the sheet
        // stays open.
        val activity = activity as? BaseActivity ?: return
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                val loginView = LayoutInflater.from(activity).inflate(R.layout.fragment_show_login, null)
                val alertDialog = AlertDialog.Builder(activity, R.style.AppTheme_DialogDark).create()
                alertDialog.setView(loginView)
                loginView.findViewById<View>(R.id.confirm).setOnClickListener {
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                    alertDialog.dismiss()
                }
                alertDialog.setOnKeyListener(DismissOnBackKeyListener(alertDialog))
                activity.forceLoginDialog = alertDialog
                alertDialog.show()
                // The login dialog is built on the activity, so closing the sheet afterwards
                // leaves it on screen.
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * baseUrl must end in "/", because "embed/captioned/" is appended directly. url is kept so a
     * retry can restart from the same link.
     */
    fun requestEmbed(baseUrl: String, url: String) {
        // A new client is built for each request, with a 5 second connect timeout and a 30 second
        // read timeout. Timeouts reach onFailure, where retries are decided.
        val client = OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build()
        // Example: a baseUrl ending in "/p/CODE/" gives a request to
        // ".../p/CODE/embed/captioned/".
        val request = Request.Builder().url(baseUrl + "embed/captioned/").build()
        // enqueue runs the call on OkHttp's threads, so both callback methods run off the main
        // thread.
        client.newCall(request).enqueue(PostEmbedCallback(url))
    }


    /**
     * Parses the embed page into post, branching on the page's data-media-type attribute. url is
     * kept for retries.
     */
    inner class PostEmbedCallback(private var url: String) : Callback {

        override fun onResponse(call: Call, response: Response) {

            // Only a 2xx response is parsed. Any other status closes the response and sends the
            // guest to the login dialog.
            if (response.isSuccessful) {
                try {
                    // string() reads the whole body and closes it, so this branch needs no
                    // separate close.
                    val body = response.body!!.string()
                    // If the marker is missing, substringAfter returns the whole body. type then
                    // holds the text before the first quote and matches no branch, so post becomes
                    // an empty FeedNodeModel.
                    var type = body.substringAfter("data-media-type=\"")
                        .substringBefore("\"")
                    Log.e("type", type)
                    val feedNode = FeedNodeModel()
                    if (type.contains("GraphSidecar")) {
                        // The JSON is the second argument of the page's __additionalDataLoaded
                        // call, cut off at ");</script>". If either marker is missing, the text is
                        // not JSON, and the JSONException leads to the login dialog.
                        val json = JSONObject(
                            body.substringAfter("window.__additionalDataLoaded('extra',")
                                .substringBefore(");</script>")
                        )
                        val edges = json
                            .getJSONObject("shortcode_media")
                            .getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
                        // The caption comes from the first caption edge. With no caption edge the
                        // text stays null.
                        val caption = json
                            .getJSONObject("shortcode_media")
                            .getJSONObject("edge_media_to_caption").getJSONArray("edges")
                            .optJSONObject(0)?.getJSONObject("node")?.optString("text")
                        // The media id is the text between "media?id=" and the next "&".
                        val id = body.substringAfter("media?id=").substringBefore("&")

                        val userName =
                            body.substringAfter("class=\"UsernameText\">")
                                .substringBefore("</span>")
                        val size = edges.length()
                        // Each load collects its own children.
                        feedNodes.clear()
                        for (i in 0 until size) {
                            val feedNodeModel = FeedNodeModel()
                            if (edges.getJSONObject(i).getJSONObject("node").getBoolean("is_video")) {
                                feedNodeModel.__typename = "GraphVideo"
                                feedNodeModel.sourceUrl =
                                    edges.getJSONObject(i).getJSONObject("node")
                                        .getString("video_url")
                                // The thumbnail is the first display resource: the array entry is
                                // turned into text and parsed again as a JSONObject.
                                feedNodeModel.thumbnailUrl = JSONObject(
                                    edges.getJSONObject(i).getJSONObject("node")
                                        .getJSONArray("display_resources")
                                        .get(0).toString()
                                ).optString("src")
                                feedNodeModel.isVideo = true
                            } else {
                                // Example: with three display resources, len is 3 and the source
                                // is read from entry 2.
                                val len = edges.getJSONObject(i).getJSONObject("node")
                                    .getJSONArray("display_resources").length()
                                feedNodeModel.__typename = "GraphImage"
                                // The last display resource is the largest image
                                feedNodeModel.sourceUrl = JSONObject(
                                    edges.getJSONObject(i)
                                        .getJSONObject("node")
                                        .getJSONArray("display_resources")
                                        .get(len - 1).toString()
                                ).optString("src")
                                feedNodeModel.thumbnailUrl = feedNodeModel.sourceUrl
                                feedNodeModel.isVideo = false
                            }
                            // The page gives only the user name, so it fills both name fields.
                            feedNodeModel.fullName = userName
                            feedNodeModel.userName = userName
                            feedNodeModel.text = caption


                            Log.e("GraphSidecar", "" + i + "  " + feedNodeModel.sourceUrl)
                            feedNodes.add(feedNodeModel)
                        }

                        feedNode.id = id
                        // The parent takes its video flag and thumbnail from the first child and
                        // keeps the children list in feedNodeModel.
                        feedNode.isVideo = feedNodes[0].isVideo
                        feedNode.text = caption
                        feedNode.feedNodeModel = feedNodes
                        feedNode.__typename = "GraphSidecar"
                        feedNode.thumbnailUrl = feedNodes[0].thumbnailUrl
                        feedNode.fullName = userName
                        feedNode.userName = userName

                    } else {

                        // Cleared here as well, so a single post keeps no children from an earlier
                        // sidecar parse.
                        feedNodes.clear()
                        if (type.contains("GraphVideo")) {
                            val json = JSONObject(
                                body.substringAfter("window.__additionalDataLoaded('extra',")
                                    .substringBefore(");</script>")
                            )
                            val id = body.substringAfter("media?id=").substringBefore("&")
                            val userName =
                                body.substringAfter("class=\"UsernameText\">")
                                    .substringBefore("</span>")
                            feedNode.id = id
                            // optString gives an empty string instead of throwing when video_url
                            // is absent.
                            feedNode.sourceUrl = json.getJSONObject("shortcode_media")
                                .optString("video_url")
                            feedNode.__typename = "GraphVideo"
                            feedNode.thumbnailUrl = JSONObject(
                                json.getJSONObject("shortcode_media")
                                    .getJSONArray("display_resources")
                                    .get(0).toString()
                            ).optString("src")
                            feedNode.fullName = userName
                            feedNode.userName = userName
                            feedNode.text = json.getJSONObject("shortcode_media")
                                .getJSONObject("edge_media_to_caption")
                                .getJSONArray("edges")
                                .optJSONObject(0)?.getJSONObject("node")?.optString("text")
                            feedNode.isVideo = true

                        } else if (type.contains("GraphImage")) {
                            val userName =
                                body.substringAfter("class=\"UsernameText\">")
                                    .substringBefore("</span>")
                            // The image URL is read from the img src that follows the alt text
                            // naming the user. Removing "amp;" turns "&amp;" back into "&".
                            val file =
                                body.substringAfter("\"EmbeddedMediaImage\" alt=\"Instagram post shared by @$userName\" src=\"")
                                    .substringBefore('"').replace("amp;", "")
                            val id = body.substringAfter("media?id=").substringBefore("&")
                            Log.e("link", userName)
                            // The caption is the HTML between the caption's profile link and the
                            // comments block. It still contains markup, which extractPlainText
                            // removes below.
                            val text =
                                body.substringAfter("\"captionProfileClick\" target=\"_blank\">")
                                    .substringBefore("<div class=\"CaptionComments\">")

                            feedNode.sourceUrl = file
                            feedNode.__typename = "GraphImage"
                            feedNode.thumbnailUrl = feedNode.sourceUrl
                            feedNode.id = id
                            feedNode.isVideo = false
                            // Example: caption text "user1 Nice day" with userName "user1" becomes
                            // " Nice day". Every occurrence of the name is removed, including any
                            // inside the caption.
                            feedNode.text = extractPlainText(text)?.replace(userName, "")
                            feedNode.fullName = userName
                            feedNode.userName = userName

                        }
                    }
                    // post is written here on the OkHttp thread and read on the main thread after
                    // the launch below.
                    post = feedNode
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            // The catch covers refreshPostViews throwing once the view is gone,
                            // for example when the sheet was closed during the request.
                            try {
                                refreshPostViews()
                            } catch (ignored: Throwable) {
                            }

                        }

                    }
                } catch (ex: JSONException) {
                    // A page whose script data cannot be parsed as JSON is treated as needing a
                    // login.
                    showForceLoginDialog()
                }
            } else {
                response.close()
                showForceLoginDialog()
            }

        }

        override fun onFailure(call: Call, e: IOException) {
            // Only failures whose message contains "time" are retried. Each retry increments
            // retryCount, and retrying stops once it exceeds 10.
            if (e.message.toString().contains("time") && retryCount <= 10) {
                // Example: at retryCount 10 the check still passes and the count becomes 11, so at
                // most 11 retries run after the first attempt.
                retryCount++
                getMediaFromUrl(url)
            } else {
                // Failures that are not retried show a fixed message through showMsg, which also
                // closes the sheet.
                showMsg("  به دلیل محدودیت های اینستاگرام ، باید برای دانلود با حساب کاربری اینستاگرام وارد شوید  ")

            }

            Log.e("onFailure", "" + e.message)

        }

    }

    /**
     * Back dismisses the dialog. Returning true consumes every key, not only Back, so no other key
     * reaches the dialog's own handling.
     */
    class DismissOnBackKeyListener internal constructor(private val alertDialog: AlertDialog) :
        DialogInterface.OnKeyListener {

        override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                alertDialog.dismiss()
            }
            return true
        }
    }

    /**
     * R.id.design_bottom_sheet is the sheet container from the material library; the !! throws if
     * it is missing. Setting the peek height to the full screen height in pixels means even the
     * collapsed sheet covers the screen.
     */
    object BottomSheetExpandListener : DialogInterface.OnShowListener {
        override fun onShow(dialogInterface: DialogInterface?) {
            val dialog = dialogInterface as BottomSheetDialog
            val bottomSheet =
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.peekHeight = Resources.getSystem().displayMetrics.heightPixels
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

    }

    object NoOpClickListener : View.OnClickListener {

        override fun onClick(v: View?) {

            // this will do nothing
        }

    }
}
