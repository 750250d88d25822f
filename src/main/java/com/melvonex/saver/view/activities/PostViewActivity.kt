/*
 * Shows one post's media with a row of action buttons. onCreate reads the "postType" extra and
 * gets a FeedNodeModel in one of three ways: loaded by shortcode for "post", copied from an IGTV
 * detail for "igtv", or taken from the serialized "postData" extra otherwise. Each way stores
 * postModel and then calls bindPostContent. bindPostContent uses __typename to pick a zoomable
 * image, a single ExoPlayer view or a pager of MediaPagerFragment pages, and it wires the buttons.
 * The single-video player is built only after its thumbnail load ends, and the lifecycle overrides
 * pause, resume and release it.
 */
package com.melvonex.saver.view.activities

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.melvonex.saver.view.fragments.MediaPagerFragment
import com.melvonex.saver.view.fragments.PostTextDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.IGTVModel
import java.util.regex.Pattern

class PostViewActivity : BaseActivity() {
    private var postType: String? = null
    private var postShortcode: String? = null
    private var postModel: FeedNodeModel? = null
    /**
     * Index of the selected sidecar page, starting at 0. onPageSelected reads it as the page being
     * left before overwriting it, and share and repost pass it to sharePost, so it stays 0 for
     * non-sidecar posts.
     */
    var currentPosition = 0
    /**
     * Sidecar page fragments by position, filled in getItem so onPageSelected can pause the page
     * being left and restart the new one. An entry is overwritten when the adapter recreates that
     * page, and nothing here removes entries.
     */
    val pageFragments = SparseArray<MediaPagerFragment>()
    /**
     * Cleared by the first getItem call, so only the first fragment the adapter creates is told to
     * autoplay.
     */
    var autoPlayPending = true
    /**
     * The two request codes let onRequestPermissionsResult tell the download button's request
     * apart from share and repost.
     */
    private val storagePermissionRequestCode = 100
    private val sharePermissionRequestCode = 101
    /**
     * Set only by initPlayer for single-video posts, so the lifecycle overrides do nothing when it
     * is null.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Assigned only in initPlayer; reading it before that throws.
     */
    private lateinit var mediaDataSourceFactory: DataSource.Factory

