/*
 * Robolectric tests that drive MapaActivity against the server behind the inherited servidor, then
 * check both the requests it logged and what the activity drew on the map. Every test calls
 * abrirMapa first. It saves driver id 1, grants location permission and waits for the map's first
 * pending-orders request, because later server calls act as that driver. Orders and trips are
 * created with llamar, and the tests wait for results by polling with esperar, sleeping briefly
 * and idling the main looper. Locations go in through Robolectric's LocationManager shadow. Push
 * messages go in by calling TutuFirebaseMessagingService.onMessageReceived directly.
 */
package com.zalrotro.tutu

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapaTest : ConServidor() {

    /**
     * Set only by abrirMapa, so mapa, google and boton throw UninitializedPropertyAccessException
     * if a test reads them before opening the map.
     */
    private lateinit var controlador: ActivityController<MapaActivity>
    private val mapa get() = controlador.get()
    /**
     * The SupportMapFragment used here keeps its GoogleMap in mapa, and that map's marcadores,
     * polilineas and objetivoCamara record what the activity drew.
     */
    private val google: GoogleMap get() = (mapa.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).mapa
    private val gps get() = app.getSystemService(LocationManager::class.java)

    // Abre el mapa como lo abre el login: con el id que guardó y con permiso de ubicación
    private fun abrirMapa(intent: Intent = Intent(app, MapaActivity::class.java)) {
        // Id 1 is the driver that later calls act as: aceptarviaje with choferId=1, and miviaje,
        // which finds trips by that id.
        app.getSharedPreferences("TUTU", Context.MODE_PRIVATE).edit().putInt("id", 1).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fused location client used by the app listens only on GPS_PROVIDER, so that provider
        // is enabled here and ubicar simulates fixes on it.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        trasPedir("pedidospendientes") {
            controlador = Robolectric.buildActivity(MapaActivity::class.java, intent).setup()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Hace algo que llama al servidor y deja que su respuesta llegue a la pantalla
    private fun trasPedir(ruta: String, accion: () -> Unit) {
        // The count is taken before acting so that earlier requests to the same path don't satisfy
        // the wait. The match is a substring of entries shaped like "METHOD uri body". For
        // example, "pedidospendientes" matches "GET /api2/tutu/pedidospendientes?tipoServicio=Auto
        // ".
        val antes = servidor.recibidos.count { ruta in it }
        accion()
        esperar { servidor.recibidos.count { ruta in it } > antes }
        // The server logs a request before it writes the response, so a higher count does not mean
        // the answer has arrived. The pause gives the response time to come back, and idle() then
        // runs what the app posted to the main looper.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ubicar(lat: Double, lng: Double, rumbo: Float = 0f) {
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; bearing = rumbo })
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Un cliente registrado pide como lo hace PedidoActivity
    private fun pedir(tipo: String = "Auto", dispositivo: String = "cliente-1", telefono: String = "0341 155-4321"): Int {
        // nuevopedido answers ok false for a device that is not a registered client, so the client
        // is registered first. Registering the same device again replaces its name and phone.
        llamar("registrocliente", JSONObject().put("Nombre", "Ana").put("Telefono", telefono).put("DispositivoId", dispositivo))
        val pedido = JSONObject().put("DispositivoId", dispositivo).put("TipoServicio", tipo)
            .put("Latitud", -32.96).put("Longitud", -60.65).put("DestinoDireccion", "Terminal de Ómnibus")
        // The server numbers orders by how many exist, so a test's first pedir returns 1 and the
        // next returns 2. That is why later steps can use ids 2 and 3 directly.
        return JSONObject(llamar("nuevopedido", pedido)).getInt("id")
    }

    private fun boton(id: Int) = mapa.findViewById<Button>(id)

    private fun ofertaVisible() = boton(R.id.btnAceptar).visibility == View.VISIBLE

    private fun buscarOfertas() = trasPedir("pedidospendientes") { mapa.obtenerPedidosPendientes() }

    // Un viaje que este chofer aceptó, y que el mapa descubre con miviaje
    private fun conViaje(tipo: String = "Auto"): Int {
        val id = pedir(tipo)
        // Accepts on the server as driver 1 without the map's button, leaving the order Aceptado.
        // consultarMiViaje then lets the map discover the trip through miviaje.
        llamar("aceptarviaje?idServicio=$id&choferId=1")
        mapa.consultarMiViaje()
        esperar { mapa.markerCliente != null }
        return id
    }

    private fun estado(id: Int) = servidor.pedidos.single { it.id == id }.estado

    private fun alertaAbierta(): ActividadAlertaServicio {
        var intent: Intent? = null
        // Polls siguiente() until it yields an intent for ActividadAlertaServicio. The alert is
        // then built from that same intent so that it sees the extras the map set.
        esperar { intent = siguiente(); intent?.component?.className == ActividadAlertaServicio::class.java.name }
        return Robolectric.buildActivity(ActividadAlertaServicio::class.java, intent).setup().get()
    }

    private fun aviso(tipo: String, id: Int) {
        // The service is created and called directly, so Firebase plays no part in delivery. The
        // idle afterwards runs whatever the handler posted to the main looper.
        Robolectric.buildService(TutuFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("tutu").addData("tipo", tipo).addData("idPedido", "$id").build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mapaIniciaElServicioYSigueAlChoferConSuTipo() {
        abrirMapa()
        // Opening the map must start TutuOnlineService.
        assertEquals(TutuOnlineService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        ubicar(-32.95, -60.64, 90f)
        val yo = google.marcadores.single { it.title == "Yo" }
        assertEquals(LatLng(-32.95, -60.64), yo.position)
        assertEquals(90f, yo.rotation)
        assertEquals(LatLng(-32.95, -60.64), google.objetivoCamara)
        // The fix also reaches the server through ubicacion, which stores it on the first driver
        // in its list.
        esperar { servidor.choferes[0].lat == -32.95 }

        esperar { recibio("GET /api2/tutu/autos") }
        Thread.sleep(300)
        // Advancing 5 simulated seconds lets the map's periodic cycle run, and that cycle asks for
        // pending orders of the driver's type.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Log entries end with " body", which is empty for a GET. The trailing space therefore
        // pins the query to exactly tipoServicio=Auto.
        esperar { recibio("pedidospendientes?tipoServicio=Auto ") }

        // Cerrado el mapa, el ciclo de 5 s ya no vuelve a buscar la ubicación
        controlador.pause().stop().destroy()
        // After destroy, a new fix and 6 more seconds must leave the "Yo" marker where it was.
        ubicar(-32.9, -60.6)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(LatLng(-32.95, -60.64), yo.position)
    }

    @Test
    fun ofertaLlegaPorElCicloUnAvisoOLaNotificacion() {
        abrirMapa()
        ubicar(-32.95, -60.64)
        val primero = pedir()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        esperar { ofertaVisible() }
        // The price comes from the server's tarifas entry for Auto. The destination comes from the
        // order itself.
        assertEquals("ACEPTAR (Ana - Auto · \$2,500)\n→ Terminal de Ómnibus", boton(R.id.btnAceptar).text.toString())
        assertEquals(LatLng(-32.96, -60.65), google.marcadores.single { it.title == "Pedido de Ana · \$2,500" }.position)
        var alerta: Intent? = null
        esperar { alerta = siguiente(); alerta?.component?.className == ActividadAlertaServicio::class.java.name }
        assertEquals(primero, alerta!!.getIntExtra("extra_id_pedido", 0))
        // The driver is at -32.95,-60.64 and the order at -32.96,-60.65. There, 0.01° of latitude
        // is about 1.11 km and 0.01° of longitude about 0.93 km, so the points are about 1.45 km
        // apart, above 1.
        assertTrue(alerta!!.getDoubleExtra("extra_distancia_km", -1.0) > 1.0)

        // After each rejection, the next order arrives by a different route: order 2 by a
        // nuevo_pedido push, and order 3 by a new intent carrying id_pedido.
        boton(R.id.btnRechazar).performClick()
        pedir(dispositivo = "cliente-2")
        aviso("nuevo_pedido", 2)
        esperar { ofertaVisible() }

        boton(R.id.btnRechazar).performClick()
        pedir(dispositivo = "cliente-3")
        controlador.newIntent(Intent(app, MapaActivity::class.java).putExtra("id_pedido", 3))
        esperar { ofertaVisible() }
    }

    @Test
    fun aceptarTomaElPedidoYRechazarLoIgnoraParaSiempre() {
        abrirMapa()
        val tomado = pedir()
        buscarOfertas()
        boton(R.id.btnAceptar).performClick()
        esperar { toast() == "Viaje aceptado. ¡Buen viaje!" }
        assertEquals(1, servidor.pedidos.single { it.id == tomado }.choferId)
        assertFalse(ofertaVisible())
        assertTrue(google.marcadores.none { it.title!!.startsWith("Pedido de") })

        val deOtro = pedir(dispositivo = "cliente-2")
        buscarOfertas()
        // Driver 2 takes the order on the server first, so this driver's accept gets the server's
        // "already taken" message.
        llamar("aceptarviaje?idServicio=$deOtro&choferId=2")
        boton(R.id.btnAceptar).performClick()
        esperar { toast() == "El pedido ya fue tomado por otro prestador." }
        // Once released, the order is Pendiente again, yet the test expects it not to be offered
        // to this driver again.
        llamar("liberarpedido?idServicio=$deOtro&choferId=2")
        buscarOfertas()
        assertFalse(ofertaVisible())

        pedir(dispositivo = "cliente-3")
        buscarOfertas()
        // A rejected order must stay hidden on every later fetch, not just until the next one.
        boton(R.id.btnRechazar).performClick()
        assertFalse(ofertaVisible())
        buscarOfertas()
        assertFalse(ofertaVisible())
    }

    @Test
    fun alertaSeCierraCuandoElPedidoDejaDeEstarPendiente() {
        abrirMapa()
        val id = pedir()
        buscarOfertas()
        val alerta = alertaAbierta()
        llamar("aceptarviaje?idServicio=$id&choferId=2")
        // Runs 3 simulated seconds of timed work on the main looper, after which the alert is
        // expected to close because the order is no longer Pendiente.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        esperar { alerta.isFinishing }
    }

    @Test
    fun botonesDeLaAlertaLleganAlMapaPausado() {
        abrirMapa()
        val aceptado = pedir()
        buscarOfertas()
        // The map is paused while the alert is in front, yet the alert's buttons must still change
        // the order and the offer.
        controlador.pause()
        alertaAbierta().findViewById<Button>(R.id.btnAlertaAceptar).performClick()
        esperar { estado(aceptado) == "Aceptado" && !ofertaVisible() }

        pedir(dispositivo = "cliente-2")
        // The map is resumed before fetching, so that the fetch shows the offer before the map is
        // paused again.
        controlador.resume()
        buscarOfertas()
        controlador.pause()
        alertaAbierta().findViewById<Button>(R.id.btnAlertaRechazar).performClick()
        assertFalse(ofertaVisible())
        buscarOfertas()
        assertFalse(ofertaVisible())
    }

    @Test
    fun viajeActivoMuestraClientePrecioDestinoYRutaHastaQueSeCancela() {
        abrirMapa()
        ubicar(-32.95, -60.64)
        // Moto Mandado is chosen because only that type shows the mandado WhatsApp button, which
        // an Auto trip hides.
        val id = conViaje("Moto Mandado")
        val cliente = mapa.markerCliente!!
        assertEquals(listOf("Ana · \$1,500", "Destino: Terminal de Ómnibus"), listOf(cliente.title, cliente.snippet))
        assertEquals(View.VISIBLE, mapa.findViewById<View>(R.id.cardPrecioViaje).visibility)
        assertEquals(View.VISIBLE, boton(R.id.btnWhatsappMandado).visibility)
        assertEquals("TIENES UN VIAJE · \$1,500\n→ Terminal de Ómnibus", toast())
        esperar { google.polilineas.isNotEmpty() }
        // The route comes from the server's straight-line directions, from the driver's fix to the
        // client's pickup. Both points have five decimals, so encoding at 1e-5 gives them back
        // exactly.
        assertEquals(listOf(LatLng(-32.95, -60.64), LatLng(-32.96, -60.65)), google.polilineas.single().points)

        val avisos = ShadowToast.shownToastCount()
        // Refreshing the same trip again must not show its toast a second time.
        trasPedir("miviaje") { mapa.consultarMiViaje() }
        assertEquals(avisos, ShadowToast.shownToastCount())

        // cancelarpedido turns the Aceptado trip into Cancelado, so the next miviaje answers ok
        // false and the map clears the trip.
        llamar("cancelarpedido?id=$id")
        mapa.consultarMiViaje()
        esperar { toast() == "Este viaje ya no está disponible (probablemente lo canceló el cliente)." }
        assertNull(mapa.markerCliente)
        assertTrue(google.polilineas.isEmpty())
        assertEquals(View.GONE, mapa.findViewById<View>(R.id.cardPrecioViaje).visibility)
    }

    @Test
    fun llegueTerminaElViajeOAvisaQueNoHay() {
        abrirMapa()
        boton(R.id.btnLlegue).performClick()
        esperar { toast() == "No tenés un viaje activo para finalizar." }
        val id = conViaje()
        boton(R.id.btnLlegue).performClick()
        esperar { toast() == "Viaje finalizado." }
        assertEquals("Finalizado", estado(id))
        assertNull(mapa.markerCliente)
    }

    @Test
    fun liberarDevuelveElPedidoOAvisaQueNoHay() {
        abrirMapa()
        boton(R.id.btnLiberar).performClick()
        esperar { toast() == "No tenés un viaje activo para liberar." }
        val id = conViaje()
        boton(R.id.btnLiberar).performClick()
        esperar { toast() == "Pedido liberado: vuelve a ofrecerse a otros prestadores." }
        // liberarpedido resets the order to Pendiente with choferId 0.
        assertEquals("Pendiente", estado(id))
        assertNull(mapa.markerCliente)
    }

    @Test
    fun navegarYContactarUsanLosDatosDelViaje() {
        abrirMapa()
        // With no trip yet, each button only shows its own toast.
        mapOf(
            R.id.btnComoLlegar to "Todavía no tenés un viaje asignado.",
            R.id.btnIrDestino to "Este viaje todavía no tiene un destino cargado.",
            R.id.btnLlamarCliente to "No tenemos el teléfono del cliente.",
            R.id.btnWhatsappMandado to "Todavía no tenés los datos completos de este envío."
        ).forEach { (id, aviso) ->
            boton(id).performClick()
            assertEquals(aviso, toast())
        }
        conViaje("Moto Mandado")
        // Clicks the button and returns the data Uri of the intent it started.
        fun abre(id: Int): Uri { boton(id).performClick(); return siguiente()!!.data!! }
        assertEquals("geo:-32.96,-60.65?q=-32.96,-60.65", abre(R.id.btnComoLlegar).toString())
        // The destination coordinates are the lugares entry that miviaje finds by the destination
        // address, ignoring case.
        assertEquals("geo:-32.953,-60.655?q=-32.953,-60.655", abre(R.id.btnIrDestino).toString())
        assertEquals("tel:0341 155-4321", abre(R.id.btnLlamarCliente).toString())
        // The expected digits are 03411554321; dropping the leading 0 and adding 54 gives
        // 543411554321.
        assertEquals("https://wa.me/543411554321", abre(R.id.btnWhatsappCliente).toString())
        val mandado = abre(R.id.btnWhatsappMandado).getQueryParameter("text")!!
        assertTrue("maps?q=-32.96,-60.65" in mandado && "maps?q=-32.953,-60.655" in mandado)
    }

    @Test
    fun whatsappLimpiaElNumeroYAgregaElCodigoDePais() {
        abrirMapa()
        val id = conViaje()
        assertEquals(View.GONE, boton(R.id.btnWhatsappMandado).visibility)
        // Re-registering the same device changes the phone, and miviaje then returns it. Both
        // formats must reduce to the same number.
        mapOf("(0341) 155-4321" to "543411554321", "54 341 155 4321" to "543411554321").forEach { (telefono, limpio) ->
            llamar("registrocliente", JSONObject().put("Nombre", "Ana").put("Telefono", telefono).put("DispositivoId", "cliente-1"))
            trasPedir("miviaje") { mapa.consultarMiViaje() }
            boton(R.id.btnWhatsappCliente).performClick()
            assertEquals("https://wa.me/$limpio", siguiente()!!.data.toString())
        }
        // Refreshing contact data must not change the trip's state.
        assertEquals("Aceptado", estado(id))
    }

    @Test
    fun dejarDeTrabajarDetieneElServicioYCierraElMapa() {
        abrirMapa()
        boton(R.id.btnDejarTrabajar).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TutuOnlineService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(mapa.isFinishing)
    }

    @Test
    fun avisosQuitanLaOfertaTomadaYElViajeCancelado() {
        abrirMapa()
        val ofrecido = pedir()
        buscarOfertas()
        // A servicio_tomado push removes the offer as soon as the looper is idled.
        aviso("servicio_tomado", ofrecido)
        assertFalse(ofertaVisible())
        assertEquals("Este servicio ya fue asignado a otro prestador.", toast())

        val viaje = conViaje()
        aviso("viaje_cancelado", viaje)
        assertNull(mapa.markerCliente)
        assertEquals("El cliente canceló este viaje.", toast())
    }

    @Test
    fun otrosChoferesAparecenConSuIconoYSeMuevenAnimados() {
        abrirMapa()
        mapa.obtenerAutos()
        // The server's autos answer lists every enabled driver, and the markers are expected under
        // ChoferId keys 1 to 3.
        esperar { mapa.autosMarkers.size == 3 }
        val tamanos = (1..3).map { mapa.autosMarkers[it]!!.icono!!.bitmap.let { b -> b.width to b.height } }
        // The three drivers' icons are expected to have three different bitmap sizes.
        assertEquals(3, tamanos.distinct().size)

        llamar("ubicacion", JSONObject().put("ChoferId", 2).put("Latitud", -32.9).put("Longitud", -60.6))
        mapa.obtenerAutos()
        val moto = mapa.autosMarkers[2]!!
        // Steps the main looper in 16 ms frames until the existing marker reaches the new fix
        // exactly.
        esperar {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            moto.position == LatLng(-32.9, -60.6)
        }
        // The move reuses driver 2's marker instead of adding another one.
        assertEquals(3, mapa.autosMarkers.size)
    }

    @Test
    fun iniciarViajeAvisaAlServidorYMuestraSuRespuesta() {
        abrirMapa()
        val id = conViaje()
        mapa.iniciarViaje()
        esperar { toast()?.contains("Viaje iniciado.") == true }
        // iniciarViaje moves the trip from Aceptado to En viaje, and the toast shows the server's
        // message.
        assertEquals("En viaje", estado(id))
    }
}
