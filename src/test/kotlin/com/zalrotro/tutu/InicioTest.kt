package com.zalrotro.tutu

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InicioTest : ConServidor() {

    @Test
    fun bienvenidaCreaElCanalEscribeElEsloganYMuestraLosBotones() {
        val inicio = Robolectric.buildActivity(InicioActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("tutu_servicios"))
        assertEquals("CONECTAMOS • TE ENCONTRAMOS • LLEGÁS", inicio.findViewById<TextView>(R.id.txtEslogan).text.toString())
        assertEquals(1f, inicio.findViewById<Button>(R.id.btnViaje).alpha)
        assertEquals(1f, inicio.findViewById<Button>(R.id.btnTrabajar).alpha)
    }

    @Test
    fun abiertaDesdeUnAvisoAbreElMapaConElPedido() {
        fun abrir(id: String): Pair<InicioActivity, Intent?> {
            val intent = Intent(app, InicioActivity::class.java).putExtra("tipo", "nuevo_pedido").putExtra("idPedido", id)
            return Robolectric.buildActivity(InicioActivity::class.java, intent).setup().get() to siguiente()
        }
        val (inicio, mapa) = abrir("7")
        assertEquals(MapaActivity::class.java.name, mapa!!.component!!.className)
        assertEquals(7, mapa.getIntExtra("id_pedido", -1))
        assertTrue(inicio.isFinishing)
        assertEquals(0, abrir("siete").second!!.getIntExtra("id_pedido", -1))
    }
}
