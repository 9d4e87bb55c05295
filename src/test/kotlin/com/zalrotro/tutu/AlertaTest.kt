/*
 * Robolectric tests for ActividadAlertaServicio. The helper goes through
 * ActividadAlertaServicio.iniciar with a throwaway Activity, then builds the screen from the
 * intent that call started. One test checks the texts with every optional value present and with
 * all of them null. The other checks that the screen closes when it is launched without extras.
 */
package com.zalrotro.tutu

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertaTest : ConServidor() {

    private fun alerta(precio: Double?, destino: String?, distancia: Double?): ActividadAlertaServicio {
        // iniciar only starts an intent; siguiente() picks that intent up from the shadow
        // application, so the alert is built exactly as it was launched.
        ActividadAlertaServicio.iniciar(Robolectric.buildActivity(Activity::class.java).get(), MapaActivity.Pedido(5, "Ana", -32.9, -60.6, "Auto", precio, destino), distancia)
        return Robolectric.buildActivity(ActividadAlertaServicio::class.java, siguiente()).setup().get()
    }

    private fun texto(alerta: ActividadAlertaServicio, id: Int) = alerta.findViewById<TextView>(id).text.toString()

    @Test
    fun alertaMuestraElPedidoConYSinDatosOpcionales() {
        val completa = alerta(12500.0, "Terminal de Ómnibus", 3.46)
        // Shows the formatting with full data: a price of 12500.0 becomes "$12,500", and a
        // distance of 3.46 is rounded to one decimal as "A 3.5 km".
        assertEquals(listOf("Ana", "Servicio: Auto", "$12,500", "Terminal de Ómnibus", "A 3.5 km de tu ubicación (línea recta)"),
            listOf(R.id.txtAlertaCliente, R.id.txtAlertaTipo, R.id.txtAlertaPrecio, R.id.txtAlertaDestino, R.id.txtAlertaDistancia).map { texto(completa, it) })

        val sinDatos = alerta(null, null, null)
        // A null price shows the placeholder "$ --". The destination container and the distance
        // line are hidden rather than left empty.
        assertEquals("$ --", texto(sinDatos, R.id.txtAlertaPrecio))
        assertEquals(View.GONE, sinDatos.findViewById<View>(R.id.contenedorAlertaDestino).visibility)
        assertEquals(View.GONE, sinDatos.findViewById<View>(R.id.txtAlertaDistancia).visibility)
    }

    @Test
    fun alertaSinIdSeCierraEnseguida() {
        // Created without an intent carrying the order, the activity is already finishing right
        // after create.
        assertTrue(Robolectric.buildActivity(ActividadAlertaServicio::class.java).create().get().isFinishing)
    }
}
