/*
 * Switches the main screen's visible content when a bottom navigation item is selected. For each
 * of the four handled items, it first clears that item's badge. Then, inside
 * activity.skate.operate, it hides every other tab's fragment that the activity already holds and
 * shows a newly created fragment for the chosen tab. The activity's nullable fragment fields are
 * the shared state here: each branch stores its new fragment back into the matching field, so
 * later selections can hide it. Any exception inside a branch is swallowed, and unknown items
 * return false.
 */
package com.norlafen.appTam_driver.activites.main

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.DeliveryFragment
import com.norlafen.appTam_driver.activites.main.fragments.MyOrdersFragment
import com.norlafen.appTam_driver.activites.main.fragments.NotificationsFragment
import com.norlafen.appTam_driver.activites.main.fragments.ProfileFragment
import com.norlafen.appTam_driver.activites.main.fragments.StoresFragment

/**
 * Keeps the activity so every branch can read and reassign its fragment fields; one listener
 * instance serves all tabs.
 */
internal class MainNavigationListener(private val activity: MainActivity) : BottomNavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The view is looked up again on each selection. The badge is removed before the item id
        // is checked, so it is cleared even for an id that falls into the else branch.
        val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bottomNavigation.removeBadge(item.itemId)
        when (item.itemId) {
            R.id.action_notifications ->
                try {
                    // A null fragment field means that tab has not been opened yet, so there is
                    // nothing to hide; the null checks keep the !! operators below from throwing.
                    activity.skate.operate {
                        if (activity.myOrdersFragment != null) {
                            hide(activity.myOrdersFragment!!)
                        }

                        if (activity.profileFragment != null) {
                            hide(activity.profileFragment!!)
                        }

                        if (activity.deliveryFragment != null) {
                            hide(activity.deliveryFragment!!)
                        }

                        if (activity.storesFragment != null) {
                            hide(activity.storesFragment!!)
                        }

                        try {
                            // A fresh instance replaces the field on every selection, so the field
                            // always points at the most recently shown notifications fragment,
                            // which is the one the other branches hide.
                            activity.notificationsFragment = NotificationsFragment()
                            show(activity.notificationsFragment!!)
                        } catch (ignored: Exception) {
                        }
                    }
                } catch (ignored: Exception) {
                }

            R.id.action_orders ->
                try {
                    activity.skate.operate {
                        if (activity.notificationsFragment != null) {
                            hide(activity.notificationsFragment!!)
                        }

                        if (activity.profileFragment != null) {
                            hide(activity.profileFragment!!)
                        }

                        if (activity.deliveryFragment != null) {
                            hide(activity.deliveryFragment!!)
                        }

                        if (activity.storesFragment != null) {
                            hide(activity.storesFragment!!)
                        }

                        try {
                            // Same pattern as the notifications branch: the new orders fragment is
                            // stored first, then shown.
                            activity.myOrdersFragment = MyOrdersFragment()
                            show(activity.myOrdersFragment!!)
                        } catch (ignored: Exception) {
                        }
                    }
                } catch (ignored: Exception) {
                }

            R.id.action_delivery ->
                try {
                    activity.skate.operate {
                        if (activity.notificationsFragment != null) {
                            hide(activity.notificationsFragment!!)
                        }

                        if (activity.myOrdersFragment != null) {
                            hide(activity.myOrdersFragment!!)
                        }

                        if (activity.profileFragment != null) {
                            hide(activity.profileFragment!!)
                        }

                        try {
                            // The guest/client menu's home tab shows the stores.
                            if (activity.userMenu) {
                                // In the userMenu case, any delivery fragment left over from an
                                // earlier selection is hidden before a new stores fragment is
                                // shown. For example, with userMenu true and deliveryFragment set,
                                // only the stores fragment ends up shown.
                                if (activity.deliveryFragment != null) {
                                    hide(activity.deliveryFragment!!)
                                }
                                activity.storesFragment = StoresFragment()
                                show(activity.storesFragment!!)
                            } else {
                                // When userMenu is false, the home tab gets a new delivery
                                // fragment instead of stores.
                                activity.deliveryFragment = DeliveryFragment()
                                show(activity.deliveryFragment!!)
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                } catch (ignored: Exception) {
                }

            R.id.action_profile ->
                try {
                    activity.skate.operate {
                        if (activity.notificationsFragment != null) {
                            hide(activity.notificationsFragment!!)
                        }

                        if (activity.myOrdersFragment != null) {
                            hide(activity.myOrdersFragment!!)
                        }

                        if (activity.deliveryFragment != null) {
                            hide(activity.deliveryFragment!!)
                        }

                        if (activity.storesFragment != null) {
                            hide(activity.storesFragment!!)
                        }

                        try {
                            // A new profile fragment is created on every selection, in the same
                            // way as the other tabs.
                            activity.profileFragment = ProfileFragment()
                            show(activity.profileFragment!!)
                        } catch (ignored: Exception) {
                        }
                    }
                } catch (ignored: Exception) {
                }

            else -> return false
        }

        // Returning true lets the bar show the item as selected; the else branch returns false, so
        // the current selection stays as it was.
        return true
    }

}
