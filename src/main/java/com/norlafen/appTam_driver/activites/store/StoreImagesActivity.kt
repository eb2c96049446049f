/*
 * Shows the photos of a Google Places place in a two-column grid and in a horizontal slider
 * overlay. setup reads the Place from the intent, gives placeImages to both adapters and then
 * starts getPlaceImages. getPlaceImages fetches each photo asynchronously, appends it to
 * placeImages and hands the list to both adapters again. Tapping a grid item opens the slider at
 * the same position, and closeSliderBtn hides it again.
 */
package com.norlafen.appTam_driver.activites.store

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.PhotoMetadata
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPhotoRequest
import com.google.android.libraries.places.api.net.FetchPhotoResponse
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.GalleryAdapter_
import com.norlafen.appTam_driver.adapters.PinterestAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.classes.SpacesItemDecoration
import com.norlafen.appTam_driver.models.StorePhoto

class StoreImagesActivity : BaseActivity() {

    var placeInfo: Place? = null
    var placeImages = mutableListOf<StorePhoto>()

    var pinterestAdapter: PinterestAdapter? = null
    var galleryAdapter : GalleryAdapter_? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_images)

        setup()
    }

    private fun setup(){
        // The non-null cast throws if the "storeData" extra is missing or is not a Place, so
        // callers must always supply one.
        placeInfo = intent.getParcelableExtra<Parcelable>("storeData") as Place

        // Vertical staggered grid with two columns.
        findViewById<RecyclerView>(R.id.storeImagesRecyclerView).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.sliderRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val spacing = SpacesItemDecoration()
        spacing.SpacesItemDecoration(16)
        findViewById<RecyclerView>(R.id.storeImagesRecyclerView).addItemDecoration(spacing)
        // Grid and slider positions line up because both adapters get the same placeImages list in
        // the same order.
        pinterestAdapter = PinterestAdapter(object : PinterestAdapter.pinterestClickListener{
            override fun onBtnClick(position: Int) {
                findViewById<RelativeLayout>(R.id.sliderLayout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.sliderRecyclerView).scrollToPosition(position)
            }
        })

        // placeImages is still empty here; it only fills as getPlaceImages callbacks arrive.
        pinterestAdapter!!.items = placeImages
        findViewById<RecyclerView>(R.id.storeImagesRecyclerView).adapter = pinterestAdapter

        galleryAdapter = GalleryAdapter_()
        galleryAdapter!!.setItems(placeImages)
        findViewById<RecyclerView>(R.id.sliderRecyclerView).adapter = galleryAdapter

        // This must run after both adapters are assigned, because the fetch code dereferences them
        // with !! and would throw if they were still null.
        getPlaceImages()

        findViewById<ImageButton>(R.id.dismissBtn).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.closeSliderBtn).setOnClickListener {
            findViewById<RelativeLayout>(R.id.sliderLayout).visibility = View.GONE
        }
    }


    fun getPlaceImages(){
        if(placeInfo != null)
        {
            if (placeInfo!!.photoMetadatas != null) {

                // Create a new Places client instance.
                val placesClient = Places.createClient(this)

                // One fetch is issued per photo metadata. Completions can arrive in any order, so
                // placeImages may end up in completion order rather than metadata order.
                for(i in 0 until placeInfo!!.photoMetadatas!!.size)
                {
                    val photoMetadata: PhotoMetadata = placeInfo!!.photoMetadatas!![i]

                    // Create a FetchPhotoRequest.
                    val photoRequest = FetchPhotoRequest.builder(photoMetadata)
                        .build()

                    val fetchPhotoTask = placesClient.fetchPhoto(photoRequest)
                    fetchPhotoTask.addOnSuccessListener { fetchPhotoResponse: FetchPhotoResponse ->
                        val bitmap = fetchPhotoResponse.bitmap
                        // Width and height come from the metadata, not from the decoded bitmap.
                        placeImages.add(StorePhoto(bitmap,photoMetadata.width,photoMetadata.height))
                        // The list is handed over again after every successful fetch so that each
                        // view picks up the new photo.
                        pinterestAdapter!!.items = placeImages

                        galleryAdapter!!.setItems(placeImages)
                    }.addOnFailureListener { exception: Exception ->
                        // A photo that fails to load is skipped; the others still show.
                    }

                    // This runs immediately after the fetch is issued, before any photo has
                    // arrived, so it only re-assigns the current contents of the list.
                    pinterestAdapter!!.items = placeImages
                    galleryAdapter!!.setItems(placeImages)

                }

            }
        }
    }

}
