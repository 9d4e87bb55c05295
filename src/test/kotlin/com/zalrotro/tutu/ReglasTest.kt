/*
 * Robolectric checks of map and device helpers that need no server: polyline decoding, the bearing
 * between two points, the device id kept in the TUTU preferences, and a marker animation reaching
 * its target. MapaActivity is built but not set up, and only its helper methods are called.
 */
package com.zalrotro.tutu

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReglasTest {

    private val mapa = Robolectric.buildActivity(MapaActivity::class.java).get()

    @Test
    fun polilineaDeGoogleSeDecodificaEnSusPuntos() {
        assertEquals(
            listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)),
            mapa.decodificarPolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        )
    }

    @Test
    fun rumboVaDeCeroA360EnElSentidoDelReloj() {
        val origen = LatLng(0.0, 0.0)
        // West is expected as 270, not -90, so results are normalised into 0..360. Rounding
        // absorbs floating-point error.
        assertEquals(listOf(0f, 90f, 180f, 270f), listOf(LatLng(1.0, 0.0), LatLng(0.0, 1.0), LatLng(-1.0, 0.0), LatLng(0.0, -1.0))
            .map { Math.round(mapa.calcularBearing(origen, it)).toFloat() })
    }

    @Test
    fun idDelDispositivoSeGuardaUnaSolaVez() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        assertEquals("abc123", DispositivoUtil.obtenerId(app))
        // A new ANDROID_ID is ignored once an id has been saved.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "otro")
        assertEquals("abc123", DispositivoUtil.obtenerId(app))

        // Clearing the preferences forgets the saved id. With a blank ANDROID_ID, the result must
        // parse as a UUID (fromString throws otherwise) and must repeat on the next call.
        app.getSharedPreferences("TUTU", Context.MODE_PRIVATE).edit().clear().commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, " ")
        val aleatorio = DispositivoUtil.obtenerId(app)
        UUID.fromString(aleatorio)
        assertEquals(aleatorio, DispositivoUtil.obtenerId(app))
    }

    @Test
    fun animacionDelMarcadorLlegaAlDestinoSinPasarse() {
        val marcador = GoogleMap().addMarker(MarkerOptions().position(LatLng(0.0, 0.0)))!!
        val handler = Handler(Looper.getMainLooper())
        val destino = LatLng(1.0, 2.0)
        // Equality is exact, so the last 16 ms frame must place the marker exactly on destino.
        handler.post(MarkerAnimationRunnable(System.currentTimeMillis(), LinearInterpolator(), 100, destino, LatLng(0.0, 0.0), marcador, handler))
        esperar {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            marcador.position == destino
        }
    }
}
