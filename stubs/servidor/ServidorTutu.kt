// Stand-in for the app's server (/api2/tutu/...) and for the Directions API that MapaActivity
// calls. It keeps everything in memory, on 127.0.0.1 and a free port, and learns the enabled
// drivers, fares, known places and the offered version from stubs/datos.json or a given string.
package com.zalrotro.tutu.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

class ServidorTutu(texto: String = File("stubs/datos.json").readText()) {

    class Chofer(
        val id: Int, val nombre: String, val telefono: String, val tipo: String, val dni: String,
        val usuario: String?, val password: String?, val habilitado: Boolean,
        var aceptoTerminos: Boolean, var foto: String?, val dispositivoId: String?
    ) {
        var lat = 0.0
        var lng = 0.0
        var token: String? = null
    }

    class Cliente(val nombre: String, val telefono: String)

    class Pedido(
        val id: Int, val dispositivoId: String, val tipo: String, val lat: Double, val lng: Double,
        val destino: String?, val precio: Double?
    ) {
        var estado = "Pendiente"
        var choferId = 0
        // Tomado por un chofer y todavía sin terminar
        val enCurso get() = estado == "Aceptado" || estado == "En viaje"
    }

    val datos = JSONObject(texto)
    val choferes = mutableListOf<Chofer>()
    val clientes = mutableMapOf<String, Cliente>()
    val pedidos = mutableListOf<Pedido>()
    // Cada pedido HTTP recibido, como "MÉTODO ruta?consulta cuerpo"
    val recibidos: MutableList<String> = CopyOnWriteArrayList()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${servidor.address.port}"

    init {
        val lista = this.datos.optJSONArray("choferes") ?: JSONArray()
        for (i in 0 until lista.length()) {
            val c = lista.getJSONObject(i)
            choferes.add(Chofer(
                c.getInt("Id"), c.getString("Nombre"), c.optString("Telefono"), c.getString("Tipo"),
                c.optString("Dni"), c.getString("Usuario"), c.getString("Password"), true,
                c.optBoolean("AceptoTerminos"), if (c.optBoolean("TieneFoto")) "" else null,
                c.optString("DispositivoId", null)
            ))
        }
        servidor.executor = Executors.newCachedThreadPool()
        servidor.createContext("/") { atender(it) }
    }

    fun iniciar() = apply { servidor.start() }

    fun detener() = servidor.stop(0)

