/*
 * Tests the photos of a store that has no menu. The store page shows the place's opening hours
 * instead of a menu, and tapping the store header opens StoreImagesActivity, whose grid opens a
 * slider on tap. A second test builds a Place from a hand-written Parcel holding two photo
 * references and checks that only the one that loads appears. A third test runs under the de
 * locale and checks that each image's height follows its photo's aspect ratio.
 */
package com.norlafen.appTam_driver.activites.store

import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.Place
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.openStore
import com.norlafen.appTam_driver.activites.main.fragments.row
import com.norlafen.appTam_driver.activites.main.fragments.started
import com.norlafen.appTam_driver.activites.main.fragments.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class StoreImagesActivityTest : AppTest() {

    @Test
    fun storeWithoutMenuShowsPlaceHoursAndItsPhotosInGridAndSlider() {
        val store = openStore(24.69, 46.68, "Corner Market")
        val hours = store.findViewById<RecyclerView>(R.id.hoursRecyclerView)
        waitUntil { hours.adapter != null }
        assertEquals(View.GONE, store.findViewById<View>(R.id.storeMenu).visibility)
        // The separator in the expected hours text is an en dash, not a hyphen.
        assertEquals("Monday: 12:00 AM – 11:59 PM", hours.texts(R.id.hoursTxt).first())

        val intent = store.started { store.findViewById<View>(R.id.storeLinearLayout).performClick() }
        val photos = Robolectric.buildActivity(StoreImagesActivity::class.java, intent).setup().visible().get()
        val grid = photos.findViewById<RecyclerView>(R.id.storeImagesRecyclerView)
        waitUntil { grid.adapter!!.itemCount == 2 }
        // Tapping the second photo opens the slider, which holds both photos, not only the tapped
        // one.
        grid.row(1).performClick()
        assertEquals(View.VISIBLE, photos.findViewById<View>(R.id.sliderLayout).visibility)
        assertEquals(2, photos.findViewById<RecyclerView>(R.id.sliderRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun aPhotoTheServerNoLongerHasIsSkippedAndTheOthersShow() {
        // Corner Market's details as they came before a photo of it was taken down from the server.
        val place = Parcel.obtain().run {
            writeStringList(null)
            writeInt(2)
            writeString("tam-store-3-photo-1"); writeDouble(400.0); writeDouble(360.0)
            writeString("tam-store-3-photo-9"); writeDouble(400.0); writeDouble(840.0)
            // setDataPosition(0) rewinds the parcel so createFromParcel reads from the first value
            // written; recycle returns the parcel to the pool once the Place is built.
            setDataPosition(0)
            Place.CREATOR.createFromParcel(this).also { recycle() }
        }
        val photos = Robolectric.buildActivity(StoreImagesActivity::class.java, Intent().putExtra("storeData", place)).setup().visible().get()
        val grid = photos.findViewById<RecyclerView>(R.id.storeImagesRecyclerView)
        // The wait ends when the one photo that loads appears.
        waitUntil { grid.adapter!!.itemCount == 1 }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } // the failed fetch answers too
        // After 50 rounds of idling and 20 ms sleeps, about one second, the count must still be 1:
        // the failed fetch adds no row.
        assertEquals(1, grid.adapter!!.itemCount)
    }

    /** A device whose numbers read 1,5 (German): each photo still keeps its own shape. */
    @Test
    @Config(qualifiers = "de")
    fun photosKeepTheirShapeOnADeviceWritingDecimalCommas() {
        val store = openStore(24.69, 46.68, "Corner Market")
        waitUntil { store.findViewById<RecyclerView>(R.id.hoursRecyclerView).adapter != null }
        val intent = store.started { store.findViewById<View>(R.id.storeLinearLayout).performClick() }
        val photos = Robolectric.buildActivity(StoreImagesActivity::class.java, intent).setup().visible().get()
        val grid = photos.findViewById<RecyclerView>(R.id.storeImagesRecyclerView)
        waitUntil { grid.adapter!!.itemCount == 2 }
        for (i in 0 until 2) {
            val img = grid.row(i).findViewById<View>(R.id.img)
            val photo = photos.placeImages[i]
            // The expected height is width × photo.height / photo.width, within one pixel; for
            // example, a view 1000 wide showing a 400 × 300 photo should be 750 high.
            assertEquals(img.width * photo.height / photo.width, img.height.toDouble(), 1.0)
        }
    }
}
