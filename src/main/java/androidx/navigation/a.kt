@file:JvmName("a")

package androidx.navigation

import android.app.Activity

/**
 * Looks up the NavController bound to the view with this id inside this activity.
 */
public fun Activity.findNavController(viewId: Int): NavController {
    return Navigation.findNavController(this, viewId)
}
