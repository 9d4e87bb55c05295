/*
 * Moves a map marker from inicio to destino by linear interpolation, reposting itself on the
 * handler until the time since start reaches the duration.
 */
package com.zalrotro.tutu

import android.os.Handler
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

class MarkerAnimationRunnable(private val start: Long, private val interpolador: LinearInterpolator, private val duracion: Long, private val destino: LatLng, private val inicio: LatLng, private val marker: Marker, private val handler: Handler) : Runnable {
    // Mueve el marcador entre inicio y destino, repitiéndose cada 16 ms hasta completar la animación
    override fun run() {
        val transcurrido = System.currentTimeMillis() - start
        // Example: duracion 1000 and 250 ms elapsed give 0.25. Anything past 1000 is clamped to 1,
        // which ends the loop.
        val fraccion = Math.min(1f, transcurrido.toFloat() / duracion)
        val interpolacion = interpolador.getInterpolation(fraccion)
        val t = interpolacion.toDouble()
        val resto = (1 - interpolacion).toDouble()
        // At t 0.25 the point is a quarter of the way from inicio to destino in both latitude and
        // longitude.
        val nuevaLat = destino.latitude * t + inicio.latitude * resto
        val nuevaLng = destino.longitude * t + resto * inicio.longitude
        marker.position = LatLng(nuevaLat, nuevaLng)
        if (t < 1.0) {
            handler.postDelayed(this, 16)
        }
    }

}
