// Stand-in for Google Play services' maps client (com.google.android.gms.maps). The real one
// needs Google Play services on a phone; this keeps in memory what the map would show.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

// Fragmento con una vista vacía; entrega su único mapa en el looper principal.
class SupportMapFragment : Fragment() {
    val mapa = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(mapa) }
    }
}

class UiSettings {
    var isMyLocationButtonEnabled = true
}

class CameraUpdate(val objetivo: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap {
    val marcadores = mutableListOf<Marker>()
    val polilineas = mutableListOf<Polyline>()
    var objetivoCamara: LatLng? = null
    val uiSettings = UiSettings()

    fun addMarker(opciones: MarkerOptions): Marker? =
        Marker(this, opciones).also { marcadores.add(it) }

    fun addPolyline(opciones: PolylineOptions): Polyline =
        Polyline(this, opciones.puntos.toList(), opciones.ancho, opciones.color).also { polilineas.add(it) }

    fun moveCamera(actualizacion: CameraUpdate) {
        objetivoCamara = actualizacion.objetivo
    }
}
