/*
 * Runs as a foreground service while the driver is online, showing a silent, ongoing notification.
 * Each start command creates the low-importance channel if it is missing, rebuilds the
 * notification and calls startForeground again, which updates it under the same id. The service
 * offers no binding.
 */
package com.zalrotro.tutu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Servicio en primer plano que mantiene TUTU "vivo" mientras el chofer está en línea.
 */
class TutuOnlineService : Service() {

    companion object {
        private const val CANAL_ID = "tutu_en_linea"
        /**
         * A fixed id makes repeated starts replace one notification instead of adding more.
         */
        private const val NOTIFICATION_ID = 9100
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This is called on every start, not only the first, because a foreground-service start
        // must be followed by startForeground within a short time.
        iniciarEnPrimerPlano()
        // START_STICKY: si el sistema mata el servicio, lo recrea solo
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun iniciarEnPrimerPlano() {
        val gestor = getSystemService(NotificationManager::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val existente = gestor?.getNotificationChannel(CANAL_ID)
            if (existente == null) {
                val canal = NotificationChannel(
                    CANAL_ID,
                    "TUTU en línea",
                    NotificationManager.IMPORTANCE_LOW   // Baja importancia: no suena ni vibra
                ).apply {
                    description = "Indica que TUTU está disponible para recibir nuevos servicios"
                    // Sound and vibration are also cleared on the channel itself, and like every
                    // channel setting they cannot be changed after creation.
                    setSound(null, null)
                    enableVibration(false)
                }
                gestor?.createNotificationChannel(canal)
            }
        }

        val notificacion: Notification = NotificationCompat.Builder(this, CANAL_ID)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle("TUTU — En línea, buscando servicios")
            .setContentText("TUTU sigue activa para recibir nuevos pedidos")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // From Android 10, the type passed here must be among the types the manifest declares for
        // this service; the location type marks the service as using location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notificacion,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            // Older versions take no type argument.
            startForeground(NOTIFICATION_ID, notificacion)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }
}
