/*
 * Tests where the delivery point of a new order comes from. newOrder opens the order screen from a
 * service card of the main activity. pick opens the location picker, moves its map when given a
 * centre, confirms, and hands the picker's result back to the order screen before reading the
 * delivery text. The main looper is idled before and after the camera move, so the map setup and
 * the move have run before the confirm tap.
 */
package com.norlafen.appTam_driver.activites.store.new_order.location

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.row
import com.norlafen.appTam_driver.activites.main.fragments.shownMap
import com.norlafen.appTam_driver.activites.main.fragments.startMain
import com.norlafen.appTam_driver.activites.main.fragments.started
import com.norlafen.appTam_driver.activites.main.fragments.text
import com.norlafen.appTam_driver.activites.store.new_order.NewOrderActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LocationActivityTest : AppTest() {

    /** A new order from a service card of the home tab, which has no fix yet, so it sends no userLat/userLng. */
    private fun newOrder(): NewOrderActivity {
        signIn("client")
        val main = startMain()
        val services = main.storesFragment!!.requireView().findViewById<RecyclerView>(R.id.servicesRecyclerView)
        waitUntil { services.adapter != null }
        // The order screen gets setup only, while the picker is made visible; its delivery text is
        // read after each result arrives.
        return Robolectric.buildActivity(NewOrderActivity::class.java, main.started { services.row(1).performClick() }).setup().get()
    }

    /** Opens the picker from [order], moves the map to [centre] if given, confirms: the delivery point shown. */
    private fun pick(order: NewOrderActivity, centre: LatLng?): String {
        val intent = order.started { order.findViewById<View>(R.id.deliveryLocationBtn).performClick() }
        val picker = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        // With a null centre the map is left wherever the picker placed it.
        if (centre != null) picker.shownMap(R.id.mapLocation).moveCamera(CameraUpdateFactory.newLatLng(centre))
        shadowOf(Looper.getMainLooper()).idle()
        picker.findViewById<View>(R.id.confirmLocationBtn).performClick()
        // The picker's result is passed back by hand against the request Intent, as
        // onActivityResult would receive it.
        shadowOf(order).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return order.text(R.id.deliveryLocationTxt)
    }

    @Test
    fun deliveryPointIsTheDevicesFixThenTheMapCentre() {
        val order = newOrder()
        // The fix is set after the order screen is open, so it reaches the picker only.
        setLocation(24.72, 46.68)
        // The text uses five decimals, so 24.72 shows as 24.72000.
        assertEquals("24.72000, 46.68000", pick(order, null))
        // A second pick that moves the map replaces the device fix with the map centre.
        assertEquals("24.73000, 46.69000", pick(order, LatLng(24.73, 46.69)))
    }

    @Test
    fun withoutTheLocationPermissionTheDeliveryPointIsTheMapCentre() {
        // No location is set in this test, so the confirmed point is the centre the map was moved
        // to.
        assertEquals("24.73000, 46.69000", pick(newOrder(), LatLng(24.73, 46.69)))
    }
}
