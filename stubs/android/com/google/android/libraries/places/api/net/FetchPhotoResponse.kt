// Stand-in for the Places SDK's FetchPhotoResponse.
package com.google.android.libraries.places.api.net

import android.graphics.Bitmap

class FetchPhotoResponse internal constructor(val bitmap: Bitmap)
