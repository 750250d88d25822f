/*
 * Lists highlight reels as rows with a circular cropped thumbnail and a title, and reports the
 * tapped reel to onClickItem.
 */
package com.melvonex.saver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.pritador.instalib.models.HighlightReelModel
import de.hdodenhof.circleimageview.CircleImageView

class HighlightReelAdapter(private val reels: List<HighlightReelModel>?,
                           val onClickItem: (HighlightReelModel?) -> Unit
)
    : RecyclerView.Adapter<HighlightReelAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_highlight_reel, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Fields are read through safe calls, so a null reel leaves the title null and passes null
        // to loadFromUrl.
        holder.rootView.findViewById<CircleImageView>(R.id.img_item_highlight).loadFromUrl(reels?.get(position)?.croppedThumbnailUrl)
        holder.rootView.findViewById<TextView>(R.id.txt_title).text = reels?.get(position)?.title

        // The listener captures the position at bind time and is replaced on every rebind, so a
        // recycled row reports the reel it now shows.
        holder.rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickItem(reels?.get(position))
            }
        })
    }

    override fun getItemCount(): Int {
        return reels!!.size
    }

    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
