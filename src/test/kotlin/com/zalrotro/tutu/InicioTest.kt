/*
 * Robolectric tests of the welcome screen against a fresh test server. They cover the notification
 * channel and the animated slogan and buttons, forwarding a notification launch to the map, and
 * the update check and its three install paths. They also check that the work and travel buttons
 * route by whether this device is registered on the server. The update tests change the server's
 * version data in place between launches.
 */
package com.zalrotro.tutu

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InicioTest : ConServidor() {

    @Test
    fun bienvenidaCreaElCanalEscribeElEsloganYMuestraLosBotones() {
        val inicio = Robolectric.buildActivity(InicioActivity::class.java).setup().get()
        // 4 s of virtual time let the slogan finish writing itself and the buttons reach full
        // alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("tutu_servicios"))
        assertEquals("CONECTAMOS • TE ENCONTRAMOS • LLEGÁS", inicio.findViewById<TextView>(R.id.txtEslogan).text.toString())
        assertEquals(1f, inicio.findViewById<Button>(R.id.btnViaje).alpha)
        assertEquals(1f, inicio.findViewById<Button>(R.id.btnTrabajar).alpha)
    }

    @Test
    fun abiertaDesdeUnAvisoAbreElMapaConElPedido() {
        // Launches the screen with the extras a notification carries and returns it along with the
        // intent it started.
        fun abrir(id: String): Pair<InicioActivity, Intent?> {
            val intent = Intent(app, InicioActivity::class.java).putExtra("tipo", "nuevo_pedido").putExtra("idPedido", id)
            return Robolectric.buildActivity(InicioActivity::class.java, intent).setup().get() to siguiente()
        }
        val (inicio, mapa) = abrir("7")
        assertEquals(MapaActivity::class.java.name, mapa!!.component!!.className)
        assertEquals(7, mapa.getIntExtra("id_pedido", -1))
        assertTrue(inicio.isFinishing)
        // An id that isn't numeric, such as "siete", is forwarded as 0, not left out.
        assertEquals(0, abrir("siete").second!!.getIntExtra("id_pedido", -1))
    }

    /**
     * Counts the version requests already logged and builds the screen while holding the server's
     * monitor, so the reply waits; with cerrada the screen is destroyed first. It then waits for
     * the new request, gives the reply 300 ms to arrive and drains the main looper before reading
     * the dialog.
     */
    private fun dialogoDeActualizacion(cerrada: Boolean = false): AlertDialog? {
        val antes = servidor.recibidos.count { "GET /api2/tutu/version" in it }
        // Mientras el test tiene tomado el servidor de prueba, este no contesta
        synchronized(servidor) {
            val controlador = Robolectric.buildActivity(InicioActivity::class.java).setup()
            if (cerrada) controlador.pause().stop().destroy()
        }
        esperar { servidor.recibidos.count { "GET /api2/tutu/version" in it } > antes }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun actualizacionSeAvisaSoloConUnaVersionNueva() {
        // The default data gives no dialog. versionCode 47 gives the optional notice, so 47 is
        // above the app's own version here, and versionMinima 47 switches to the mandatory
        // warning.
        assertNull(dialogoDeActualizacion())
        val version = servidor.datos.getJSONObject("version").put("versionCode", 47)
        assertTrue(shadowOf(dialogoDeActualizacion()).message.startsWith("Hay una nueva versión de TUTU disponible"))
        version.put("versionMinima", 47)
        assertTrue(shadowOf(dialogoDeActualizacion()).message.startsWith("⚠️ Tu versión de TUTU quedó desactualizada"))
        // Si la pantalla se cerró antes de la respuesta, no hay aviso
        ShadowAlertDialog.reset()
        assertNull(dialogoDeActualizacion(cerrada = true))
    }

    @Test
    fun actualizarAhoraVaALaTiendaPidePermisoODescarga() {
        servidor.datos.getJSONObject("version").put("versionCode", 47)
        val paquetes = shadowOf(app.packageManager)
        fun actualizarAhora(): AlertDialog? {
            ShadowAlertDialog.reset()
            dialogoDeActualizacion()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        paquetes.setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        actualizarAhora()
        assertEquals("market://details?id=com.zalrotro.tutu", siguiente()!!.data.toString())

        // With no installer and no permission to install packages, a dialog asks for that
        // permission instead.
        paquetes.setInstallSourceInfo(app.packageName, null, null)
        paquetes.setCanRequestPackageInstalls(false)
        assertEquals("Falta un permiso", shadowOf(actualizarAhora()).title)

        // The downloaded test APK doesn't belong to TUTU, so it is rejected and the cached file is
        // deleted.
        paquetes.setCanRequestPackageInstalls(true)
        actualizarAhora()
        esperar { toast() == "La actualización descargada no corresponde a TUTU y no se va a instalar." }
        assertFalse(File(app.cacheDir, "tutu_actualizacion.apk").exists())

        // A route the server doesn't have yields a 404, which is reported in the toast.
        servidor.datos.getJSONObject("version").put("ruta", "/descargas/no-esta.apk")
        actualizarAhora()
        esperar { toast() == "El servidor no tiene la actualización disponible (código 404)." }
    }

    @Test
    fun trabajarAbreElIngresoOElRegistroDeChofer() {
        // An unregistered device goes to driver registration and, once registered through the API,
        // to MainActivity. With the server stopped, the tap only produces a toast.
        val boton = Robolectric.buildActivity(InicioActivity::class.java).setup().get().findViewById<Button>(R.id.btnTrabajar)
        boton.performClick()
        esperar { siguiente()?.component?.className == RegistroChoferActivity::class.java.name }
        llamar("registrochofer", JSONObject().put("Nombre", "Luis").put("Tipo", "Auto").put("Dni", "1").put("DispositivoId", DispositivoUtil.obtenerId(app)))
        boton.performClick()
        esperar { siguiente()?.component?.className == MainActivity::class.java.name }
        servidor.detener()
        boton.performClick()
        esperar { toast() != null }
    }

    @Test
    fun viajarAbreElPedidoOElRegistroDeCliente() {
        // The same routing for travel: client registration first, then PedidoActivity once this
        // device is registered as a client.
        val boton = Robolectric.buildActivity(InicioActivity::class.java).setup().get().findViewById<Button>(R.id.btnViaje)
        boton.performClick()
        esperar { siguiente()?.component?.className == RegistroClienteActivity::class.java.name }
        llamar("registrocliente", JSONObject().put("Nombre", "Ana").put("Telefono", "1").put("DispositivoId", DispositivoUtil.obtenerId(app)))
        boton.performClick()
        esperar { siguiente()?.component?.className == PedidoActivity::class.java.name }
    }
}
