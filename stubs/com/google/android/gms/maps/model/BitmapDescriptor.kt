// Stand-in for the Google Maps SDK (not served here): a marker image, either a resource id or a bitmap.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val resourceId: Int, val bitmap: Bitmap?)
