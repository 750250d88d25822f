/*
 * Shows IGTV posts as thumbnails with a type badge, a selection mode driven by checkboxes, and a
 * callback that asks for more data. enterSelectionMode and exitSelectionMode flip a shared flag
 * and rebind every row, so checkbox visibility and tap behaviour follow it. During binding, the
 * checkbox state is restored from selectedPositions before a new listener is attached. Binding the
 * last row fires onBottomReached.
 */
package com.melvonex.saver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.google.android.material.checkbox.MaterialCheckBox
import com.pritador.instalib.models.IGTVModel

class IgtvAdapter(private val items: List<IGTVModel>?,
                  val onClickItem: (IGTVModel?) -> Unit,
                  private val onBottomReached: (() -> Unit)) : RecyclerView.Adapter<IgtvAdapter.ViewHolder>() {
    /**
     * Callers can read this but must change it through enterSelectionMode or exitSelectionMode, so
     * that the rows are always rebound.
     */
    var selectionMode: Boolean = false
        private set
    val selectedItems = ArrayList<IGTVModel>()
    val selectedPositions = ArrayList<Int>()

    /**
     * Rebinding every row hides the checkboxes; the selection is emptied.
     */
    fun exitSelectionMode() {
        selectionMode = false
        notifyDataSetChanged()
        selectedItems.clear()
        selectedPositions.clear()
    }

    /**
     * The existing selection is kept; rebinding every row makes each checkbox visible.
     */
    fun enterSelectionMode() {
        selectionMode = true
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_igtv_list, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.rootView.findViewById<AppCompatImageView>(R.id.img_post).loadFromUrl(items?.get(position)?.thumbnailUrl)

        // In selection mode a tap flips the checkbox, so the checkbox listener is the single place
        // where the selection lists change.
        holder.rootView.setOnClickListener(View.OnClickListener {
            if (selectionMode) {
                holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked =
                    !holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked
            } else {
                onClickItem(items?.get(position))
            }
        })

        // A recycled holder's listener captured its old position, so it is detached before
        // isChecked is set below; otherwise that old position would be added to or removed from
        // the selection.
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).setOnCheckedChangeListener(null)

        if (selectedPositions.contains(position)) {
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = true
        } else {
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = false
        }

        // Checking row 5 appends 5 and its model; unchecking removes the value 5 and that model,
        // not the element at index 5.
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedPositions.add(position)
                items?.get(position)?.let { selectedItems.add(it) }
            } else {
                selectedPositions.remove(position)
                items?.get(position)?.let { selectedItems.remove(it) }
            }
        }

        if (selectionMode) {
            holder.rootView.findViewById<CheckBox>(R.id.checkbox).visibility = View.VISIBLE
        } else {
            holder.rootView.findViewById<CheckBox>(R.id.checkbox).visibility = View.GONE
        }

        // A video gets a camera badge and a sidecar gets a list badge; any other or null type
        // hides the badge.
        when (items?.get(position)?.__typename) {
            "GraphVideo" -> {
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).visibility = View.VISIBLE
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).setImageResource(R.drawable.ic_videocam_black_24dp)
            }
            "GraphSidecar" -> {
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).visibility = View.VISIBLE
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).setImageResource(R.drawable.ic_post_list_white_24dp)
            }
            else -> {
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).visibility = View.GONE
            }
        }

        // Every bind of the last row invokes the callback again, including rebinds after
        // notifyDataSetChanged, so the receiver must tolerate repeated calls. When items is null
        // the count is 0, so this line is never reached.
        if (position == items!!.size-1) {
            onBottomReached.invoke()
        }
    }

    override fun getItemCount(): Int {
        return if (items == null) {
            0
        } else {
            items.size
        }
    }

    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
