// Stand-in for the Google Maps SDK (not served here): a change of the map camera.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(val cameraPosition: CameraPosition)
