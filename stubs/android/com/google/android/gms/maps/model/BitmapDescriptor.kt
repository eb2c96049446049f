// Stand-in for the Maps SDK's BitmapDescriptor: the image of a marker icon.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap)
