/*
 * Follows an accepted order from the customer's order screen into the tracking map and checks that
 * positions the serving driver publishes move the vehicle marker. The socket must be connected
 * before the track button is tapped, and the map is captured through getMapAsync. The test then
 * switches to the driver, sets a device location and opens the same order as the driver. The
 * customer's map is expected to show that position.
 */
package com.norlafen.appTam_driver.activites.order.track

import android.widget.Button
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.OrderScreens
import com.norlafen.appTam_driver.utils.SocketService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TrackActivityTest : OrderScreens() {

    @Test
    fun customerFollowsThePositionsTheServingDriverPublishes() {
        val order = acceptedOrder()
        val customer = open(order)
        settle { SocketService.socket?.connected() == true }
        customer.findViewById<Button>(R.id.trackBtn).performClick()
        val track = Robolectric.buildActivity(TrackActivity::class.java, shadowOf(customer).nextStartedActivity).setup().get()
        var map: GoogleMap? = null
        (track.supportFragmentManager.findFragmentById(R.id.mapLocation) as SupportMapFragment).getMapAsync { map = it }
        // The vehicle is the one marker at neither the client's point nor the delivery point; this
        // is null until the map is ready and exactly one such marker exists.
        fun vehicle() = map?.markers?.singleOrNull { it.position != LatLng(order.client_lat, order.client_lng)
                && it.position != LatLng(order.delivering_lat, order.delivering_lng) }?.position

        use(driver)
        setLocation(24.71, 46.68)
        open(order)
        settle { vehicle() == LatLng(24.71, 46.68) }
        // The distance line pairs the far_from_you label with the figure 2.31 and the km unit.
        assertEquals("${track.getString(R.string.far_from_you)} : 2.31 ${track.getString(R.string.km)}", track.text(R.id.farFromTxt))

        // A second fix must move the marker again, not just place it once.
        setLocation(24.705, 46.69)
        settle { vehicle() == LatLng(24.705, 46.69) }
    }
}
