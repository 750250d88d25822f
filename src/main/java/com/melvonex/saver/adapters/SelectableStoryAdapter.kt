/*
 * Binds story items into rows with a thumbnail, a video marker and a checkbox, and works in two
 * modes. In normal mode a tap passes the item to onClickItem. In selection mode a tap toggles the
 * row's checkbox, and the checkbox listener keeps selectedPositions and selectedItems in step.
 * Each bind rebuilds the checkbox from selectedPositions, so recycled rows show the right state.
 * enterSelectionMode and exitSelectionMode flip the mode and rebind every row, and exit also
 * empties both selections.
 */
package com.melvonex.saver.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.inflate
import com.melvonex.saver.utils.loadFromUrl
import com.google.android.material.checkbox.MaterialCheckBox
import com.pritador.instalib.models.StoryItemModel

class SelectableStoryAdapter(
    private val items: MutableList<StoryItemModel>?,
    val onClickItem: (StoryItemModel?) -> Unit,
) :
    RecyclerView.Adapter<SelectableStoryAdapter.SelectableStoryViewHolder>() {
    /**
     * Read at bind time for checkbox visibility and again on each tap, so both follow the current
     * mode.
     */
    private var selectionMode = false

    /**
     * Entries here and in selectedItems are added and removed together by the checkbox listener;
     * only this list is read back when a row is bound.
     */
    val selectedPositions: ArrayList<Int> = arrayListOf()
    val selectedItems: ArrayList<StoryItemModel> = arrayListOf()
    fun exitSelectionMode() {
        selectionMode = false
        notifyDataSetChanged()
        selectedItems.clear()
        selectedPositions.clear()
    }

    fun enterSelectionMode() {
        selectionMode = true
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SelectableStoryViewHolder, position: Int) {

        val model = items?.get(position)
        // In selection mode the tap only flips the checkbox; the checked-change listener set below
        // then records or drops the selection.
        holder.itemView.setOnClickListener {
            if (selectionMode) {
                it.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked =
                    !it.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked
            } else {
                onClickItem(model)
            }
        }

        holder.itemView.findViewById<AppCompatImageView>(R.id.imgview)
            .loadFromUrl(model?.image_versions2?.candidates?.first()?.url)
        // Any media_type other than 1, including a null model, shows the video icon.
        if (model?.media_type != 1) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.icon_video).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.icon_video).visibility = View.GONE
        }

        // Detaching the listener first stops the restore below from firing the listener left from
        // this view's previous position, which would add or remove entries for the wrong row.
        holder.itemView.findViewById<MaterialCheckBox>(R.id.checkbox)
            .setOnCheckedChangeListener(null)
        if (selectedPositions.contains(position)) {
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = true
        } else {
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = false
        }
        holder.itemView.findViewById<MaterialCheckBox>(R.id.checkbox)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    buttonView: CompoundButton?,
                    isChecked: Boolean
                ) {
                    if (isChecked) {
                        selectedPositions.add(position)
                        selectedItems.add(model!!)
                    } else {
                        selectedPositions.remove(position)
                        selectedItems.remove(model)
                    }
                }
            })
        if (selectionMode) {
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkbox).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkbox).visibility = View.GONE
        }
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SelectableStoryViewHolder {
        val v = parent.inflate(R.layout.item_user_story, false)
        return SelectableStoryViewHolder(v)
    }

    override fun getItemCount(): Int {
        // items must be non-null here; a null list throws rather than giving zero rows.
        return items?.size!!
    }

    class SelectableStoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {}


}
