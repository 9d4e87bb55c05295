/*
 * Robolectric tests of the client side against a fresh test server. They cover registration that
 * rejects blank fields, registration that stores the client and opens PedidoActivity, and a full
 * order on PedidoActivity. That order runs from sending it, through a driver accepting it via the
 * server API, to seeing that state and cancelling it.
 */
package com.zalrotro.tutu

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClienteTest : ConServidor() {

    @Test
    fun registroConCamposEnBlancoMarcaCadaUnoYNoEnviaNada() {
        val registro = Robolectric.buildActivity(RegistroClienteActivity::class.java).setup().get()
        // A phone made only of spaces counts as blank, so both fields get an error and nothing is
        // sent.
        registro.findViewById<EditText>(R.id.txtTelefono).setText("   ")
        registro.findViewById<Button>(R.id.btnContinuar).performClick()

        assertNotNull(registro.findViewById<EditText>(R.id.txtNombre).error)
        assertNotNull(registro.findViewById<EditText>(R.id.txtTelefono).error)
        assertTrue(servidor.recibidos.isEmpty())
    }

    @Test
    fun registroGuardaAlClienteYAbreElPedido() {
        val registro = Robolectric.buildActivity(RegistroClienteActivity::class.java).setup().get()
        registro.findViewById<EditText>(R.id.txtNombre).setText("Ana López")
        registro.findViewById<EditText>(R.id.txtTelefono).setText("0341 155-4321")
        registro.findViewById<Button>(R.id.btnContinuar).performClick()

        // peek leaves the intent in place for siguiente() to take and check below.
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(PedidoActivity::class.java.name, siguiente()!!.component!!.className)
        // The server keeps clients under the device id, and the preferences keep name and phone
        // for later visits.
        assertEquals("0341 155-4321", servidor.clientes[DispositivoUtil.obtenerId(app)]!!.telefono)
        val prefs = app.getSharedPreferences("TUTU", Context.MODE_PRIVATE)
        assertEquals(listOf("Ana López", "0341 155-4321"), listOf(prefs.getString("cliente_nombre", ""), prefs.getString("cliente_telefono", "")))
    }

    @Test
    fun pedidoLlevaUbicacionYTipoSigueSuEstadoYSeCancela() {
        // Registers this device as a client through the server API before the screen opens.
        llamar("registrocliente", JSONObject().put("Nombre", "Ana").put("Telefono", "1").put("DispositivoId", DispositivoUtil.obtenerId(app)))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val pedido = Robolectric.buildActivity(PedidoActivity::class.java).setup().get()
        val pedir = pedido.findViewById<Button>(R.id.btnPedir)
        val estado = pedido.findViewById<TextView>(R.id.txtEstado)
        pedir.performClick()
        // The GPS provider is on but has no fix yet, so lastLocation is null and Pedir is enabled
        // again.
        esperar { toast() == "No pudimos obtener tu ubicación. Activá el GPS y probá de nuevo." }
        assertTrue(pedir.isEnabled)

        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -32.95; longitude = -60.64 })
        // Spinner position 3 is "Grua" in the adapter's order.
        pedido.findViewById<Spinner>(R.id.spTipoServicio).setSelection(3)
        pedido.findViewById<EditText>(R.id.txtDestino).setText("Terminal de Ómnibus")
        pedir.performClick()
        esperar { servidor.pedidos.isNotEmpty() }
        val enviado = servidor.pedidos.single()
        assertEquals(listOf("Grua", -32.95, -60.64, "Terminal de Ómnibus"), listOf(enviado.tipo, enviado.lat, enviado.lng, enviado.destino))

        llamar("aceptarviaje?idServicio=${enviado.id}&choferId=3")
        // Accepting as driver 3 changes the order on the server. Advancing 4 s of virtual time
        // lets the 4000 ms polling runnable fire, and esperar waits for its network thread to
        // update the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        esperar { estado.text.toString() == "Estado: Aceptado" }
        pedido.findViewById<Button>(R.id.btnCancelar).performClick()
        // Cancelling updates both the screen and the server's record of the order.
        esperar { estado.text.toString() == "Estado: Cancelado" }
        assertEquals("Cancelado", enviado.estado)
    }
}