    /**
     * Above API 28 it saves without asking. On API 23-28 it saves at once if write access is
     * granted; otherwise it asks, and onRequestPermissionsResult does the save. Below API 23 there
     * are no runtime permissions, so it saves directly.
     */
    private fun downloadPost() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            downloadFile(postModel, findViewById<ConstraintLayout>(R.id.dialogPostView))
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // The request is asynchronous and nothing is saved here. The grant is handled
                    // under storagePermissionRequestCode.
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), storagePermissionRequestCode
                    )
                } else {
                    downloadFile(postModel, findViewById<ConstraintLayout>(R.id.dialogPostView))
                }
            } else {
                downloadFile(postModel, findViewById<ConstraintLayout>(R.id.dialogPostView))
            }
        }
    }

    // Requests the storage permission when it is missing on API 23-28.
    private fun hasStoragePermission(): Boolean {

        // Returns false while a request is pending. The result callback starts nothing for this
        // request code, so share and repost need another tap after the grant.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            true
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), sharePermissionRequestCode
                    )
                    false
                } else {
                    true
                }
            } else {
                true
            }
        }

    }

    /**
     * Builds a new player on each call and stores it in player. It prepares a progressive source
     * from the url and sets playWhenReady, so playback starts once enough is buffered.
     */
    private fun initPlayer(playerView: PlayerView, url: String?) {
        player = SimpleExoPlayer.Builder(this).build()
        mediaDataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "mediaPlayerSample")
        )
        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory)
            .createMediaSource(Uri.parse(url))
        player?.prepare(mediaSource, false, false)
        player?.playWhenReady = true
        // A transparent shutter keeps an opaque block from covering the view before the first
        // frame.
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.player = player
        playerView.requestFocus()
    }

    /**
     * Called only from onDestroy; the field keeps its reference after release.
     */
    private fun releasePlayer() {
        player?.release()
    }


    /**
     * A null or unknown __typename matches no branch, so the layout's default visibilities stay
     * and only the buttons are wired. setOnClickListener replaces earlier listeners, and each
     * lambda reads postModel when clicked, so later calls act on the newest model.
     */
    private fun bindPostContent() {
        when (postModel?.__typename) {
            "GraphStoryImage", "GraphImage" -> {
                // img_post is the same view looked up here as a PhotoView and below as an
                // ImageView.
                val postImage = findViewById<PhotoView>(R.id.img_post)
                postImage.loadFromUrl(postModel?.sourceUrl)
                findViewById<ImageView>(R.id.img_post).visibility = View.VISIBLE
                findViewById<PlayerView>(R.id.playerView).visibility = View.GONE
                findViewById<ViewPager>(R.id.viewpager).visibility = View.GONE

            }
            "GraphStoryVideo", "GraphVideo" -> {
                val mediaThumbUrl = postModel?.thumbnailUrl
                // The thumbnail is never shown. Its load only gates the player, which starts from
                // onResourceReady or onLoadFailed and so waits for the thumbnail's load to end. NONE
                // keeps it out of Glide's disk cache.
                Glide.with(this).load(mediaThumbUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(object : CustomTarget<Drawable>() {

                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            initPlayer(findViewById(R.id.playerView), postModel?.sourceUrl)
                            val loader = findViewById<ProgressBar>(R.id.progressBar)
                            loader.visibility = View.GONE
                        }

                        // Same work as onResourceReady, so a failed or missing thumbnail still
                        // starts the player.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            initPlayer(findViewById(R.id.playerView), postModel?.sourceUrl)
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
                // The player view is shown at once, before a player is attached; the progress bar
                // hides only when a thumbnail callback runs.
                findViewById<PhotoView>(R.id.img_post).visibility = View.GONE
                findViewById<PlayerView>(R.id.playerView).visibility = View.VISIBLE
                findViewById<ViewPager>(R.id.viewpager).visibility = View.GONE
            }
            "GraphSidecar" -> {
                // Page 0 shows first, so the counter starts at "1/N"; with 3 children it reads
                // "1/3". A missing child list prints "null" for N.
                findViewById<AppCompatTextView>(R.id.txt_pager_count).text =
                    "1/${postModel?.feedNodeModel?.size}"
                val viewPager = findViewById<ViewPager>(R.id.viewpager)
                viewPager.adapter = object :
                    FragmentStatePagerAdapter(supportFragmentManager, -2) {
                    // The !! throws if a sidecar has no child list when the pager asks for its
                    // count.
                    override fun getCount() = postModel?.feedNodeModel!!.size

                    // Called when the adapter creates a page, not each time a page is shown, so
                    // pageFragments holds only pages created so far.
                    override fun getItem(position: Int): Fragment {
                        val model = postModel?.feedNodeModel?.get(position)
                        val fragment = MediaPagerFragment.newInstance(model)

                        pageFragments.put(position, fragment)

                        // Later pages don't autoplay from here; they start through restartPlayer
                        // when selected.
                        if (autoPlayPending) {
                            fragment.setPlayVideo(true)
                            autoPlayPending = false
                        }

                        return fragment
                    }
                }

                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {

                        }

                        // When this runs, currentPosition still holds the page being left.
                        // Example: going from video page 1 to page 2 of 3 pauses fragment 1, sets
                        // the counter to "3/3", and restarts fragment 2 if it exists.
                        override fun onPageSelected(position: Int) {
                            val previousTypename = postModel?.feedNodeModel?.get(currentPosition)?.__typename
                            // Only a "GraphVideo" child is paused; other typenames are left alone.
                            if (previousTypename == "GraphVideo") {
                                // Calls the fragment's onPause directly, outside the
                                // FragmentManager's lifecycle handling.
                                pageFragments[currentPosition]?.onPause()
                            }
                            currentPosition = position
                            findViewById<AppCompatTextView>(R.id.txt_pager_count).text =
                                "${currentPosition + 1}/${postModel?.feedNodeModel?.size}"
                            // A page that getItem has not yet created has no entry, so nothing is
                            // restarted for it.
                            if (pageFragments[position] != null) {
                                pageFragments[position]?.restartPlayer()
                            }
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }

                })

                viewPager.visibility = View.VISIBLE
                findViewById<PhotoView>(R.id.img_post).visibility = View.GONE
                findViewById<PlayerView>(R.id.playerView).visibility = View.GONE
            }
        }

        findViewById<ImageView>(R.id.downloadBtn).setOnClickListener {
            // Only a false result starts downloadPost; any other value shows the
            // already-downloaded warning.
            checkExistingDownload(postModel?.sourceUrl) {
                if (it == false) {
                    downloadPost()
                } else {
                    Toast.makeText(
                        this@PostViewActivity,
                        this@PostViewActivity
                            .getString(R.string.file_already_downloaded_warning),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }

        findViewById<ImageView>(R.id.shareBtn).setOnClickListener {
            // The share and repost listeners differ only in the boolean passed to sharePost. Both
            // do nothing while hasStoragePermission returns false.
            if (hasStoragePermission()) {
                sharePost(postModel, true, currentPosition, findViewById<ConstraintLayout>(R.id.dialogPostView))
            }
        }


        findViewById<ImageView>(R.id.repostBtn).setOnClickListener {
            if (hasStoragePermission()) {
                sharePost(postModel, false, currentPosition, findViewById<ConstraintLayout>(R.id.dialogPostView))
            }
        }


        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.copyTextBtn).setOnClickListener {
            // Any exception is swallowed, so a failed copy only means no toast appears.
            try {
                val postText = postModel?.text
                val clipboard: ClipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("insta-downloader", postText)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(
                    this,
                    this
                        .getString(R.string.copy_clipboard_message),
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {

            }
        }

        findViewById<ImageView>(R.id.captureHashTagBtn).setOnClickListener {
            try {
                // A null caption returns without copying or a toast.
                val postText = postModel?.text ?: return@setOnClickListener
                val tags = arrayListOf<String>()
                // Java's default \w covers only ASCII letters, digits and underscore. For example,
                // "Sunset #beach #sea_view!" gives "#beach #sea_view", and "#café" gives "#caf".
                val matcher = Pattern.compile("(#\\w+)").matcher(postText)
                while (matcher.find()) {
                    matcher.group(1)?.let { tag -> tags.add(tag) }
                }
                // With no matches this is an empty string, which is still copied and still
                // confirmed by the toast.
                val allTags = tags.joinToString(" ")

                val clipboard: ClipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("insta-downloader", allTags)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(
                    this,
                    this
                        .getString(R.string.copy_clipboard_message),
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {

            }

        }

        findViewById<ImageView>(R.id.showTextBtn).setOnClickListener {
            // A null caption opens the dialog with empty text.
            val postText = postModel?.text ?: ""
            PostTextDialog.create(postText).show(supportFragmentManager, "caption")
        }


    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked. A grant starts the download only for the
        // download button's request code; a denial shows the warning for either code.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == storagePermissionRequestCode) {
                downloadFile(postModel, findViewById<ConstraintLayout>(R.id.dialogPostView))
            }
        } else {
            Toast.makeText(
                this,
                this.getString(R.string.permission_denied_warning),
                Toast.LENGTH_LONG
            ).show()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_view)
        postType = intent.getStringExtra("postType")
        when (postType) {
            "post" -> {
                postShortcode = intent.getStringExtra("postShortcode")
                // The observer can fire more than once, and each run replaces postModel and binds
                // again.
                viewModel.getPostDetail(postShortcode).observe(
                    this,
                    {
                        postModel = it
                        bindPostContent()
                    }
                )
            }
            "igtv" -> {
                postShortcode = intent.getStringExtra("postShortcode")
                viewModel.getIgtvDetail(postShortcode).observe(
                    this,
                    {
                        // Copies the IGTV detail field by field into a FeedNodeModel so
                        // bindPostContent handles a single type. Fields not copied, such as the
                        // child list, keep their defaults. A null detail leaves __typename null,
                        // so no media branch matches.
                        val model = FeedNodeModel()
                        model.sourceUrl = it?.sourceUrl
                        model.shortcode = it?.shortcode
                        model.__typename = it?.__typename
                        model.commentCount = it?.commentCount
                        model.id = it?.id
                        model.isVideo = it?.isVideo
                        model.text = it?.text
                        model.thumbnailUrl = it?.thumbnailUrl
                        model.timestamp = it?.timestamp
                        model.userId = it?.userId
                        model.userName = it?.userName
                        model.userProfilePicture = it?.userProfilePicture
                        model.fullName = it?.fullName
                        postModel = model
                        bindPostContent()
                    }
                )
            }
            else -> {
                // The non-null cast throws if the extra is missing or holds another type.
                val post = intent.getSerializableExtra("postData") as FeedNodeModel
                postModel = post
                bindPostContent()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        // onPause and onStop both stop the single-video player, and onResume starts it again.
        // Players inside sidecar pages are not touched here.
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        player?.playWhenReady = false
    }
}
