// Stand-in for Google Play services' map model (com.google.android.gms.maps.model): the values
// that the app puts on the map, kept so that what the screen would show can be read.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/**
 * This stub keeps latitude and longitude exactly as given. The real LatLng clamps latitude to
 * -90..90 and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(imagen: Bitmap) = BitmapDescriptor(imagen)
}

class MarkerOptions {
    var posicion: LatLng? = null
    var titulo: String? = null
    var fragmento: String? = null
    var icono: BitmapDescriptor? = null
    var anclaU = 0.5f
    var anclaV = 1f
    var plano = false

    fun position(latLng: LatLng) = apply { posicion = latLng }
    fun title(texto: String?) = apply { titulo = texto }
    fun snippet(texto: String?) = apply { fragmento = texto }
    fun icon(descriptor: BitmapDescriptor?) = apply { icono = descriptor }
    fun anchor(u: Float, v: Float) = apply { anclaU = u; anclaV = v }
    fun flat(valor: Boolean) = apply { plano = valor }
}

class Marker(private val mapa: GoogleMap, opciones: MarkerOptions) {
    var position: LatLng = opciones.posicion ?: LatLng(0.0, 0.0)
    var title: String? = opciones.titulo
    var snippet: String? = opciones.fragmento
    var rotation = 0f
    var isFlat = opciones.plano
    var icono: BitmapDescriptor? = opciones.icono
    var anclaU = opciones.anclaU
    var anclaV = opciones.anclaV

    fun setIcon(descriptor: BitmapDescriptor?) { icono = descriptor }
    fun setAnchor(u: Float, v: Float) { anclaU = u; anclaV = v }
    fun remove() { mapa.marcadores.remove(this) }
}

class PolylineOptions {
    val puntos = mutableListOf<LatLng>()
    var ancho = 10f
    var color = 0xFF000000.toInt()
    var geodesica = false

    fun addAll(lista: Iterable<LatLng>) = apply { puntos.addAll(lista) }
    fun width(valor: Float) = apply { ancho = valor }
    fun color(valor: Int) = apply { color = valor }
    fun geodesic(valor: Boolean) = apply { geodesica = valor }
}

class Polyline(private val mapa: GoogleMap, val points: List<LatLng>, val ancho: Float, val color: Int) {
    fun remove() { mapa.polilineas.remove(this) }
}
