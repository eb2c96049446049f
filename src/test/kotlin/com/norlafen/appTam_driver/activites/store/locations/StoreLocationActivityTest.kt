/*
 * Tests picking a branch on the store's branch map. The view-branches tap starts
 * StoreLocationActivity, and the Intent is written to a Parcel and read back before that activity
 * is built from it. Tapping a marker sets a result, which is handed back to the store page by
 * hand; the page's branch label must then show the chosen branch.
 */
package com.norlafen.appTam_driver.activites.store.locations

import android.content.Intent
import android.os.Parcel
import android.view.View
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.shownMap
import com.norlafen.appTam_driver.activites.main.fragments.started
import com.norlafen.appTam_driver.activites.main.fragments.text
import com.norlafen.appTam_driver.activites.store.openPalmRestaurant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StoreLocationActivityTest : AppTest() {

    @Test
    fun tappingABranchMarkerShowsThatBranchOnTheStorePage() {
        val store = openPalmRestaurant()
        val intent = store.started { store.findViewById<View>(R.id.viewBranchesBtn).performClick() }
        // The extras cross to the other screen as a parcel.
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Going through writeToParcel means an extra that cannot be parcelled fails here, as it
        // would when crossing between screens.
        val branches = Robolectric.buildActivity(StoreLocationActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup().visible().get()
        val map = branches.shownMap(R.id.map3)
        waitUntil { map.markers.size == 2 }
        // The marker is picked by latitude; single throws if no marker, or more than one, sits at
        // 24.6995.
        map.clickMarker(map.markers.single { it.position.latitude == 24.6995 })

        // The branch screen's result code and data are delivered to the store page against the
        // same request Intent, as onActivityResult would receive them.
        shadowOf(store).receiveResult(intent, shadowOf(branches).resultCode, shadowOf(branches).resultIntent)
        assertEquals("Olaya branch", store.text(R.id.branchNameLbl))
    }
}