    private fun atender(intercambio: HttpExchange) {
        val (estado, cuerpo) = try {
            synchronized(this) {
                val ruta = intercambio.requestURI.path
                val texto = intercambio.requestBody.bufferedReader().readText()
                recibidos.add("${intercambio.requestMethod} ${intercambio.requestURI} $texto")
                val consulta = (intercambio.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                if (ruta == "/descargas/tutu.apk") 200 to "no es un APK de TUTU"
                else if (ruta == "/maps/api/directions/json") 200 to direcciones(consulta).toString()
                else if (ruta.startsWith("/api2/tutu/")) 200 to responder(
                    ruta.removePrefix("/api2/tutu/"), consulta, if (texto.isBlank()) JSONObject() else JSONObject(texto)
                )
                else 404 to "No encontrado"
            }
        } catch (e: Exception) {
            500 to "${e.message}"
        }
        val bytes = cuerpo.toByteArray()
        intercambio.sendResponseHeaders(estado, bytes.size.toLong())
        intercambio.responseBody.use { it.write(bytes) }
    }

    private fun chofer(id: Int) = choferes.firstOrNull { it.id == id }

    private fun pedido(id: String?) = pedidos.firstOrNull { it.id.toString() == id }

    private fun resultado(ok: Boolean, mensaje: String) = JSONObject().put("ok", ok).put("mensaje", mensaje).toString()

    private fun responder(accion: String, consulta: Map<String, String>, cuerpo: JSONObject): String = when (accion) {
        "login" -> {
            val c = choferes.firstOrNull {
                it.habilitado && it.usuario == cuerpo.optString("Usuario") && it.password == cuerpo.optString("Password")
            }
            if (c == null) JSONObject().put("ok", false).toString()
            else JSONObject().put("ok", true).put("id", c.id).put("aceptoTerminos", c.aceptoTerminos)
                .put("tieneFoto", c.foto != null).toString()
        }
        "existechofer" -> JSONObject.quote(
            if (choferes.any { it.dispositivoId == consulta["dispositivoId"] }) "EXISTE" else "NO_EXISTE"
        )
        "existecliente" -> JSONObject.quote(if (consulta["dispositivoId"] in clientes) "EXISTE" else "NO_EXISTE")
        "registrocliente" -> {
            clientes[cuerpo.getString("DispositivoId")] = Cliente(cuerpo.getString("Nombre"), cuerpo.getString("Telefono"))
            "¡Bienvenido a TUTU, ${cuerpo.getString("Nombre")}!"
        }
        "registrochofer" -> {
            val dni = cuerpo.getString("Dni")
            if (choferes.any { it.dni == dni }) "ERROR: Ya hay un chofer registrado con el DNI $dni."
            else {
                // Queda esperando que la administración lo habilite: todavía no puede ingresar
                choferes.add(Chofer(
                    (choferes.maxOfOrNull { it.id } ?: 0) + 1, cuerpo.getString("Nombre"), cuerpo.optString("Telefono"),
                    cuerpo.getString("Tipo"), dni, null, null, false, cuerpo.optBoolean("AceptoTerminos"),
                    cuerpo.optString("FotoBase64", null), cuerpo.optString("DispositivoId", null)
                ))
                "Solicitud recibida. Tu cuenta queda pendiente de habilitación."
            }
        }
        "aceptarterminos" -> chofer(cuerpo.optInt("ChoferId"))?.let {
            it.aceptoTerminos = true
            resultado(true, "Términos aceptados.")
        } ?: resultado(false, "No existe ese chofer.")
        "subirfoto" -> chofer(cuerpo.optInt("ChoferId"))?.let {
            val foto = cuerpo.optString("FotoBase64")
            if (foto.isBlank()) resultado(false, "La foto llegó vacía.")
            else { it.foto = foto; resultado(true, "Foto guardada.") }
        } ?: resultado(false, "No existe ese chofer.")
        "registrartoken" -> chofer(cuerpo.optInt("ChoferId"))?.let {
            it.token = cuerpo.getString("Token")
            resultado(true, "Token registrado.")
        } ?: resultado(false, "No existe ese chofer.")
        "ubicacion" -> chofer(cuerpo.optInt("ChoferId"))?.let {
            it.lat = cuerpo.getDouble("Latitud")
            it.lng = cuerpo.getDouble("Longitud")
            resultado(true, "Ubicación actualizada.")
        } ?: resultado(false, "No existe ese chofer.")
        "autos" -> JSONArray(choferes.filter { it.habilitado }.map {
            JSONObject().put("ChoferId", it.id).put("Latitud", it.lat).put("Longitud", it.lng).put("Tipo", it.tipo)
        }).toString()
        "nuevopedido" -> {
            val dispositivo = cuerpo.getString("DispositivoId")
            if (dispositivo !in clientes) resultado(false, "Registrate como cliente antes de pedir.")
            else {
                val tipo = cuerpo.getString("TipoServicio")
                val tarifa = datos.optJSONObject("tarifas")?.optDouble(tipo)?.takeUnless { it.isNaN() }
                val p = Pedido(
                    pedidos.size + 1, dispositivo, tipo, cuerpo.getDouble("Latitud"), cuerpo.getDouble("Longitud"),
                    if (cuerpo.isNull("DestinoDireccion")) null else cuerpo.getString("DestinoDireccion"), tarifa
                )
                pedidos.add(p)
                JSONObject().put("ok", true).put("id", p.id).toString()
            }
        }
        "cancelarpedido" -> pedido(consulta["id"])?.takeIf { it.estado == "Pendiente" || it.enCurso }?.let {
            it.estado = "Cancelado"
            resultado(true, "Pedido cancelado.")
        } ?: resultado(false, "Ese pedido ya no se puede cancelar.")
        "pedidospendientes" -> JSONArray(pedidos.filter {
            it.estado == "Pendiente" && it.tipo.equals(consulta["tipoServicio"], ignoreCase = true)
        }.map { datosPedido(it) }).toString()
        "estadopedido" -> pedido(consulta["id"])?.let { JSONObject().put("ok", true).put("estado", it.estado).toString() }
            ?: JSONObject().put("ok", false).toString()
        "aceptarviaje" -> {
            val p = pedido(consulta["idServicio"])
            val c = chofer(consulta["choferId"]?.toIntOrNull() ?: 0)
            if (p == null || c == null) resultado(false, "El pedido o el chofer no existen.")
            else if (p.estado != "Pendiente") resultado(false, "El pedido ya fue tomado por otro prestador.")
            else { p.estado = "Aceptado"; p.choferId = c.id; resultado(true, "Viaje aceptado. ¡Buen viaje!") }
        }
        "miviaje" -> pedidos.firstOrNull {
            it.choferId == consulta["choferId"]?.toIntOrNull() && it.enCurso
        }?.let { p ->
            val lugar = p.destino?.let { d -> datos.optJSONObject("lugares")?.let { l -> l.keys().asSequence().firstOrNull { it.equals(d, true) }?.let { l.getJSONArray(it) } } }
            datosPedido(p).put("ok", true).put("ClienteTelefono", clientes[p.dispositivoId]?.telefono ?: JSONObject.NULL)
                .put("DestinoLat", lugar?.getDouble(0) ?: JSONObject.NULL).put("DestinoLng", lugar?.getDouble(1) ?: JSONObject.NULL)
                .toString()
        } ?: JSONObject().put("ok", false).toString()
        "iniciarviaje" -> pedido(consulta["idServicio"])?.takeIf { it.estado == "Aceptado" }?.let {
            it.estado = "En viaje"
            resultado(true, "Viaje iniciado.")
        } ?: resultado(false, "No hay un viaje aceptado con ese id.")
        "llegue" -> pedido(consulta["idServicio"])?.takeIf { it.enCurso }?.let {
            it.estado = "Finalizado"
            resultado(true, "Viaje finalizado.")
        } ?: resultado(false, "No hay un viaje en curso con ese id.")
        "liberarpedido" -> pedido(consulta["idServicio"])?.takeIf {
            it.enCurso && it.choferId == consulta["choferId"]?.toIntOrNull()
        }?.let {
            it.estado = "Pendiente"
            it.choferId = 0
            resultado(true, "Pedido liberado: vuelve a ofrecerse a otros prestadores.")
        } ?: resultado(false, "Ese pedido no está a tu cargo.")
        "version" -> datos.getJSONObject("version").let {
            JSONObject(it.toString()).put("url", url + it.optString("ruta", "/descargas/tutu.apk")).toString()
        }
        else -> throw IllegalArgumentException("Acción desconocida: $accion")
    }

    private fun datosPedido(p: Pedido) = JSONObject()
        .put("Id", p.id)
        .put("ClienteNombre", clientes[p.dispositivoId]?.nombre ?: JSONObject.NULL)
        .put("Latitud", p.lat).put("Longitud", p.lng).put("TipoServicio", p.tipo)
        .put("PrecioEstimado", p.precio ?: JSONObject.NULL)
        .put("DestinoDireccion", p.destino ?: JSONObject.NULL)

    // La ruta es la línea recta entre origen y destino, codificada como las polilíneas de Google.
    private fun direcciones(consulta: Map<String, String>): JSONObject {
        // In this stub, origin and destination must each be "lat,lng"; the real Directions API
        // also accepts addresses and place IDs. Anything else throws here, and atender answers
        // HTTP 500 with the exception text, where the real API gives an error status in JSON. The
        // key and any other parameters are ignored.
        val puntos = listOf(consulta["origin"], consulta["destination"]).map { p -> p!!.split(",").map { it.toDouble() } }
        val codigo = StringBuilder()
        var anterior = listOf(0L, 0L)
        for (punto in puntos) {
            val actual = punto.map { (it * 1e5).roundToLong() }
            for (i in 0..1) {
                var v = (actual[i] - anterior[i]).let { if (it < 0) (it shl 1).inv() else it shl 1 }
                while (v >= 0x20) { codigo.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
                codigo.append((v + 63).toInt().toChar())
            }
            anterior = actual
        }
        // The status is always OK, and the one route has only overview_polyline, with the two end
        // points. The real API can answer statuses such as ZERO_RESULTS and also returns legs and
        // bounds.
        return JSONObject().put("status", "OK").put("routes", JSONArray().put(
            JSONObject().put("overview_polyline", JSONObject().put("points", codigo.toString()))
        ))
    }
}
