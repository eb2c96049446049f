// Stand-in for the Places SDK's PhotoMetadata: a photo of a place, by its reference on the server, with its size in px.
package com.google.android.libraries.places.api.model

class PhotoMetadata internal constructor(internal val photoReference: String, val width: Double, val height: Double)
