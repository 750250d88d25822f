/*
 * Shows downloaded posts in a RecyclerView and turns taps into callbacks. The adapter inflates one
 * row layout per item. On each bind it wires the row's delete, repost and share buttons to
 * onAction, and the holder fills in the images, username, caption and a media-type icon. The row's
 * menu button opens a popup whose entries either call the same onAction, open the author's
 * profile, or copy the caption or its hashtags to the clipboard. The item list is passed in by the
 * caller, and removeItem both edits it and notifies the view so the rows stay in step.
 */
package com.melvonex.saver.adapters

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.models.DownloadedPostEntityModel
import com.melvonex.saver.options.PostAction
import com.melvonex.saver.utils.inflate
import com.melvonex.saver.utils.loadFromUrl
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null list shows no rows. onClickItem fires for a tap anywhere on a row, and onAction fires for
 * a button or menu action together with the chosen PostAction.
 */
class DownloadedPostAdapter(
        val items: ArrayList<DownloadedPostEntityModel>?,
        val onClickItem: (item: DownloadedPostEntityModel?) -> Unit,
        val onAction: (item: DownloadedPostEntityModel?, action: PostAction) -> Unit
)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Removes the first element equal to model and passes its index from before the removal to
     * notifyItemRemoved. For a list [a, b, c] and model b, pos is 1, the list becomes [a, c] and
     * row 1 is removed. A model not in the list leaves both the list and the view unchanged.
     */
    fun removeItem(model: DownloadedPostEntityModel) {

        items!!.let {
            val pos = it.indexOf(model)
            if (pos > -1) {
                it.removeAt(pos)
                notifyItemRemoved(pos)
            }
        }
    }

    override fun getItemCount(): Int {

        // A null list counts as zero rows.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DownloadEntityItemHolder)
        val item = items?.get(position)

        holder.apply {

            // Listeners are set again on every bind because holders are reused. Each lambda
            // captures the item for this position, so a recycled row reports its current item.
            itemView.setOnClickListener {

                onClickItem(item)
            }

            val deleteButton = itemView.findViewById<ImageView>(R.id.deleteButton)
            val repostButton = itemView.findViewById<ImageView>(R.id.repostButton)
            val shareButton = itemView.findViewById<ImageView>(R.id.shareButton)

            deleteButton.setOnClickListener {

                this@DownloadedPostAdapter.onAction(item, PostAction.DELETE)
            }
            repostButton.setOnClickListener {

                this@DownloadedPostAdapter.onAction(item, PostAction.REPOST)
            }
            shareButton.setOnClickListener {

                this@DownloadedPostAdapter.onAction(item, PostAction.SHARE)
            }

            this.bindItem(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val v = parent.inflate(R.layout.item_download_list, false)
        // The holder gets the same onAction, so its popup menu reports actions through the same
        // callback as the row buttons.
        return DownloadedPostAdapter.DownloadEntityItemHolder(v, onAction)
    }

    class DownloadEntityItemHolder(
            v: View,
            val onAction: (item: DownloadedPostEntityModel?, action: PostAction) -> Unit)
        : RecyclerView.ViewHolder(v) {

        /**
         * Kept for view lookups and as the context for building menus and starting activities.
         */
        private var rootView: View = v

        fun bindItem(item: DownloadedPostEntityModel?) {

            this.rootView.apply {

                findViewById<ImageView>(R.id.imgview).loadFromUrl(item?.thumbnailPath)
                findViewById<CircleImageView>(R.id.profileImage).loadFromUrl(item?.profilePicture)
                findViewById<TextView>(R.id.usernameText).text = item?.username

                val caption = item?.text
                // A caption that is null, blank or the literal text "null" is replaced by a fixed
                // placeholder string.
                findViewById<TextView>(R.id.expandableText).text = if (caption.equals("null") || caption.isNullOrBlank()) "بدون کپشن" else caption

                with(findViewById<ImageView>(R.id.videoIcon)) {

                    // Video and story-video types show the camera icon and a sidecar type shows
                    // the multi-post icon. Every other type, including a null item, hides the
                    // icon. The explicit GONE clears an icon left over from a recycled row.
                    if (item?.type == "GraphVideo" ||    item?.type == "GraphStoryVideo") {

                        visibility = View.VISIBLE
                        setImageResource(R.drawable.ic_videocam_black_24dp)

                    } else if(item?.type == "GraphSidecar") {

                        visibility = View.VISIBLE
                        setImageResource(R.drawable.ic_post_list_white_24dp)

                    } else visibility = View.GONE
                }

                // The listener carries this holder and the item bound now, so the menu acts on
                // that item.
                findViewById<ImageView>(R.id.menuButton).setOnClickListener(OptionsClickListener(this@DownloadEntityItemHolder, item))
            }
        }

        // Tries the Instagram app first, then falls back to the web profile
        private fun openInInstagram(username: String?, context: Context) {

            // The _u path goes to the app package first. If no activity there handles it,
            // startActivity throws ActivityNotFoundException and the plain profile URL is opened
            // by any app that can view it.
            val uri = Uri.parse("http://instagram.com/_u/$username")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.instagram.android")

            try {

                context.startActivity(intent)

            } catch (e: ActivityNotFoundException) {

                context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/$username")))
            }
        }

        /**
         * The popup is rebuilt on every click, so the chosen menu resource always matches the
         * current model.
         */
        class OptionsClickListener(
                val holder: DownloadEntityItemHolder,
                val model: DownloadedPostEntityModel?)
            : View.OnClickListener {

            override fun onClick(view: View) {

                val menuBuilder = MenuBuilder(holder.rootView.context)
                // Selections go to a MenuItemClickListener, which reaches the holder and model
                // through this listener.
                menuBuilder.setCallback(MenuItemClickListener(this))

                // A post id of "0" marks a downloaded profile rather than a post
                val menuRes = if(model?.postId == "0") R.menu.menu_downloaded_profile_item else R.menu.menu_downloaded_item
                val inflater = MenuInflater(holder.rootView.context)
                inflater.inflate(menuRes, menuBuilder)

                // The popup is anchored to the row's own menu button.
                val popup = MenuPopupHelper(holder.rootView.context, menuBuilder, holder.rootView.findViewById<ImageView>(
                        R.id.menuButton))

                popup.setForceShowIcon(true)
                popup.show()
            }
        }

        class MenuItemClickListener(
                private val optionsListener: OptionsClickListener)
            : MenuBuilder.Callback {

            override fun onMenuModeChange(menu: MenuBuilder) {}

            /**
             * Delete, repost and share go through the holder's onAction just like the row buttons,
             * while the other entries are handled here. It returns true for every id, including
             * ids with no branch.
             */
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {

                when (item.itemId) {

                    R.id.menu_delete -> optionsListener.holder.onAction(optionsListener.model, PostAction.DELETE)
                    R.id.menu_repost -> optionsListener.holder.onAction(optionsListener.model, PostAction.REPOST)
                    R.id.menu_share -> optionsListener.holder.onAction(optionsListener.model, PostAction.SHARE)
                    R.id.menu_open_insta -> optionsListener.holder.openInInstagram(optionsListener.model?.username, optionsListener.holder.rootView.context)
                    R.id.menu_copyall -> {

                        val text = optionsListener.model?.text
                        val clipboard = menu.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("insta-downloader", text)
                        clipboard.setPrimaryClip(clip)
                        // After the clip is set, the confirmation toast is posted on the main
                        // dispatcher from a global coroutine.
                        GlobalScope.launch {

                            withContext(Dispatchers.Main) {

                               Toast.makeText(menu.context, "کپی شد", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    R.id.menu_copytags -> {

                        val text = optionsListener.model?.text ?: ""
                        // Group 1 is the whole tag including its # sign. For the caption "sun
                        // #beach and #sea_2!" the matches are #beach and #sea_2, which are joined
                        // as "#beach #sea_2". A null caption becomes empty text, so an empty
                        // string is copied.
                        val pattern = Regex("(#\\w+)")
                        val matchResults = pattern.findAll(text)
                        val tags = mutableListOf<String>()

                        matchResults.forEach {
                            it.groups[1]?.value?.let { tag -> tags.add(tag) }
                        }

                        val joined = tags.joinToString(" ")

                        val clipboard = menu.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("insta-downloader", joined)
                        clipboard.setPrimaryClip(clip)
                        GlobalScope.launch {

                            withContext(Dispatchers.Main) {

                                Toast.makeText(menu.context, "کپی شد", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

                return true
            }
        }

    }
}
