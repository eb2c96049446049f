// Stand-in for the Places SDK's FetchPhotoRequest: which photo to fetch.
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.PhotoMetadata

class FetchPhotoRequest private constructor(val photoMetadata: PhotoMetadata) {

    class Builder internal constructor(private val photoMetadata: PhotoMetadata) {
        fun build() = FetchPhotoRequest(photoMetadata)
    }

    companion object {
        @JvmStatic
        fun builder(photoMetadata: PhotoMetadata) = Builder(photoMetadata)
    }
}
