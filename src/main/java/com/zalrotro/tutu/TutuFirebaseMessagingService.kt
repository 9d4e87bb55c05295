/*
 * Receives push messages and token refreshes and turns them into notifications and calls on the
 * map screen. onNewToken hands the token to enviarTokenAlServidor, which posts it together with
 * the driver id stored in the "TUTU" preferences. onMessageReceived reads the data payload and
 * routes by "tipo": a taken service cancels its notification, while a cancelled trip and every
 * other type post one. Each path then calls the registered MapaActivity on the main thread.
 * crearCanalNotificaciones is public and also runs before each notification, and it creates the
 * high-importance channel only once.
 */
package com.zalrotro.tutu

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class TutuFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * This channel id is shared by channel creation and the notification builder; on Android
         * 8+ a notification only appears if a channel with this id exists.
         */
        const val CANAL_ID = "tutu_servicios"

        fun crearCanalNotificaciones(context: Context) {
            // Channels exist only from Android 8 (API 26); older versions take sound and vibration
            // from the notification itself, as mostrarNotificacion does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            val gestor = context.getSystemService(NotificationManager::class.java) ?: return
            // A channel's sound and vibration cannot be changed once it is created, so an existing
            // channel is left as is; edits here only reach installs that do not have it yet.
            if (gestor.getNotificationChannel(CANAL_ID) != null) return

            // Sonido personalizado
            val soundUri = obtenerUriSonidoPropio(context)

            val canal = NotificationChannel(
                CANAL_ID,
                "Servicios TUTU",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos de nuevos pedidos disponibles para aceptar"
                enableVibration(true)
                // The pattern is a delay followed by alternating on/off times in milliseconds:
                // start at once, vibrate 400, pause 200, vibrate 400.
                vibrationPattern = longArrayOf(0, 400, 200, 400)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                // Sonido en Android 8+
                if (soundUri != null) {
                    setSound(
                        soundUri,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                }
            }

            gestor.createNotificationChannel(canal)
        }

        /** Devuelve la Uri del sonido propio (res/raw/tutu_notification) o null si no existe */
        private fun obtenerUriSonidoPropio(context: Context): Uri? {
            // getIdentifier returns 0 when no raw resource has this name, which maps to null
            // below.
            val resId = context.resources.getIdentifier(
                "tutu_notification", "raw", context.packageName
            )
            return if (resId != 0)
                Uri.parse("android.resource://${context.packageName}/$resId")
            else null
        }

        fun enviarTokenAlServidor(context: Context, token: String) {
            Thread {
                try {
                    // The driver id comes from the "id" key in preferences; with none stored it
                    // reads 0 and nothing is sent.
                    val prefs    = context.getSharedPreferences("TUTU", Context.MODE_PRIVATE)
                    val choferId = prefs.getInt("id", 0)
                    // return@Thread leaves only the lambda, so the background thread ends without
                    // a request.
                    if (choferId == 0) return@Thread

                    val url  = URL("${ConfigServidor.servidor}/api2/tutu/registrartoken")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true

                    val body = JSONObject().apply {
                        put("ChoferId", choferId)
                        put("Token",    token)
                    }
                    conn.outputStream.use { salida ->
                        salida.write(body.toString().toByteArray())
                        salida.flush()
                    }
                    // Reading the reply makes the request complete. Its content is discarded, and
                    // every exception is ignored, so a failed upload is not retried here.
                    conn.inputStream.bufferedReader().use { it.readText() }
                } catch (e: Exception) {}
            }.start()
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Each new token is uploaded right away; a token issued before a driver id is stored is
        // not sent by this call.
        enviarTokenAlServidor(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Only the data payload is read, and missing keys fall back to defaults; a missing or
        // non-numeric "idPedido" becomes 0. Example: {"tipo":"viaje_cancelado","idPedido":"57"}
        // goes to manejarViajeCancelado with id 57, title "TUTU" and the default body.
        val tipo     = message.data["tipo"]    ?: "nuevo_pedido"
        val idPedido = message.data["idPedido"]?.toIntOrNull() ?: 0
        val titulo   = message.data["title"]   ?: "TUTU"
        val cuerpo   = message.data["body"]    ?: "Tenés un nuevo aviso"

        // The two special types return early; every other "tipo", including unknown ones, is
        // treated as a new order.
        if (tipo == "servicio_tomado") {
            manejarServicioTomado(idPedido)
            return
        }

        if (tipo == "viaje_cancelado") {
            manejarViajeCancelado(idPedido, titulo, cuerpo)
            return
        }

        mostrarNotificacion(titulo, cuerpo, idPedido)

        // Service callbacks arrive off the main thread, so the map refresh is posted to the main
        // looper. The ?. call does nothing when no map instance is registered.
        Handler(Looper.getMainLooper()).post {
            MapaActivity.instanciaActiva?.obtenerPedidosPendientes()
        }
    }

    private fun manejarServicioTomado(idPedido: Int) {
        // Id 0 means no usable order id, so there is no notification to cancel and the map is not
        // told.
        if (idPedido == 0) return
        val gestor = getSystemService(NotificationManager::class.java)
        // Cancels by the order id because mostrarNotificacion posts order notifications under that
        // same id.
        gestor?.cancel(idPedido)
        Handler(Looper.getMainLooper()).post {
            MapaActivity.instanciaActiva?.manejarServicioTomado(idPedido)
        }
    }

    private fun manejarViajeCancelado(idPedido: Int, titulo: String, cuerpo: String) {
        // Unlike a taken service, a cancellation is both shown to the driver and passed to the map
        // screen.
        mostrarNotificacion(titulo, cuerpo, idPedido)
        Handler(Looper.getMainLooper()).post {
            MapaActivity.instanciaActiva?.manejarViajeCancelado(idPedido)
        }
    }

    private fun mostrarNotificacion(titulo: String, cuerpo: String, idPedido: Int) {
        val gestor = getSystemService(NotificationManager::class.java) ?: return
        // This runs on every notification so the channel exists before posting; repeated calls
        // return early.
        crearCanalNotificaciones(this)

        val intent = Intent(this, MapaActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings back an existing MapaActivity and hands it the
            // order id as a new intent instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(MapaActivity.EXTRA_ID_PEDIDO, idPedido)
        }
        // The order id is the request code, so each order gets its own PendingIntent. Two orders
        // sharing a code would share one, and FLAG_UPDATE_CURRENT would overwrite the earlier
        // extras.
        val pending = PendingIntent.getActivity(
            this, idPedido, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CANAL_ID)
            .setSmallIcon(R.drawable.logo)               // Ícono TUTU
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pending)
            .setVibrate(longArrayOf(0, 400, 200, 400))   // Vibración ms on/off
            // En Android 7 y anteriores también seteamos el sonido explícitamente
            .also {
                // Below Android 8 there is no channel, so the custom sound must be set on each
                // notification; on 8+ the channel's sound applies instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    obtenerUriSonidoPropio(this)?.let { uri -> it.setSound(uri) }
            }

        // Order notifications reuse the order id, so a later one for the same order replaces it
        // and manejarServicioTomado can cancel it. Id 0 gets a time-based id truncated to Int, so
        // such notices stack instead.
        val notifId = if (idPedido != 0) idPedido else System.currentTimeMillis().toInt()
        gestor.notify(notifId, builder.build())
    }
}
