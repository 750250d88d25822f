/*
 * Shows one feed item as a pager page: an image in a zoomable PhotoView, or a video streamed
 * through ExoPlayer, chosen by the item's __typename. The item must be set through newInstance or
 * setFeedNode before onCreateView, which picks the visible view. Video starts in onResume only
 * after setPlayVideo(true), or on demand through restartPlayer. onPause, onStop and onDestroy all
 * release the player, so playback stops whenever the page leaves the foreground.
 */
package com.melvonex.saver.view.fragments

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.pritador.instalib.models.FeedNodeModel

class MediaPagerFragment: BaseFragment() {
    companion object {
        /**
         * A null item is accepted; onCreateView then matches no type and leaves both views at
         * their layout defaults.
         */
        fun newInstance(item: FeedNodeModel?): MediaPagerFragment {

            return MediaPagerFragment().apply {
                this.setFeedNode(item)

            }
        }
    }

    /**
     * Set by preparePlayer and nulled by releasePlayer, so after the first release the repeated
     * release calls from later lifecycle callbacks do nothing.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    private var feedNode: FeedNodeModel? = null
    /**
     * Defaults to false, so a page does not play on resume until its host enables it.
     */
    private var playVideo = false
    private var viewCache:HashMap<Int, View?>? = null

    /**
     * Builds a new player on each call, then plays the url as one progressive file and attaches
     * the player to the given view.
     */
    private fun preparePlayer(view: PlayerView?, url: String?) {


        player = SimpleExoPlayer.Builder(requireContext()).build()
        mediaDataSourceFactory = DefaultDataSourceFactory(requireContext(),
            Util.getUserAgent(requireContext(), "mediaPlayerSample")
        )
        val mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory)
            .createMediaSource(Uri.parse(url))

        // The two false flags keep the position and state rather than resetting them. Together
        // with playWhenReady, playback begins as soon as enough data is buffered.
        player?.prepare(mediaSource,false,false)
        player?.playWhenReady = true
        // A transparent shutter keeps an opaque block from covering the page before the first
        // frame is drawn.
        view?.setShutterBackgroundColor(Color.TRANSPARENT)
        view?.setPlayer(player)
        view?.requestFocus()
    }

    private fun releasePlayer(){
        player?.release()
        player = null
    }

    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    override fun onResume() {
        super.onResume()

        // Only "GraphVideo" needs a player; image pages skip this.
        if(playVideo){
            when(feedNode?.__typename){
                "GraphVideo" -> {
                    val playerView =
                        this.view?.findViewById<PlayerView>(R.id.playerView)

                        preparePlayer(playerView, feedNode?.sourceUrl)
                }
            }
        }

    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    /**
     * Prepares playback for the node's url without checking playVideo or the item type.
     */
    fun restartPlayer(){
        val playerView =
            this.view?.findViewById<PlayerView>(R.id.playerView)

        preparePlayer(playerView, feedNode?.sourceUrl)
    }

    fun setFeedNode(model: FeedNodeModel?) {
        this.feedNode = model
    }

    fun setPlayVideo(value: Boolean) {
        playVideo = value
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sidecar_pager, container, false)

        // Types other than the two below leave the visibility from the layout unchanged.
        when(feedNode?.__typename){
            "GraphImage" ->{
                run {
                    view?.findViewById<PhotoView>(R.id.photoView)?.let {
                        it.loadFromUrl(feedNode?.sourceUrl)
                    }
                }
                view?.findViewById<PhotoView>(R.id.photoView)?.visibility = View.VISIBLE
                view?.findViewById<PlayerView>(R.id.playerView)?.visibility = View.GONE
            }
            "GraphVideo" ->{
                view?.findViewById<PhotoView>(R.id.photoView)?.visibility = View.GONE
                view?.findViewById<PlayerView>(R.id.playerView)?.visibility = View.VISIBLE
            }
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The cached views belong to the destroyed hierarchy, so the cache is cleared and later
        // lookups reach the new views.
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    // Looks a view up by id once and remembers the result
    fun findViewCached(id: Int): View? {
        if(viewCache == null){
            viewCache = hashMapOf()
        }
        // A stored null counts as a miss, so an id that was not found before is looked up again.
        var view = viewCache?.get(id)
        if (view == null) {
            // Before the view exists, this returns null and stores nothing.
            val root = this.view ?: return null
            view = root.findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }

}
