package com.zalrotro.tutu

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.location.Location
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class MapaActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private val handler = Handler(Looper.getMainLooper())
    lateinit var locationCallback: LocationCallback
    var ultimoAngulo = 0f

    data class Auto(
        val id: Int,
        val lat: Double,
        val lng: Double,
        val tipo: String
    )

    // Pedidos pendientes que nos aparecen como "oferta" para aceptar
    data class Pedido(
        val id: Int,
        val clienteNombre: String,
        val lat: Double,
        val lng: Double,
        val tipoServicio: String,
        val precioEstimado: Double?,
        val destinoDireccion: String?
    )

    val autosMarkers = mutableMapOf<Int, Marker>()
    var miMarker: Marker? = null

    private var miLat = 0.0
    private var miLng = 0.0

    private var miTipo: String = "auto"

    // Evita que se lancen consultas de pedidos en paralelo.
    private var buscandoPedidos = false

    // IDs de servicio que el chofer rechazo o no pudo tomar, para no volverselos a ofrecer en cada ciclo.
    private val pedidosIgnorados = mutableSetOf<Int>()

    // ID del pedido que el usuario abrio desde el aviso.
    // 0 = el usuario entro a TUTU normal, sin haber tocado ninguna notificacion.
    private var idPedidoDesdeNotificacion = 0

    private var pedidoPendienteActual: Pedido? = null
    private var servicioEnLineaIniciado = false

    private val runnable = object : Runnable {
        override fun run() {
            obtenerUbicacion()   // actualiza mi GPS; el movimiento lo anima el tracking (GPS fino), no este loop lento
            // Buscamos pedidos solo si no hay viaje activo ni oferta en pantalla
            if (markerCliente == null && pedidoPendienteActual == null) {
                obtenerPedidosPendientes()
            }
            handler.postDelayed(this, 5000)   // cada 5s
        }
    }

    // Marcador del cliente del viaje activo y marcador de la oferta pendiente
    var markerCliente: Marker? = null
    private var markerOferta: Marker? = null

    // Telefono del cliente del viaje activo, para el boton de llamada/WhatsApp
    private var clienteTelefonoActual: String? = null
    // Tipo de servicio del viaje actual ("Moto Mandado", "Auto", etc.) para mostrar botones segun corresponda
    private var tipoServicioActivo: String? = null

    private lateinit var btnAceptar: Button

    private lateinit var btnRechazar: Button
    private var destinoLatActivo: Double? = null
    private var destinoLngActivo: Double? = null
    private var clienteLat: Double? = null
    private var clienteLng: Double? = null
    private var destinoDireccionActivo: String? = null
    private var polylineRuta: Polyline? = null
    private lateinit var cardPrecioViaje: View
    private lateinit var txtPrecioViaje: TextView

    // Momento de la ultima consulta a la Directions API; se consulta como maximo cada 15s.
    private var ultimaConsultaRuta = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mapa)
        iniciarServicioEnLineaSiCorresponde()

        // Solo se guarda el id; la consulta de pedidos se dispara recien desde onMapReady.
        idPedidoDesdeNotificacion = intent.getIntExtra(EXTRA_ID_PEDIDO, 0)

        btnAceptar = findViewById(R.id.btnAceptar)
        btnRechazar = findViewById(R.id.btnRechazar)

        val btnLlegue: Button = findViewById(R.id.btnLlegue)
        val btnComoLlegar: Button = findViewById(R.id.btnComoLlegar)
        val btnLiberar: Button = findViewById(R.id.btnLiberar)
        val btnLlamarCliente: Button = findViewById(R.id.btnLlamarCliente)
        val btnWhatsappCliente: Button = findViewById(R.id.btnWhatsappCliente)
        val btnIrDestino: Button = findViewById(R.id.btnIrDestino)
        val btnWhatsappMandado: Button = findViewById(R.id.btnWhatsappMandado)
        val btnDejarTrabajar: Button = findViewById(R.id.btnDejarTrabajar)
        cardPrecioViaje = findViewById(R.id.cardPrecioViaje)
        txtPrecioViaje = findViewById(R.id.txtPrecioViaje)

        // Entrada suave del panel inferior del mapa (sutil, ~360ms, interpolador decelerate)
        findViewById<View?>(R.id.panelInferiorMapa)?.apply {
            alpha = 0f
            translationY = 60f
            animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(360)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }

        ocultarOferta()   // arrancamos sin oferta, la muestra el poll si hay pedido

        btnDejarTrabajar.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Dejar de trabajar")
                .setMessage("¿Seguro que querés dejar de trabajar? Vas a dejar de recibir pedidos hasta que vuelvas a entrar.")
                .setPositiveButton("Sí, dejar de trabajar") { _, _ ->
                    // Detenemos el servicio en linea y cerramos el mapa.
                    stopService(Intent(this, TutuOnlineService::class.java))
                    finish()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        btnAceptar.setOnClickListener {
            aceptarOfertaActual()
        }

        btnRechazar.setOnClickListener {
            rechazarOfertaActual()
        }

        btnLlegue.setOnClickListener {
            llegue()
        }

        btnLiberar.setOnClickListener {
            liberarViaje()
        }

        btnComoLlegar.setOnClickListener {
            abrirGoogleMapsNavegacion()
        }

        btnLlamarCliente.setOnClickListener {
            val telefono = clienteTelefonoActual
            if (!telefono.isNullOrBlank()) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$telefono")))
            } else {
                Toast.makeText(this, "No tenemos el teléfono del cliente.", Toast.LENGTH_SHORT).show()
            }
        }

        btnWhatsappCliente.setOnClickListener {
            val telefono = clienteTelefonoActual
            if (!telefono.isNullOrBlank()) {
                var limpio = telefono.replace(" ", "").replace("-", "").replace("(", "").replace(")", "")
                // Para Argentina: agregar codigo de pais si no lo trae
                if (limpio.startsWith("0")) limpio = limpio.substring(1)
                if (!limpio.startsWith("54")) limpio = "54$limpio"
                val url = "https://wa.me/$limpio"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                Toast.makeText(this, "No tenemos el teléfono del cliente.", Toast.LENGTH_SHORT).show()
            }
        }

        btnIrDestino.setOnClickListener {
            val dLat = destinoLatActivo
            val dLng = destinoLngActivo
            if (dLat != null && dLng != null) {
                // Navegacion en vivo hacia el DESTINO del viaje
                abrirGoogleMapsNavegacion(dLat, dLng)
            } else {
                Toast.makeText(this, "Este viaje todavía no tiene un destino cargado.", Toast.LENGTH_SHORT).show()
            }
        }

        btnWhatsappMandado.setOnClickListener {
            // Arma el mensaje a partir de los dos pines (retiro y entrega)
            // y lo comparte por WhatsApp.
            val oLat = clienteLat
            val oLng = clienteLng
            val dir = destinoDireccionActivo
            val dLat = destinoLatActivo
            val dLng = destinoLngActivo
            if (oLat != null && oLng != null && !dir.isNullOrBlank() && dLat != null && dLng != null) {
                val linkOrigen = "https://www.google.com/maps?q=${oLat},${oLng}"
                val linkDestino = "https://www.google.com/maps?q=${dLat},${dLng}"
                val mensaje =
                    "🏍️ TUTU — MOTO MANDADO\n\n" +
                    "📦 PUNTO DE RETIRO\n" +
                    "Ver ubicación: $linkOrigen\n\n" +
                    "🏁 PUNTO DE ENTREGA\n" +
                    "$dir\n" +
                    "Ver ubicación: $linkDestino"
                val url = "https://wa.me/?text=${Uri.encode(mensaje)}"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                Toast.makeText(this, "Todavía no tenés los datos completos de este envío.", Toast.LENGTH_SHORT).show()
            }
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        mapFragment.getMapAsync(this)

        obtenerMiTipo()

        // Registra el token FCM para recibir notificaciones.
        registrarTokenNotificaciones()

        // En Android 13 en adelante hay que pedir permiso en runtime para mostrar notificaciones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 2)
            }
        }
    }

    // Cuando llega un intent nuevo a esta misma instancia, lo guardamos y
    // volvemos a consultar los pedidos pendientes.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)   // para que getIntent() devuelva el intent nuevo
        obtenerPedidosPendientes()
    }

    companion object {
        const val EXTRA_ID_PEDIDO = "id_pedido"

        // La ultima MapaActivity que paso por onResume, hasta que se destruye (o null si no hay).
        // Sigue puesta mientras la tapa la alerta, para que sus botones y los avisos (pedido tomado
        // por otro, cliente cancelo) le lleguen en tiempo real, sin esperar al poll cada 5s.
        var instanciaActiva: MapaActivity? = null
    }

    override fun onResume() {
        super.onResume()
        instanciaActiva = this
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instanciaActiva === this) instanciaActiva = null
        // El ciclo de 5 s termina con la pantalla.
        handler.removeCallbacks(runnable)
        // Solo si el tracking llego a iniciarse.
        if (::locationCallback.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    // Le manda el token FCM al backend.
    private fun registrarTokenNotificaciones() {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { t ->
                    TutuFirebaseMessagingService.enviarTokenAlServidor(this, t)
                }
        } catch (_: Exception) {
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Si se entro al mapa tocando una notificacion, consultamos los pedidos ya
        if (idPedidoDesdeNotificacion != 0) {
            obtenerPedidosPendientes()
        }
        iniciarTracking()   // GPS fino para la animación
        mMap.uiSettings.isMyLocationButtonEnabled = false
        handler.post(runnable)   // y el loop lento para datos/backend
    }

    // Convierte un drawable a un ícono del mapa cuyo lado mayor mide maxDp,
    // preservando la proporción del dibujo (cada lado mide al menos 1px).
    fun iconoEscalado(resId: Int, maxDp: Int = 48): BitmapDescriptor {
        val bmp = BitmapFactory.decodeResource(resources, resId)
        val maxPx = (maxDp * resources.displayMetrics.density).toInt()
        val w: Int
        val h: Int
        if (bmp.width >= bmp.height) {   // horizontal: se limita el ancho
            w = maxPx
            h = (maxPx.toFloat() * bmp.height / bmp.width).toInt()
        } else {                          // vertical: se limita el alto
            h = maxPx
            w = (maxPx.toFloat() * bmp.width / bmp.height).toInt()
        }
        val escalado = Bitmap.createScaledBitmap(bmp, w.coerceAtLeast(1), h.coerceAtLeast(1), true)
        return BitmapDescriptorFactory.fromBitmap(escalado)
    }

    // Dibuja un ícono circular con un emoji en el centro
    fun iconoDesdeEmoji(emoji: String, tamanoDp: Int = 44): BitmapDescriptor {
        val sizePx = (tamanoDp * resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val size = sizePx.toFloat()
        val centro = size / 2f
        val radio = centro - size * 0.08f

        // Sombra
        val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(70, 0, 0, 0)
            maskFilter = BlurMaskFilter(size * 0.10f, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawCircle(centro, centro + size * 0.05f, radio, sombra)

        // Círculo blanco (fondo)
        val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawCircle(centro, centro, radio, fondo)

        // Aro amarillo
        val aro = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FEC106")
            style = Paint.Style.STROKE
            strokeWidth = size * 0.07f
        }
        canvas.drawCircle(centro, centro, radio - aro.strokeWidth / 2f, aro)

        // Emoji centrado
        val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.50f
            textAlign = Paint.Align.CENTER
        }
        val baseline = centro - (texto.fontMetrics.ascent + texto.fontMetrics.descent) / 2f
        canvas.drawText(emoji, centro, baseline, texto)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    // Auto visto desde ARRIBA, dibujado a mano: carrocería redondeada azul con
    // contorno amarillo, parabrisas, luneta y dos luces delanteras.
    fun iconoAutoVistaDeArriba(anchoDp: Int = 26, altoDp: Int = 46): BitmapDescriptor {
        val d = resources.displayMetrics.density
        val w = (anchoDp * d).toInt()
        val h = (altoDp * d).toInt()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val W = w.toFloat(); val H = h.toFloat()

        // Carrocería: rounded rect con las puntas bien redondeadas
        val margenLat = W * 0.08f; val margenV = H * 0.03f
        val body = RectF(margenLat, margenV, W - margenLat, H * 0.97f)

        // Sombra
        val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(60, 0, 0, 0)
            maskFilter = BlurMaskFilter(W * 0.12f, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawRoundRect(RectF(body.left, body.top + H*0.04f, body.right, body.bottom + H*0.04f), W*0.32f, W*0.32f, sombra)

        // Cuerpo azul
        val cuerpo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0D1C32") }
        canvas.drawRoundRect(body, W*0.32f, W*0.32f, cuerpo)

        // Contorno amarillo
        val orla = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FEC106")
            style = Paint.Style.STROKE
            strokeWidth = W * 0.06f
        }
        canvas.drawRoundRect(body, W*0.32f, W*0.32f, orla)

        // Parabrisas y luneta trasera (más claros que el cuerpo)
        val cristal = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E3352") }
        canvas.drawRoundRect(RectF(body.left + W*0.14f, body.top + H*0.10f, body.right - W*0.14f, body.top + H*0.34f), W*0.12f, W*0.12f, cristal)
        canvas.drawRoundRect(RectF(body.left + W*0.16f, body.bottom - H*0.28f, body.right - W*0.16f, body.bottom - H*0.08f), W*0.12f, W*0.12f, cristal)

        // Dos luces amarillas adelante
        val luz = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FEC106") }
        val radioLuz = W * 0.055f; val margenLuz = H * 0.05f
        canvas.drawCircle(body.left + W*0.18f, body.top + margenLuz, radioLuz, luz)
        canvas.drawCircle(body.right - W*0.18f, body.top + margenLuz, radioLuz, luz)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    // Moto a partir del drawable moto, escalada a maxDp en su lado mayor
    // y teñida toda de azul.
    fun iconoMotoAzul(maxDp: Int = 40): BitmapDescriptor {
        val bmp = BitmapFactory.decodeResource(resources, R.drawable.moto)
        val maxPx = (maxDp * resources.displayMetrics.density).toInt()
        val w: Int
        val h: Int
        if (bmp.width >= bmp.height) { w = maxPx; h = (maxPx.toFloat() * bmp.height / bmp.width).toInt() }
        else { h = maxPx; w = (maxPx.toFloat() * bmp.width / bmp.height).toInt() }
        val escalado = Bitmap.createScaledBitmap(bmp, w.coerceAtLeast(1), h.coerceAtLeast(1), true)
        // Tiñe todo el PNG de azul manteniendo el alfa del dibujo (se mantiene la silueta)
        val tintado = Bitmap.createBitmap(escalado.width, escalado.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(tintado)
        val tinte = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            colorFilter = PorterDuffColorFilter(Color.parseColor("#0D1C32"), PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(escalado, 0f, 0f, tinte)
        return BitmapDescriptorFactory.fromBitmap(tintado)
    }

    // Moto vista de arriba: misma estética que el auto (sombra + cuerpo azul + orla amarilla),
    // con manubrio y ruedas.
    fun iconoMotoVistaDeArriba(anchoDp: Int = 18, altoDp: Int = 40): BitmapDescriptor {
        val d = resources.displayMetrics.density
        val w = (anchoDp * d).toInt()
        val h = (altoDp * d).toInt()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val W = w.toFloat(); val H = h.toFloat()
        val c = W / 2f

        // Sombra debajo
        val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(55, 0, 0, 0)
            maskFilter = BlurMaskFilter(W * 0.18f, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawOval(RectF(c - W*0.22f, H*0.08f, c + W*0.22f, H*0.97f), sombra)

        // Cuerpo azul
        val cuerpo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0D1C32") }
        val body = RectF(c - W*0.16f, H*0.04f, c + W*0.16f, H*0.93f)
        canvas.drawRoundRect(body, W*0.16f, W*0.16f, cuerpo)

        // Contorno amarillo
        val orla = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FEC106"); style = Paint.Style.STROKE; strokeWidth = W * 0.09f
        }
        canvas.drawRoundRect(body, W*0.16f, W*0.16f, orla)

        // Manubrio
        val manubrio = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FEC106"); strokeWidth = W*0.10f; strokeCap = Paint.Cap.ROUND }
        canvas.drawLine(c - W*0.38f, H*0.16f, c + W*0.38f, H*0.16f, manubrio)

        // Ruedas
        val rueda = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E3352") }
        canvas.drawCircle(c, H*0.14f, W*0.24f, rueda)   // adelante
        canvas.drawCircle(c, H*0.86f, W*0.24f, rueda)   // atrás

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    // Rumbo en grados 0..360 desde el punto origen al punto destino.
    fun calcularBearing(desde: LatLng, hasta: LatLng): Float {
        val lat1 = Math.toRadians(desde.latitude)
        val lat2 = Math.toRadians(hasta.latitude)
        val dLng = Math.toRadians(hasta.longitude - desde.longitude)
        val y = Math.sin(dLng) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)
        return ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360).toFloat()
    }

    fun obtenerUbicacion() {

        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {

            requestPermissions(
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                1
            )

            return
        }

        // Última ubicación conocida
        val task = fusedLocationClient.lastLocation

        task.addOnSuccessListener { location ->
            if (location != null) {

                val lat = location.latitude
                val lng = location.longitude

                // Rumbo puro del GPS
                ultimoAngulo = location.bearing

                val miUbicacion = LatLng(lat, lng)

                // actualizar marcador
                miLat = lat
                miLng = lng
                actualizarMiMarcador(lat, lng)

                // enviar al servidor
                enviarUbicacion(
                    lat,
                    lng
                )
                // AUTODETECCIÓN de viaje: chequea si hay un servicio en curso para nosotros
                consultarMiViaje()

                // centrar mapa
                mMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        miUbicacion,
                        15f
                    )
                )
            }
        }
    }

    // Busca en el servidor el tipo de vehículo de este chofer
    fun obtenerMiTipo() {
        Thread {
            try {
                val prefs = getSharedPreferences("TUTU", MODE_PRIVATE)
                val miId = prefs.getInt("id", 0)

                val url = URL("${ConfigServidor.servidor}/api2/tutu/autos")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"

                val response =
                    BufferedReader(InputStreamReader(conn.inputStream))
                        .use { it.readText() }

                val array = JSONArray(response)

                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)

                    if (obj.getInt("ChoferId") == miId) {
                        miTipo = obj.getString("Tipo")
                        break
                    }
                }

            } catch (e: Exception) {
            }
        }.start()
    }

    // Arranca el servicio en linea una sola vez, y solo si hay algún permiso de ubicación.
    private fun iniciarServicioEnLineaSiCorresponde() {
        if (servicioEnLineaIniciado) return
        val sinFine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        val sinCoarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        if (sinFine && sinCoarse) return
        val intent = Intent(this, TutuOnlineService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
        servicioEnLineaIniciado = true
    }

    fun actualizarMiMarcador(lat: Double, lng: Double) {

        // Por si el servicio en linea todavia no arranco (por ejemplo, falto el permiso al inicio).
        iniciarServicioEnLineaSiCorresponde()

        // Actualizamos la ubicación en tiempo real del chofer
        val miUbicacion = LatLng(lat, lng)

        // ícono segun el tipo del chofer
        val tipoActual = miTipo.lowercase()
        val icono: BitmapDescriptor = when {
            tipoActual.contains("moto") -> iconoMotoAzul()
            tipoActual.contains("grua") -> iconoEscalado(R.drawable.grua)
            else -> iconoAutoVistaDeArriba()
        }

        if (miMarker == null) {   // primera vez: creo el marcador con su ícono
            miMarker = mMap.addMarker(
                MarkerOptions()
                    .position(miUbicacion)
                    .title("Yo")
                    .icon(icono)
                    .anchor(0.5f, 0.5f)
                    .flat(true)
            )
        } else {
            // ya existe: solamente actualizamos la posición
            miMarker!!.position = miUbicacion
        }

        // El auto rota según el rumbo del GPS
        if (tipoActual.contains("auto")) { miMarker?.rotation = ultimoAngulo }
    }

    fun obtenerAutos() {

        Thread {

            try {

                val url = URL(
                    "${ConfigServidor.servidor}/api2/tutu/autos"
                )

                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "GET"

                val response = BufferedReader(
                    InputStreamReader(conn.inputStream)
                ).use { it.readText() }

                val lista = mutableListOf<Auto>()

                val array = JSONArray(response)

                for (i in 0 until array.length()) {

                    val obj = array.getJSONObject(i)

                    val id = obj.getInt("ChoferId")
                    val lat = obj.getDouble("Latitud")
                    val lng = obj.getDouble("Longitud")
                    val tipo = obj.getString("Tipo")

                    lista.add(
                        Auto(
                            id,
                            lat,
                            lng,
                            tipo
                        )
                    )
                }

                runOnUiThread {
                    dibujarAutos(lista)
                }

            } catch (e: Exception) {

                runOnUiThread {

                    Toast.makeText(
                        this,
                        "Error autos: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }.start()
    }

    fun dibujarAutos(lista: List<Auto>) {

        for (auto in lista) {

            val posicion = LatLng(auto.lat, auto.lng)

            val markerExistente = autosMarkers[auto.id]

            if (markerExistente == null) {

                // ícono segun el tipo de vehículo del chofer
                val t = auto.tipo.lowercase()
                val iconoAuto: BitmapDescriptor? = when {
                    t.contains("mandado") -> iconoMotoAzul()
                    t.contains("moto") -> iconoMotoAzul()
                    t.contains("grua") || t.contains("grúa") -> iconoEscalado(R.drawable.grua)
                    t.contains("mecanico") || t.contains("mecánico") -> iconoDesdeEmoji("🔧")
                    else -> iconoAutoVistaDeArriba()
                }

                val marker = mMap.addMarker(
                    MarkerOptions()
                        .position(posicion)
                        .title("${auto.tipo} ${auto.id}")
                        .icon(iconoAuto)
                        .anchor(0.5f, 0.5f)
                        .flat(true)
                )

                if (marker != null) {
                    autosMarkers[auto.id] = marker
                }

            } else {

                animarMarker(
                    markerExistente,
                    posicion,
                    auto.tipo
                )
            }
        }
    }

    fun enviarUbicacion(lat: Double, lng: Double) {

        Thread {

            try {

                val url = URL(
                    "${ConfigServidor.servidor}/api2/tutu/ubicacion"
                )

                val prefs =
                    getSharedPreferences(
                        "TUTU",
                        MODE_PRIVATE
                    )

                val miId = prefs.getInt("id", 0)

                val json = JSONObject()
                json.put("ChoferId", miId)
                json.put("Latitud", lat)
                json.put("Longitud", lng)

                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                conn.outputStream.use { salida ->
                    salida.write(json.toString().toByteArray())
                    salida.flush()
                }

                conn.inputStream.bufferedReader().use { it.readText() }

                runOnUiThread {
                    // ubicación enviada (sin toast para no llenar la pantalla)
                }

            } catch (e: Exception) {

                runOnUiThread {

                    Toast.makeText(
                        this,
                        "Error GPS: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }.start()
    }

    fun animarMarker(marker: Marker, destino: LatLng, tipo: String = "auto") {

        val inicio = marker.position
        val tipoLower = tipo.lowercase()
        val handler = Handler(Looper.getMainLooper())
        val tiempoInicio = System.currentTimeMillis()
        val duracion: Long = 1000
        val interpolador = LinearInterpolator()

        // AUTO = ícono fijo + ROTACIÓN según el movimiento.
        // MOTO / GRÚA / MECÁNICO = ícono fijo SIN rotación.
        val esAuto = tipoLower.contains("auto")
        val esMoto = tipoLower.contains("moto") || tipoLower.contains("mandado")
        if (esAuto) {
            marker.setIcon(iconoAutoVistaDeArriba())
            // Solo rota si se movió lo suficiente (más de ~3 metros)
            val distLat = Math.abs(destino.latitude - inicio.latitude)
            val distLng = Math.abs(destino.longitude - inicio.longitude)
            if (distLat > 0.00003 || distLng > 0.00003) {
                marker.rotation = calcularBearing(inicio, destino)
            }
        } else {
            // MOTO / GRÚA / MECÁNICO: cada uno con su propio ícono
            val iconoFijo = when {
                esMoto -> iconoMotoAzul()
                tipoLower.contains("grua") || tipoLower.contains("grúa") -> iconoEscalado(R.drawable.grua)
                tipoLower.contains("mecanico") || tipoLower.contains("mecánico") -> iconoDesdeEmoji("🔧")
                else -> iconoAutoVistaDeArriba()
            }
            marker.setIcon(iconoFijo)          // imagen estática, SIN rotación
        }

        marker.setAnchor(0.5f, 0.5f)
        marker.isFlat = true   // el marcador rota sobre su propio centro

        val runnable = object : Runnable {
            override fun run() {

                val tiempoActual = System.currentTimeMillis()

                val transcurrido = tiempoActual - tiempoInicio

                val fraccion = Math.min(1.0f, transcurrido.toFloat() / duracion)

                val interpolacion = interpolador.getInterpolation(fraccion)

                val nuevaLatitud =
                    inicio.latitude +
                            interpolacion * (destino.latitude - inicio.latitude)

                val nuevaLongitud =
                    inicio.longitude +
                            interpolacion * (destino.longitude - inicio.longitude)

                val nuevaPosicion =
                    LatLng(
                        nuevaLatitud,
                        nuevaLongitud
                    )

                marker.position = nuevaPosicion

                if (fraccion < 1.0f) {

                    handler.postDelayed(this, 16)
                }
            }
        }
        handler.post(runnable)
    }

    // Seguimiento GPS FINO: pide ubicaciones cada ~3s (mínimo 2s) con alta precisión,
    // mueve el marcador, envía la ubicación y centra el mapa.
    fun iniciarTracking() {

        val request =
            LocationRequest.create().apply {

                interval = 3000
                fastestInterval = 2000
                priority =
                    LocationRequest.PRIORITY_HIGH_ACCURACY
            }

        locationCallback =
            object : LocationCallback() {

                override fun onLocationResult(
                    result: LocationResult
                ) {

                    for (location in result.locations) {

                        val lat = location.latitude
                        val lng = location.longitude
                        val ubicacion = LatLng(
                            lat,
                            lng
                        )

                        miLat = lat
                        miLng = lng

                        ultimoAngulo = location.bearing   // el ícono rota por GPS

                        // mover marcador
                        actualizarMiMarcador(
                            lat,
                            lng
                        )

                        // enviar ubicación al back
                        enviarUbicacion(
                            lat,
                            lng
                        )

                        mMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                ubicacion,
                                15f
                            )
                        )
                    }
                }
            }

        if (
            checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            fusedLocationClient.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    // Consultamos al servidor si hay pedidos pendientes. Si hay uno, mostramos una "oferta"
    // en pantalla con botones ACEPTAR/RECHAZAR en vez de tomarlo directo.
    fun obtenerPedidosPendientes() {

        if (buscandoPedidos) return

        buscandoPedidos = true

        Thread {

            try {

                // Solo los pedidos del tipo de servicio de este chofer
                val url = URL(
                    "${ConfigServidor.servidor}/api2/tutu/pedidospendientes?tipoServicio=${URLEncoder.encode(miTipo, "UTF-8")}"
                )

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"

                val response = BufferedReader(
                    InputStreamReader(conn.inputStream)
                ).use { it.readText() }

                val array = JSONArray(response)

                // Tomamos un solo pedido pendiente
                var proximoPedido: Pedido? = null

                for (i in 0 until array.length()) {

                    val obj = array.getJSONObject(i)
                    val idPedido = obj.getInt("Id")

                    // Salteamos los pedidos que este chofer ya rechazo o no pudo tomar
                    if (pedidosIgnorados.contains(idPedido)) continue

                    proximoPedido = Pedido(
                        id = idPedido,
                        clienteNombre = obj.getString("ClienteNombre"),
                        lat = obj.getDouble("Latitud"),
                        lng = obj.getDouble("Longitud"),
                        tipoServicio = obj.getString("TipoServicio"),
                        precioEstimado =
                            if (obj.isNull("PrecioEstimado")) null
                            else obj.getDouble("PrecioEstimado"),
                        destinoDireccion =
                            if (obj.isNull("DestinoDireccion")) null
                            else obj.getString("DestinoDireccion")
                    )

                    break
                }

                val pedidoEncontrado = proximoPedido

                runOnUiThread {
                    if (pedidoEncontrado != null) {
                        mostrarOferta(pedidoEncontrado)
                    }
                    // si no hay pedido nuevo no tocamos lo que ya estaba en pantalla
                    buscandoPedidos = false
                }

            } catch (e: Exception) {
                // Silencioso para no llenar la pantalla de toasts
                buscandoPedidos = false
            }

        }.start()
    }

    // Muestra la oferta del pedido: marcamos al cliente en el mapa + habilitamos los botones.
    fun mostrarOferta(pedido: Pedido) {

        pedidoPendienteActual = pedido
        reproducirSonidoOferta()

        val ubicacion = LatLng(pedido.lat, pedido.lng)
        val precioTxt = pedido.precioEstimado?.let { " · \$${String.format("%,.0f", it)}" } ?: ""
        val destinoSnippet = if (!pedido.destinoDireccion.isNullOrBlank()) "\n→ ${pedido.destinoDireccion}" else ""

        if (markerOferta == null) {
            markerOferta = mMap.addMarker(
                MarkerOptions()
                    .position(ubicacion)
                    .title("Pedido de ${pedido.clienteNombre}$precioTxt")
                    .snippet(pedido.destinoDireccion ?: "")
                    .icon(iconoEscalado(R.drawable.cliente))
            )
        } else {
            markerOferta?.position = ubicacion
            markerOferta?.title = "Pedido de ${pedido.clienteNombre}$precioTxt"
            markerOferta?.snippet = pedido.destinoDireccion ?: ""
        }

        // Habilitamos los botones para que el chofer decida
        btnAceptar.text = "ACEPTAR (${pedido.clienteNombre} - ${pedido.tipoServicio}$precioTxt)$destinoSnippet"
        aparecerConFade(btnAceptar)
        aparecerConFade(btnRechazar)

        Toast.makeText(
            this,
            "Nuevo pedido: ${pedido.clienteNombre} (${pedido.tipoServicio})$precioTxt$destinoSnippet",
            Toast.LENGTH_LONG
        ).show()

        // Distancia del chofer al cliente para mostrarla en la alerta, si tenemos GPS
        var distanciaKm: Double? = null
        if (miLat != 0.0 || miLng != 0.0) {
            val res = FloatArray(1)
            Location.distanceBetween(miLat, miLng, pedido.lat, pedido.lng, res)
            distanciaKm = res[0] / 1000.0
        }

        // Abre la alerta del servicio con el pedido y la distancia
        ActividadAlertaServicio.iniciar(this, pedido, distanciaKm)
    }

    // Aparición suave: alpha 0 → 1 en 240ms
    private fun aparecerConFade(vista: View) {
        if (vista.visibility == View.VISIBLE) return
        vista.alpha = 0f
        vista.visibility = View.VISIBLE
        vista.animate().alpha(1f).setDuration(240).start()
    }

    // Quita la oferta actual: marcador y botones
    fun ocultarOferta() {

        pedidoPendienteActual = null
        markerOferta?.remove()
        markerOferta = null
        btnAceptar.visibility = View.GONE
        btnAceptar.text = "ACEPTAR VIAJE"
        btnRechazar.visibility = View.GONE
    }

    // Suena cuando llega un pedido nuevo: raw/tutu_notification si existe, si no el sonido de notificación del sistema.
    private fun reproducirSonidoOferta() {
        try {
            val resId = resources.getIdentifier("tutu_notification", "raw", packageName)
            val player = if (resId != 0) MediaPlayer.create(this, resId)
                         else MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            player?.setOnCompletionListener { it.release() }
            player?.start()
        } catch (_: Exception) { /* mejor silencio que crash */ }
    }

    // Aviso en tiempo real de que el pedido ya lo tomó otro prestador.
    // Si es la oferta que estamos mirando, la quitamos sin esperar al poll de 5s.
    fun manejarServicioTomado(idPedido: Int) {
        val oferta = pedidoPendienteActual ?: return
        if (oferta.id != idPedido) return
        // Lo marcamos como ignorado para que el poll no lo vuelva a ofrecer.
        pedidosIgnorados.add(idPedido)
        ocultarOferta()
        Toast.makeText(this, "Este servicio ya fue asignado a otro prestador.", Toast.LENGTH_LONG).show()
    }

    // El chofer acepta la oferta
    fun aceptarOfertaActual() {

        val pedido = pedidoPendienteActual ?: return

        Thread {

            try {

                val prefs = getSharedPreferences("TUTU", MODE_PRIVATE)
                val miId = prefs.getInt("id", 0)

                val url = URL(
                    "${ConfigServidor.servidor}/api2/tutu/aceptarviaje?idServicio=${pedido.id}&choferId=$miId"
                )
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"

                val response = conn.inputStream.bufferedReader().use { it.readText() }

                val json = JSONObject(response)
                val fueTomado = json.optBoolean("ok", false)
                val mensaje = json.optString("mensaje", response)

                runOnUiThread {
                    Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
                    // Si no lo pudimos tomar, lo ignoramos para no volver a ofrecerlo
                    if (!fueTomado) {
                        pedidosIgnorados.add(pedido.id)
                    }
                    ocultarOferta()
                }

            } catch (e: Exception) {

                runOnUiThread {

                    Toast.makeText(
                        this,
                        e.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }.start()
    }

    // El chofer rechaza la oferta: la ignoramos y no se le vuelve a ofrecer.
    fun rechazarOfertaActual() {

        val pedido = pedidoPendienteActual ?: return

        pedidosIgnorados.add(pedido.id)
        ocultarOferta()
    }

    // Inicia el viaje activo del chofer
    fun iniciarViaje() {

        Thread {

            try {

                val prefs = getSharedPreferences(
                    "TUTU",
                    MODE_PRIVATE
                )

                val miId = prefs.getInt("id", 0)

                // buscar viaje activo
                val urlBuscar = URL(
                    "${ConfigServidor.servidor}/api2/tutu/miviaje?choferId=$miId"
                )

                val bytes = urlBuscar.readBytes()

                val json = String(bytes)

                val jsonObj = JSONObject(json)

                val idPedido = jsonObj.getInt("Id")

                // iniciar viaje
                val url = URL(
                    "${ConfigServidor.servidor}/api2/tutu/iniciarviaje?idServicio=$idPedido"
                )

                val conn =
                    url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"

                val response =
                    conn.inputStream.bufferedReader().use { it.readText() }

                runOnUiThread {

                    Toast.makeText(
                        this,
                        response,
                        Toast.LENGTH_LONG
                    ).show()
                }

            } catch (e: Exception) {

                runOnUiThread {

                    Toast.makeText(
                        this,
                        e.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }.start()
    }
    fun limpiarViajeActivo() {
        markerCliente?.remove()
        markerCliente = null
        polylineRuta?.remove()
        polylineRuta = null
        clienteLat = null
        clienteLng = null
        clienteTelefonoActual = null
        destinoDireccionActivo = null
        destinoLatActivo = null
        destinoLngActivo = null
        viajeNotificado = false
        cardPrecioViaje.visibility = View.GONE
    }
    fun llegue() {

        Thread {

            try {

                val prefs = getSharedPreferences(
                    "TUTU",
                    MODE_PRIVATE
                )

                val miId = prefs.getInt("id", 0)

                // buscar viaje activo
                val urlBuscar = URL(
                    "${ConfigServidor.servidor}/api2/tutu/miviaje?choferId=$miId"
                )

                val bytes = urlBuscar.readBytes()

                val json = String(bytes)

                val jsonObj = JSONObject(json)

                // Si ok=false, es porque no hay viaje activo
                if (jsonObj.optBoolean("ok", false) == false) {
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "No tenés un viaje activo para finalizar.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@Thread
                }

                val idPedido = jsonObj.getInt("Id")

                // llegar
                val url = URL(
                    "${ConfigServidor.servidor}/api2/tutu/llegue?idServicio=$idPedido"
                )

                val conn =
                    url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"

                conn.inputStream.bufferedReader().use { it.readText() }

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Viaje finalizado.",
                        Toast.LENGTH_LONG
                    ).show()
                    limpiarViajeActivo()
                }

            } catch (e: Exception) {

                runOnUiThread {
                    Toast.makeText(
                        this,
                        e.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }.start()
    }
    fun liberarViaje() {

        Thread {

            try {

                val prefs = getSharedPreferences(
                    "TUTU",
                    MODE_PRIVATE
                )

                val miId = prefs.getInt(
                    "id",
                    0
                )

                // consultar viaje activo
                val urlBuscar = URL(
                    "${ConfigServidor.servidor}/api2/tutu/miviaje?choferId=$miId"
                )

                val bytes =
                    urlBuscar.readBytes()

                val json =
                    String(bytes)

                val jsonObj =
                    JSONObject(json)

                if (jsonObj.optBoolean("ok", false) == false) {
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "No tenés un viaje activo para liberar.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@Thread
                }

                val idPedido =
                    jsonObj.getInt("Id")

                // liberar pedido
                val urlLiberar = URL(
                    "${ConfigServidor.servidor}/api2/tutu/liberarpedido?idServicio=$idPedido&choferId=$miId"
                )

                val conn =
                    urlLiberar.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"


                // Leer respuesta del servidor para mostrar el mensaje real
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val resJson = JSONObject(response)
                val ok = resJson.optBoolean("ok", false)
                val mensajeServidor = resJson.optString("mensaje", response)

                runOnUiThread {
                    Toast.makeText(
                        this,
                        mensajeServidor,
                        Toast.LENGTH_LONG
                    ).show()
                    if (ok) {
                        limpiarViajeActivo()
                    }
                }

            } catch (e: Exception) {

                runOnUiThread {

                    Toast.makeText(
                        this,
                        e.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }.start()
    }
    // Para avisar del viaje activo una sola vez y no en cada consulta
    var viajeNotificado = false

    fun consultarMiViaje() {
        Thread {
            try {
                val prefs = getSharedPreferences(
                    "TUTU",
                    MODE_PRIVATE
                )

                val miId = prefs.getInt(
                    "id",
                    0
                )

                val url = URL(
                    "${ConfigServidor.servidor}/api2/tutu/miviaje?choferId=$miId"
                )

                val bytes =
                    url.readBytes()

                val json =
                    String(bytes)

                runOnUiThread {
                    // ¿Hay viaje activo?
                    if (json.contains("\"ok\":true")) {

                        val jsonObj = JSONObject(json)

                        val latCliente =
                            jsonObj.getDouble(
                                "Latitud"
                            )

                        val lngCliente =
                            jsonObj.getDouble(
                                "Longitud"
                            )

                        var nombreCliente =
                            jsonObj.getString(
                                "ClienteNombre"
                            )

                        // Precio estimado
                        val precioEstimado = if (jsonObj.isNull("PrecioEstimado")) null else jsonObj.getDouble("PrecioEstimado")
                        val destinoDireccion = if (jsonObj.isNull("DestinoDireccion")) null else jsonObj.getString("DestinoDireccion")
                        val clienteTelefono = if (jsonObj.isNull("ClienteTelefono")) null else jsonObj.getString("ClienteTelefono")
                        val tipoServicio = if (jsonObj.isNull("TipoServicio")) null else jsonObj.getString("TipoServicio")
                        val destinoLat = if (jsonObj.isNull("DestinoLat")) null else jsonObj.getDouble("DestinoLat")
                        val destinoLng = if (jsonObj.isNull("DestinoLng")) null else jsonObj.getDouble("DestinoLng")

                        if (precioEstimado != null) nombreCliente += " · $${String.format("%,.0f", precioEstimado)}"

                        // Mostrar en la tarjeta de precio
                        if (precioEstimado != null) {
                            // Formato con separador de miles y sin decimales
                            val precioTexto = "$" + String.format("%,.0f", precioEstimado)
                            txtPrecioViaje.text = precioTexto
                            aparecerConFade(cardPrecioViaje)
                        } else {
                            cardPrecioViaje.visibility = View.GONE
                        }
                        val ubicacionCliente =
                            LatLng(
                                latCliente,
                                lngCliente
                            )

                        clienteLat = latCliente
                        clienteLng = lngCliente
                        clienteTelefonoActual = clienteTelefono
                        tipoServicioActivo = tipoServicio
                        destinoDireccionActivo = destinoDireccion
                        destinoLatActivo = destinoLat
                        destinoLngActivo = destinoLng
                        // Solo se muestra el botón de WhatsApp para mandados
                        val btnWaMandado: Button? = findViewById(R.id.btnWhatsappMandado)
                        btnWaMandado?.visibility =
                            if (tipoServicio == "Moto Mandado") View.VISIBLE else View.GONE

                        // Marker con el nombre del cliente y la dirección de
                        // destino en el snippet (se ve al tocar el marcador).
                        if (markerCliente == null) {

                            markerCliente =
                                mMap.addMarker(
                                    MarkerOptions()
                                        .position(ubicacionCliente)
                                        .title(nombreCliente)
                                        .snippet(if (!destinoDireccion.isNullOrBlank()) "Destino: $destinoDireccion" else "")
                                        .icon(iconoEscalado(R.drawable.cliente))
                                )

                        } else {

                            markerCliente?.position = ubicacionCliente
                            markerCliente?.title = nombreCliente
                            markerCliente?.snippet = if (!destinoDireccion.isNullOrBlank()) "Destino: $destinoDireccion" else ""

                        }

                        // Dibuja la ruta hasta el cliente con la Directions API
                        actualizarRutaHaciaCliente(latCliente, lngCliente)

                        // Aviso del viaje con el precio estimado, una sola vez por viaje.
                        if (!viajeNotificado) {
                            viajeNotificado = true
                            val precioTxt = if (precioEstimado != null) " · $" + String.format("%,.0f", precioEstimado) else ""
                            val destinoTxt = if (!destinoDireccion.isNullOrBlank()) "\n→ $destinoDireccion" else ""
                            Toast.makeText(
                                this,
                                "TIENES UN VIAJE$precioTxt$destinoTxt",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else if (markerCliente != null) {

                        // Teníamos un viaje en pantalla y ya no existe
                        Toast.makeText(
                            this,
                            "Este viaje ya no está disponible (probablemente lo canceló el cliente).",
                            Toast.LENGTH_LONG
                        ).show()
                        limpiarViajeActivo()
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }

        }.start()
    }

    // Limpia el viaje en curso si el cliente lo cancela desde su app,
    // sin tener que esperar al ciclo de actualización de 5s.
    fun manejarViajeCancelado(idPedido: Int) {

        if (markerCliente == null) return

        Toast.makeText(
            this,
            "El cliente canceló este viaje.",
            Toast.LENGTH_LONG
        ).show()

        limpiarViajeActivo()
    }

    fun actualizarRutaHaciaCliente(destLat: Double, destLng: Double) {

        if (miLat == 0.0 && miLng == 0.0) return

        val ahora = System.currentTimeMillis()
        if (ahora - ultimaConsultaRuta < 15_000) return
        ultimaConsultaRuta = ahora

        Thread {
            try {
                val apiKey = "YOUR_GOOGLE_MAPS_API_KEY"
                val urlStr =
                    "${ConfigServidor.mapas}/maps/api/directions/json" +
                            "?origin=$miLat,$miLng" +
                            "&destination=$destLat,$destLng" +
                            "&mode=driving" +
                            "&key=$apiKey"

                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                val json = JSONObject(response)

                val estado = json.getString("status")
                if (estado != "OK") {
                    // Si la Directions API no está habilitada el estado no es OK
                    // y no hay ruta: se avisa con un Toast.
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "No se pudo calcular la ruta (Directions API: $estado). Verificá que esté habilitada en Google Cloud Console.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@Thread
                }

                val rutas = json.getJSONArray("routes")
                if (rutas.length() == 0) return@Thread

                val puntosCodificados = rutas.getJSONObject(0)
                    .getJSONObject("overview_polyline")
                    .getString("points")

                // Decodifica la polilínea de Google
                val puntos = decodificarPolyline(puntosCodificados)

                runOnUiThread {
                    polylineRuta?.remove()
                    polylineRuta = mMap.addPolyline(
                        PolylineOptions()
                            .addAll(puntos)
                            .width(10f)
                            .color(Color.parseColor("#FEC106"))   // amarillo TUTU
                            .geodesic(true)
                    )
                }

            } catch (_: Exception) {
                // Mejor no molestar al chofer con errores de ruta
            }
        }.start()
    }

    // Decodificador de polilínea codificada de Google Maps.
    // Cada coordenada (lat y lng) viene en bloques de 5 bits con bit de continuación,
    // el bit más bajo indica el signo, los valores están multiplicados por 1e5 y cada
    // punto viene como delta del anterior (arrancando en 0,0).
    fun decodificarPolyline(encoded: String): List<LatLng> {
        val puntos = mutableListOf<LatLng>()
        var index = 0
        var lat = 0
        var lng = 0

        while (index < encoded.length) {
            var shift = 0
            var result = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            lat += if ((result and 1) != 0) (result shr 1).inv() else (result shr 1)

            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            lng += if ((result and 1) != 0) (result shr 1).inv() else (result shr 1)

            puntos.add(LatLng(lat / 1e5, lng / 1e5))
        }
        return puntos
    }

    fun abrirGoogleMapsNavegacion(lat: Double? = this.clienteLat, lng: Double? = this.clienteLng) {

        if (lat != null && lng != null) {

            // "google.navigation:" abre Google Maps directo en navegación paso a paso.
            // mode=d = conducción.
            val destino = android.net.Uri.parse("google.navigation:q=$lat,$lng&mode=d")
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, destino)
            intent.setPackage("com.google.android.apps.maps")

            // Si Google Maps está instalado, se abre ahí
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // Sin Google Maps: respaldo con el esquema geo:
                val respaldo = android.net.Uri.parse("geo:$lat,$lng?q=$lat,$lng")
                startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, respaldo))
            }
        } else {
            Toast.makeText(this, "Todavía no tenés un viaje asignado.", Toast.LENGTH_SHORT).show()
        }
    }
}
