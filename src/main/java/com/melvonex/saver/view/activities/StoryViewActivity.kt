/*
 * Loads a user's stories through the view model, builds one StoryPage per item with an image or
 * video layout, and hands the pages to StoryAdapter, which calls back into showStory. showStory
 * records the shown index and media URL, then either plays the video with a newly built ExoPlayer
 * or loads the image into a PhotoView. When the adapter asks for a save, prepareFeedNode fills
 * feedNode from that recorded item and URL. It then checks for an earlier download before checking
 * the storage permission and saving. Lifecycle callbacks pause and resume the adapter and release
 * the player.
 */
package com.melvonex.saver.view.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.melvonex.saver.R
import com.melvonex.saver.feature.story.StoryAdapter
import com.melvonex.saver.feature.story.StoryListener
import com.melvonex.saver.feature.story.StoryPage
import com.melvonex.saver.utils.loadFromUrl
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.StoryItemModel

class StoryViewActivity : BaseActivity(), StoryListener {
    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    private var storyItems: List<StoryItemModel>? = null
    private var storyAdapter: StoryAdapter? = null
    private var currentIndex: Int = 0
    /**
     * Holds the media URL of the page most recently shown. showStory writes it and prepareFeedNode
     * reads it, so a save always refers to the page on screen.
     */
    private var sourceUrl: String? = "url"

    /**
     * The non-null assertion throws if showStory stored null, for example for an image item with
     * no candidates.
     */
    fun getSourceUrl(): String = sourceUrl!!
    private val feedNode = FeedNodeModel()

    /**
     * The view type picks the branch: a PlayerView page plays the item's first video version, and
     * any other view is cast to PhotoView.
     */
    override fun showStory(view: View, adapter: StoryAdapter, index: Int) {
        currentIndex = index

        view
            .let {
                if (it is PlayerView) {
                    // The previous player is stopped and released before a new one is built, so
                    // pages never play over each other.
                    player?.playWhenReady = false
                    player?.release()
                    // The adapter stays paused until the new player reports STATE_READY, and the
                    // listener in initPlayer then resumes it.
                    adapter.setPaused(true)
                    // first() throws on an empty video_versions list, while a null list only
                    // yields a null URL.
                    val url = storyItems?.get(index)?.video_versions?.first()?.url
                    initPlayer(it, url, adapter, index)
                    sourceUrl = storyItems?.get(index)?.video_versions?.first()?.url
                } else {
                    player?.playWhenReady = false
                    player?.release()
                    // firstOrNull here yields null for an empty candidate list instead of
                    // throwing.
                    val url = storyItems?.get(index)?.image_versions2?.candidates?.firstOrNull()?.url
                    (it as PhotoView).loadFromUrl(url)
                    sourceUrl = storyItems?.get(index)?.image_versions2?.candidates?.firstOrNull()?.url
                }
            }
    }

    /**
     * Builds a fresh player for one video page and a progressive source for the URL. It binds them
     * to the view and ties readiness back to the adapter's page timing.
     */
    private fun initPlayer(
        playerView: PlayerView,
        url: String?,
        storyAdapter: StoryAdapter,
        index: Int
    ) {
        player =
            SimpleExoPlayer.Builder(this).build()
        mediaDataSourceFactory =
            DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"))
        player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // On readiness the adapter's page is given the video's real length in whole
                // seconds. For example, 15400 ms becomes 15, then 15.0. The 10.0 fallback applies
                // only when player is null.
                if (playbackState == Player.STATE_READY) {
                    // Story length in seconds, taken from the loaded video
                    storyAdapter.seekTo(index, player?.duration?.div(1000)?.toDouble() ?: 10.0)
                    storyAdapter.resume()
                }
            }
        })
        val mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory)
            .createMediaSource(Uri.parse(url))
        // Preparation is asynchronous, so the state listener above must be registered before this
        // call.
        player?.prepare(mediaSource, false, false)
        // The controls are hidden so the adapter's own story navigation stays in charge of the
        // page.
        playerView.useController = false
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.player = player
        playerView.requestFocus()
    }

    override fun onStoryComplete() {

    }

    /**
     * Every field is read from storyItems at currentIndex, so this depends on showStory having run
     * for the current page.
     */
    override fun prepareFeedNode() {
        with(feedNode) {
            setSourceUrl(this@StoryViewActivity.getSourceUrl())
            // media_type 1 is an image, anything else is treated as a video
            set__typename(if (storyItems?.get(currentIndex)?.media_type != 1) "GraphVideo" else "GraphImage")
            // A null pk becomes the text "null" here.
            setId(storyItems?.get(currentIndex)?.pk.toString())
            isVideo = storyItems?.get(currentIndex)?.media_type != 1
            setThumbnailUrl(
                storyItems?.get(currentIndex)?.image_versions2?.candidates?.first()?.url
            )
            setUserId(storyItems?.get(currentIndex)?.user?.pk)
            setUserName(storyItems?.get(currentIndex)?.user?.username)
            setUserProfilePicture(storyItems?.get(currentIndex)?.user?.profile_pic_url)
            setFullName(storyItems?.get(currentIndex)?.user?.full_name)
        }
        // The callback gets true when this URL was already downloaded, and only false leads on to
        // saving.
        checkExistingDownload(getSourceUrl()) {
            if (!it) checkPermissionAndSave() else Toast.makeText(
                applicationContext,
                getString(R.string.file_already_downloaded_warning),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun checkPermissionAndSave() {
        val rootView = findViewById<ConstraintLayout>(R.id.container)
        // From API 29 the download starts without asking. On API 23 to 28 WRITE_EXTERNAL_STORAGE
        // is requested at runtime with request code 100, and nothing is saved in this call. Below
        // API 23 the download starts directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            downloadFile(feedNode, rootView)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
            } else {
                downloadFile(feedNode, rootView)
            }
        } else {
            downloadFile(feedNode, rootView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story_view)
        // A missing extra gives 0, and nothing is loaded unless the id is positive.
        val userId = intent.getLongExtra("userId", 0)
        if (userId>0){
            viewModel.getUserStories(userId).observe(this) { storyResponse ->
                if (storyResponse != null) {

                    storyItems = storyResponse.items
                    val storyPages: MutableList<StoryPage> = mutableListOf()

                    storyResponse.items?.forEach {
                        // Type 1 gets the image layout and a fixed 8 seconds. Any other type gets
                        // the video layout and video_duration, or 8.0 when that is null.
                        if (it.media_type == 1) {
                            val storyView = LayoutInflater.from(this)
                                .inflate(R.layout.custom_story_image_view, null)
                            storyPages.add(
                                StoryPage(
                                    view = storyView,
                                    duration = 8.0,
                                    storyItem = it
                                )
                            )

                        } else {
                            val storyView = LayoutInflater.from(this)
                                .inflate(R.layout.custom_story_video_view, null)
                            storyPages.add(
                                StoryPage(
                                    view = storyView,
                                    duration = it.video_duration ?: 8.0,
                                    storyItem = it
                                )
                            )
                        }
                    }

                    // With no story items, no adapter is created and the screen stays empty.
                    if (storyPages.size > 0) {
                        storyAdapter =
                            StoryAdapter(
                                context = this,
                                storyPages = storyPages.toList(),
                                rootView = findViewById<ConstraintLayout>(R.id.container),
                                listener = this
                            )
                        storyAdapter?.next()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        storyAdapter?.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        storyAdapter?.resume()
    }

    override fun onStop() {
        super.onStop()
        // The released player is not rebuilt by onResume; a new one is created only when showStory
        // shows another video page.
        player?.release()
    }
}
