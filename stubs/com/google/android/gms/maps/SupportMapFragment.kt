// Stand-in for the Google Maps SDK (not served here): the fragment that shows a map. Its view is an
// empty frame that draws nothing; once that view is laid out, each getMapAsync callback gets the
// stand-in map, sized by the view, on the main thread. A tap on the view goes to the map.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import kotlin.math.abs

class SupportMapFragment : Fragment() {
    private val callbacks = mutableListOf<OnMapReadyCallback>()
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val slop = ViewConfiguration.get(view.context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        view.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                downX = e.x
                downY = e.y
            } else if (e.actionMasked == MotionEvent.ACTION_UP && abs(e.x - downX) < slop && abs(e.y - downY) < slop) {
                map?.tap(e.x.toInt(), e.y.toInt())
            }
            true
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                map = GoogleMap(r - l, b - t)
                v.post { deliver() }
            }
        })
    }

    override fun onDestroyView() {
        map = null
        super.onDestroyView()
    }

    /**
     * The map goes to [callback] on the main thread once the fragment's view is laid out.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        callbacks.add(callback)
        if (map != null) view?.post { deliver() }
    }

    private fun deliver() {
        val map = map ?: return
        while (callbacks.isNotEmpty()) callbacks.removeAt(0).onMapReady(map)
    }
}
