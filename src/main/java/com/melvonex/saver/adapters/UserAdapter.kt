/*
 * Shows the saved accounts in a RecyclerView, followed by two fixed rows: one to add an account
 * and one to log out. getItemViewType puts those rows at positions size and size + 1.
 * onCreateViewHolder inflates a different layout for each type. onBindViewHolder either attaches
 * the matching callback or fills in the avatar, name and default-account radio button and sends
 * taps to userSelect. A null list counts as empty, which leaves only the two action rows.
 */
package com.melvonex.saver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pritador.instalib.database.models.AppUserModel
import de.hdodenhof.circleimageview.CircleImageView

class UserAdapter(
    val users: List<AppUserModel>?,
    val userSelect: (AppUserModel?) -> Unit,
    val addNewUser: () -> Unit,
    val logoutUser: () -> Unit
) :
    RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    class UserViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        /**
         * Types 2 and 3 are the action rows; any other type is read as a position in users.
         */
        if (getItemViewType(position) == 2) {
            holder.rootView.setOnClickListener {
                addNewUser()
            }
        } else if (getItemViewType(position) == 3) {
            holder.rootView.setOnClickListener {
                logoutUser()
            }
        } else {
            holder.rootView.findViewById<CircleImageView>(R.id.img_user)
                .loadFromUrl(users?.get(position)?.profilePictureUrl, DiskCacheStrategy.ALL)
            holder.rootView.findViewById<TextView>(R.id.txt_username).text =
                users?.get(position)?.userName
            holder.rootView.setOnClickListener {
                // The tap passes the user at the position captured when this row was bound.
                userSelect(users?.get(position))
            }
            // A null or false isDefault leaves the button unchecked.
            holder.rootView.findViewById<RadioButton>(R.id.radio_user_select).isChecked = (users
                ?.get(position)?.isDefault == true)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return when (viewType) {
            2 -> UserViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_app_user_add, parent, false)
            )
            3 -> UserViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_app_user_logout, parent, false)
            )
            else -> UserViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_app_user, parent, false)
            )
        }
    }

    override fun getItemCount(): Int {
        // For example, three users give five rows: 0 to 2 for users, 3 to add an account, 4 to log
        // out.
        return (users?.size ?: 0) + 2

    }

    // The two rows after the users: add a user, then log out
    override fun getItemViewType(position: Int): Int {
        // User rows fall back to the default type, which is 0 and so matches neither action case.
        return when (position) {
            (users?.size ?: 0) -> 2
            (users?.size ?: 0) + 1 -> 3
            else -> super.getItemViewType(position)
        }
    }

}
