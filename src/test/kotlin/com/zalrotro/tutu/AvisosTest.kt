/*
 * Tests the two services. TutuOnlineService has to return START_STICKY and run in the foreground
 * on the "tutu_en_linea" channel. TutuFirebaseMessagingService turns push data into notifications
 * keyed by order id and only forwards a new token once a session id is stored. Messages are built
 * locally and passed straight to onMessageReceived.
 */
package com.zalrotro.tutu

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvisosTest : ConServidor() {

    /**
     * The order id travels as a string data field, just as push data arrives.
     */
    private fun mensaje(tipo: String, id: String) =
        RemoteMessage.Builder("tutu").addData("tipo", tipo).addData("idPedido", id).build()

    @Test
    fun servicioEnLineaQuedaEnPrimerPlanoYSeRecrea() {
        val servicio = Robolectric.buildService(TutuOnlineService::class.java).create().get()
        // A null intent is what the system passes when it restarts a sticky service.
        assertEquals(Service.START_STICKY, servicio.onStartCommand(null, 0, 1))
        assertEquals("tutu_en_linea", shadowOf(servicio).lastForegroundNotification.channelId)
    }

    @Test
    fun avisoDePedidoAbreElMapaYSeQuitaSiOtroLoToma() {
        val servicio = Robolectric.buildService(TutuFirebaseMessagingService::class.java).create().get()
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        servicio.onMessageReceived(mensaje("nuevo_pedido", "9"))
        // The notification id equals the order id (9), and its content intent opens MapaActivity
        // with id_pedido 9.
        val abre = shadowOf(avisos.getNotification(9).contentIntent).savedIntent
        assertEquals(MapaActivity::class.java.name, abre.component!!.className)
        assertEquals(9, abre.getIntExtra("id_pedido", 0))

        // servicio_tomado for the same id removes that notification. viaje_cancelado with id 10
        // posts a new one.
        servicio.onMessageReceived(mensaje("servicio_tomado", "9"))
        assertNull(avisos.getNotification(9))
        servicio.onMessageReceived(mensaje("viaje_cancelado", "10"))
        assertNotNull(avisos.getNotification(10))
    }

    @Test
    fun tokenNuevoSeEnviaSoloConSesionIniciada() {
        val servicio = Robolectric.buildService(TutuFirebaseMessagingService::class.java).create().get()
        servicio.onNewToken("sin-sesion")
        Thread.sleep(300)   // su hilo lee las preferencias antes de que haya sesión
        app.getSharedPreferences("TUTU", Context.MODE_PRIVATE).edit().putInt("id", 1).commit()
        servicio.onNewToken("con-sesion")
        // Only the second token, sent after id 1 is stored under "TUTU", may reach chofer 0. The
        // assertion after it checks through the server log that the first token never arrived.
        esperar { servidor.choferes[0].token == "con-sesion" }
        assertFalse(recibio("sin-sesion"))
    }
}
