/*
 * Fills each store row of a RecyclerView from a list of PlaceResult: name, address, a highlight
 * for priority stores, a distance in kilometres and a rounded image. The image is chosen in order:
 * the store photo, then a category image, then the bundled logo. Category images come from shared
 * state in Constants, and a bind also writes Constants.selectedImg and the companion activity_.
 * Tapping a row starts StoreActivity with the store's fields, the user's position and the whole
 * PlaceResult as extras.
 */
package com.norlafen.appTam_driver.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.store.StoreActivity
import com.norlafen.appTam_driver.models.PlaceResult
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import java.util.Locale

class
StoresAdapter(private val items: List<PlaceResult>, private val context: Context, private val currentLatLng: LatLng, private val activity: Activity) :

    RecyclerView.Adapter<StoresAdapter.ViewHolder>() {
    // Shared by every Glide load below: logo2 is shown while a load is pending or fails, and Glide
    // picks the disk cache strategy for each source.
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.logo2)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    var sp: MyPreferenceManager? = null


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Set again on every bind, so the companion always holds the activity of the adapter that
        // bound a row most recently.
        activity_ = activity
        var store= items[position]
         sp = MyPreferenceManager.getInstance(context)

        // Both branches are needed because holders are recycled, and a row reused for a
        // non-priority store must hide the highlight again.
        if (store.priority>0){
          holder.gradientView.visibility=View.VISIBLE
        }else
          {
          holder.gradientView.visibility=View.GONE
          }

        //we are binding the data from the store list to the corresponding views
            holder.storeName.text = store.name

        // Only a non-empty vicinity is written to the address view.
        if (store.vicinity==null || store.vicinity==""){}
        else{
            holder.storeAddress.text = store.vicinity
        }
            // Stays empty when no category matches; it is also sent to StoreActivity on click.
            var image: String? =""

        // With no specific category selected ("" or "all"), each store type is compared
        // case-insensitively with every category. The loop never breaks, so the last match in
        // categoriesList order wins: if types match categories 1 and 3, category 3's image is
        // used.
        if (Constants.selectedCategoryImg=="" || Constants.selectedCategoryImg=="all") {
                for (category in Constants.categoriesList){
                    for ( type in store.types){
                        if (type!=null){
                          if (type.toLowerCase()==category.type.toLowerCase()){
                              image=category.image
                      }
                        }

                    }



                }
            }else{
            image=Constants.selectedCategoryImg
            Constants.selectedImg=Constants.selectedCategoryImg
              }
        // A non-empty photo always wins. The category image found above is shown only when the
        // store has no photo.
        if (store.photo != "" && store.photo != null ){

                // the default store placeholder image is replaced by the category image
                if (store.photo=="https://shop-one.example/public/images/store.png" || store.photo=="https://shop-two.example/public/images/store.png"){
                    var catImage=store.category?.image?:""
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(catImage)
                        .transform(CenterCrop(), RoundedCorners(100))
                        .into(holder.storeImg)
                }else{
                    var storeImage=store.photo?:""
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(storeImage)
                        .transform(CenterCrop(), RoundedCorners(100))
                        .into(holder.storeImg)
                }

        }
        else{
            // With no photo and no category image, logo2 is decoded without Glide and shown as a
            // circle.
            if (image==""){

                val options = BitmapFactory.Options().apply {
                    // Decodes at one eighth of the width and height, one sixty-fourth of the
                    // pixels, to keep the bitmap small.
                    inSampleSize = 8
                }
                val bitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.logo2, options)
                val bitmapDrawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                bitmapDrawable.isCircular = true
                holder.storeImg.setImageDrawable(bitmapDrawable)
            }
            else{
                Glide.with(holder.itemView.context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(image)
                    .transform(CenterCrop(), RoundedCorners(100))
                    .into(holder.storeImg)
            }
        }

        // A positive precomputed distance is used as is. Otherwise it is measured from
        // currentLatLng. "%.1f" rounds to one decimal in the default locale, so 2.3456 km shows as
        // "2.3".
        if (store.distance > 0) {
            holder.storeDistance.text = String.format("%.1f", store.distance)
        } else {
            holder.storeDistance.text = String.format("%.1f",getDistance(currentLatLng,LatLng(store.geometry.location.lat,store.geometry.location.lng)))
        }
        // The listener captures position and image as they were at this bind.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, StoreActivity::class.java)
            intent.putExtra("storeName", items[position].name)
            intent.putExtra("storeImg", image)
            intent.putExtra("storeName", items[position].name)
            intent.putExtra("storeAdd", items[position].vicinity)
            intent.putExtra("storeLat", items[position].geometry.location.lat)
            intent.putExtra("storeLng", items[position].geometry.location.lng)
            intent.putExtra("userLat", currentLatLng.latitude)
            intent.putExtra("userLng", currentLatLng.longitude)
            // The PlaceResult is passed whole, which requires it to be Parcelable or Serializable
            // for this putExtra overload.
            intent.putExtra("storeData",items[position])

            holder.itemView.context.startActivity(intent)

        }

        setAnimation(holder.itemView)
    }

    // distance between the two points in kilometres
    private fun getDistance(myLatLng: LatLng,destLatLng: LatLng): Float {
        // Each Location gets only a latitude and longitude. The provider strings are just labels.
        val pointA = Location("point A")
        val pointB = Location("point B")

        pointA.latitude = myLatLng.latitude
        pointA.longitude = myLatLng.longitude

        pointB.latitude = destLatLng.latitude
        pointB.longitude = destLatLng.longitude

        // distanceTo gives metres, so 1500 m becomes 1.5.
        return pointA.distanceTo(pointB)/1000
    }


    // Reverse-geocodes the first address as "featureName, city, state, country". It returns ""
    // when no Geocoder exists, no address is found or any exception is thrown.
    private fun getAddressName(latLng: LatLng): String {
        var addressName = ""
        try {
            val latitude = latLng.latitude
            val longitude = latLng.longitude

            if (Geocoder.isPresent()) {
                val geocoder = Geocoder(context, Locale.getDefault())
                // Asks for at most one result.
                val addresses: List<Address> = geocoder.getFromLocation(latitude, longitude, 1)
                if (addresses.isNotEmpty()) {
                    val subThoroughfare = addresses[0].getAddressLine(0)
                    val thoroughfare = addresses[0].getAddressLine(1)
                    val city = addresses[0].locality
                    val state = addresses[0].adminArea
                    val country = addresses[0].countryName
                    val zipCode = addresses[0].postalCode
                    addressName += addresses[0].featureName + ", " + city + ", " + state + ", " + country
                }
            }
        } catch (e: Exception) {

        }
        return addressName
    }

    //Inflate the row item layout and pass it the view holder which we are going to create next
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return  ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.store_row_item, parent, false))

    }

    //We need to tell this adapter how many items to be in the list, so
    //we are passing the size of the list
    override fun getItemCount(): Int {
        return items.size
    }

    // Attaches the platform fade-in only when the view has no animation, so a rebound view that
    // still holds one is not given another.
    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    //We can access the views of the items in this row item in this Viewholder class
    class ViewHolder( view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Looked up once per inflated row, so binds reuse these references instead of searching
         * the layout.
         */
        var storeImg: ImageView = view.findViewById(R.id.storeImg)
        var storeName: TextView = view.findViewById(R.id.storeName)
        var storeAddress: TextView = view.findViewById(R.id.storeAddress)
        var storeDistance: TextView = view.findViewById(R.id.storeDistance)
        var gradientView: RelativeLayout = view.findViewById(R.id.gradientView)

    }


    companion object {
        var activity_: Activity? = null
    }


}
