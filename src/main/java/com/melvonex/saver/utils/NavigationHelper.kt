/*
 * Keeps one NavHostFragment per bottom-navigation tab and switches among them by attaching the
 * selected host and detaching the rest. A hidden tab therefore keeps its back stack while its
 * views are torn down. The returned LiveData lets the caller follow whichever NavController is
 * current. A deep link in the launching intent picks the starting tab.
 */
package com.melvonex.saver.utils

import android.content.Intent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Stateless: everything a call sets up lives in the fragments and in that call's closures.
 */
object NavigationHelper {

    /**
     * Gives the bottom bar's item i its own NavHostFragment with graph navGraphIds[i], so each tab
     * keeps its own back stack. Only the selected tab's host stays attached, as the primary
     * navigation fragment; the returned LiveData holds its NavController. A deep link in intent goes to the graph that knows it, and that tab is
     * selected. Hosts already restored by fragmentManager are reused.
     */
    fun setupWithNavController(
        bottomNavigationView: BottomNavigationView,
        navGraphIds: List<Int>,
        fragmentManager: FragmentManager,
        containerId: Int,
        intent: Intent
    ): LiveData<NavController> {
        val selectedNavController = MutableLiveData<NavController>()
        val hosts = LinkedHashMap<Int, NavHostFragment>()
        navGraphIds.forEachIndexed { index, navGraphId ->
            val tag = "bottomNavigation#$index"
            val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
                ?: NavHostFragment.create(navGraphId).also {
                    // commitNow makes the host and its NavController exist before select and the
                    // deep-link check use them.
                    fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
                }
            // navGraphIds[i] is paired with the i-th menu item, and hosts are keyed by that item's
            // id.
            hosts[bottomNavigationView.menu.getItem(index).itemId] = host
        }

        fun select(itemId: Int) {
            // An item with no host is ignored.
            val selected = hosts[itemId] ?: return
            val transaction = fragmentManager.beginTransaction()
            // Detached hosts keep their fragment state and back stack but drop their views.
            hosts.values.forEach { if (it == selected) transaction.attach(it) else transaction.detach(it) }
            // Making the selected host the primary navigation fragment sends system back to its
            // own stack.
            transaction.setPrimaryNavigationFragment(selected).commitNow()
            selectedNavController.value = selected.navController
        }

        // Runs before the listener is set, showing whichever tab the bar starts on.
        select(bottomNavigationView.selectedItemId)
        bottomNavigationView.setOnItemSelectedListener { item ->
            select(item.itemId)
            // Returning true lets the bar mark the item as selected.
            true
        }

        // Each host's NavController has already followed the activity's deep link when its graph was set.
        hosts.forEach { (itemId, host) ->
            if (intent.data?.let { host.navController.graph.hasDeepLink(it) } == true && bottomNavigationView.selectedItemId != itemId) {
                // Setting selectedItemId fires the listener above, which attaches that tab's host.
                bottomNavigationView.selectedItemId = itemId
            }
        }
        return selectedNavController
    }
}
