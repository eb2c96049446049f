// Stand-in for the Places SDK's Place: the details the app reads (opening hours, photos); Parcelable, to travel in an Intent.
package com.google.android.libraries.places.api.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only opening hours and photo metadata are kept; ID, NAME, LAT_LNG and TYPES may be asked for but
 * have no getter here, unlike the Places SDK's Place, which returns them.
 */
class Place internal constructor(val openingHours: OpeningHours?, val photoMetadatas: List<PhotoMetadata>?) : Parcelable {

    enum class Field { ID, NAME, LAT_LNG, TYPES, OPENING_HOURS, PHOTO_METADATAS }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(openingHours?.weekdayText)
        dest.writeInt(photoMetadatas?.size ?: -1)
        photoMetadatas?.forEach {
            dest.writeString(it.photoReference)
            dest.writeDouble(it.width)
            dest.writeDouble(it.height)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Place> {
            override fun createFromParcel(source: Parcel): Place {
                val hours = source.createStringArrayList()?.let { OpeningHours(it) }
                val count = source.readInt()
                val photos = if (count < 0) null else List(count) {
                    PhotoMetadata(source.readString()!!, source.readDouble(), source.readDouble())
                }
                return Place(hours, photos)
            }

            override fun newArray(size: Int) = arrayOfNulls<Place>(size)
        }

        /** [result] is the "result" object of a Places details answer. */
        internal fun fromJson(result: JSONObject): Place {
            val hours = result.optJSONObject("opening_hours")?.optJSONArray("weekday_text")?.let { text ->
                OpeningHours(List(text.length()) { text.getString(it) })
            }
            val photos = result.optJSONArray("photos")?.let { array: JSONArray ->
                List(array.length()) {
                    val photo = array.getJSONObject(it)
                    PhotoMetadata(photo.getString("photo_reference"), photo.optDouble("width", 0.0), photo.optDouble("height", 0.0))
                }
            }
            return Place(hours, photos)
        }
    }
}
