/*
 * Serves as the app's entry screen: it sends the user to the right screen for their role, checks
 * for a newer release and plays a welcome animation. On creation it first sends notification
 * launches straight to the map. Otherwise it starts the update check, wires the two role buttons
 * and runs the logo, slogan and button animations in sequence on the main looper. Each button asks
 * the server on a worker thread whether this device is already registered, then opens either the
 * main screen for that role or its registration form. The update path either opens the store
 * listing or downloads an APK to the cache, checks its package name and signing certificate
 * against the installed app, and hands it to the system installer through a FileProvider URI.
 */
package com.zalrotro.tutu

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

class InicioActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inicio)

        // Creamos el canal de notificaciones apenas se abre la app
        TutuFirebaseMessagingService.crearCanalNotificaciones(this)

        // Detectar si se abrió desde una notificación
        if (intent?.getStringExtra("tipo") == "nuevo_pedido") {
            // A missing or non-numeric idPedido extra becomes 0, so the map screen still opens and
            // receives 0 as the order id.
            val idPedido = getIntent()?.getStringExtra("idPedido")?.toIntOrNull() ?: 0
            val intent = Intent(this, MapaActivity::class.java)
            intent.putExtra(MapaActivity.EXTRA_ID_PEDIDO, idPedido)
            startActivity(intent)
            // Finishing and returning here means a notification launch never runs the update
            // check, the button wiring or the animations below.
            finish()
            return
        }

        verificarActualizacion()
        val btnTrabajar = findViewById<Button>(R.id.btnTrabajar)
        val btnViaje = findViewById<Button>(R.id.btnViaje)

        btnTrabajar.setOnClickListener {
            // The request runs on a new thread because HttpURLConnection blocks; every outcome
            // goes back through runOnUiThread before starting activities or showing toasts.
            Thread {
                try {
                    val dispositivoId = DispositivoUtil.obtenerId(this)
                    val url = java.net.URL("${ConfigServidor.servidor}/api2/tutu/existechofer?dispositivoId=$dispositivoId")
                    val conn = url.openConnection() as java.net.HttpURLConnection
                    conn.requestMethod = "GET"
                    // Reading inputStream throws for HTTP error statuses, which lands in the catch
                    // and shows the exception text instead of navigating.
                    val respuesta = conn.inputStream.bufferedReader().use { it.readText() }

                    runOnUiThread {
                        // The trimmed body is compared with a JSON string literal, quotes
                        // included; any other body, including an empty one, sends the user to
                        // registration.
                        if (respuesta.trim() == "\"EXISTE\"") {
                            startActivity(Intent(this, MainActivity::class.java))
                        } else {
                            startActivity(Intent(this, RegistroChoferActivity::class.java))
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }

        // Follows the same flow as the work button but against the client endpoint: a registered
        // device goes to the order screen, and any other answer goes to client registration.
        btnViaje.setOnClickListener {
            Thread {
                try {
                    val dispositivoId = DispositivoUtil.obtenerId(this)
                    val url = java.net.URL("${ConfigServidor.servidor}/api2/tutu/existecliente?dispositivoId=$dispositivoId")
                    val conn = url.openConnection() as java.net.HttpURLConnection
                    conn.requestMethod = "GET"

                    val respuesta = conn.inputStream.bufferedReader().use { it.readText() }

                    runOnUiThread {
                        if (respuesta.trim() == "\"EXISTE\"") {
                            startActivity(
                                Intent(this, PedidoActivity::class.java)
                            )
                        } else {
                            startActivity(
                                Intent(this, RegistroClienteActivity::class.java)
                            )
                        }
                    }
                } catch (ex: Exception) {
                    runOnUiThread {
                        Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }

        iniciarAnimacionesBienvenida()
    }

    /**
     * Timeline: the logo fades in and grows from 0.85 to full size between 150 ms and 800 ms, the
     * slogan typing starts at 900 ms, and the buttons animate once typing finishes.
     */
    private fun iniciarAnimacionesBienvenida() {
        val logo = findViewById<ImageView>(R.id.logo)
        val txtEslogan = findViewById<TextView>(R.id.txtEslogan)
        val btnViaje = findViewById<Button>(R.id.btnViaje)
        val btnTrabajar = findViewById<Button>(R.id.btnTrabajar)

        // Estado inicial: logo invisible (alpha 0) y ligeramente reducido
        logo.alpha = 0f
        logo.scaleX = 0.85f
        logo.scaleY = 0.85f

        // Aparición suave del logo creciendo a su tamaño normal
        logo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(150)
            .setDuration(650)
            .setInterpolator(DecelerateInterpolator())
            .start()

        // Cuando termina la animación del logo, arrancamos el tipeo del eslogan
        val handler = Handler(Looper.getMainLooper())
        // The 900 ms delay counts from this call, so it starts after the logo's 150 ms delay plus
        // 650 ms duration have ended at 800 ms.
        handler.postDelayed({
            val textoCompleto = "CONECTAMOS • TE ENCONTRAMOS • LLEGÁS"
            val msPorLetra = 38L
            var indice = 0

            // The runnable reposts itself every 38 ms. For a text of n characters it writes
            // prefixes of length 0 through n, so it runs n+1 times with visible text and once more
            // to start the buttons, then stops reposting.
            handler.post(object : Runnable {
                override fun run() {
                    if (indice <= textoCompleto.length) {
                        // Cursor simple al final mientras se escribe
                        val cursor = if (indice < textoCompleto.length) "▏" else ""
                        // indice is captured by the runnable and only changes on the main thread,
                        // and the check above keeps it within 0..length, so substring never goes
                        // out of range.
                        txtEslogan.text = textoCompleto.substring(0, indice) + cursor
                        indice++
                        handler.postDelayed(this, msPorLetra)
                    } else {
                        // Terminó de escribir: aparecen los botones con un fade + subida suave
                        animarBotonesBienvenida(btnViaje, btnTrabajar)
                    }
                }
            })
        }, 900) // espera a que termine la entrada del logo
    }

    /**
     * Both buttons end fully opaque at their layout position; the second starts 130 ms after the
     * first, so they appear staggered.
     */
    private fun animarBotonesBienvenida(btnViaje: Button, btnTrabajar: Button) {
        btnViaje.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(420)
            .setInterpolator(DecelerateInterpolator())
            .start()

        btnTrabajar.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(420)
            .setStartDelay(130)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * The installer source is read on the calling thread before the worker starts, and the
     * resulting flag later decides whether the dialog button opens the store or downloads the APK.
     */
    fun verificarActualizacion() {
        // Detectamos si se instaló desde Google Play Store
        val instaladoDesdePlayStore: Boolean = try {
            // Android 11 (R) and later use getInstallSourceInfo; older versions use the deprecated
            // getInstallerPackageName.
            val instalador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
            // Any failure, including a null installer, counts as not installed from the store,
            // which routes updates through the APK download.
            instalador == "com.android.vending"
        } catch (e: Exception) {
            false
        }

        Thread {
            try {
                // URL.readText blocks, so it runs on this worker thread. versionCode and url are
                // required: if either is missing, the JSON exception is swallowed and no dialog
                // appears.
                val json = java.net.URL("${ConfigServidor.servidor}/api2/tutu/version").readText()
                val obj = org.json.JSONObject(json)
                val latestVersion  = obj.getInt("versionCode")
                val apkUrl         = obj.getString("url")
                val versionName    = obj.optString("versionName", "")
                val versionMin     = obj.optInt("versionMinima", 0)

                // 46 es el versionCode de esta compilación
                if (latestVersion > 46) {
                    // versionMinima defaults to 0, so without it the warning never shows. For
                    // example, versionCode 50 with versionMinima 48 gives the warning text,
                    // versionCode 50 with versionMinima 40 gives the plain text, and versionCode
                    // 46 or less shows nothing.
                    val desactualizada = 46 < versionMin

                    val mensaje = if (desactualizada) {
                        "⚠️ Tu versión de TUTU quedó desactualizada y puede tener errores conocidos.\n\n" +
                        "Hay una nueva versión de TUTU disponible (v$versionName).\n\n" +
                        "Actualizá para disfrutar de las últimas mejoras y correcciones."
                    } else {
                        "Hay una nueva versión de TUTU disponible (v$versionName).\n\n" +
                        "Actualizá para disfrutar de las últimas mejoras y correcciones."
                    }

                    runOnUiThread {
                        // Si la pantalla ya se cerró (rotación o salida), no hay ventana para el aviso.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        android.app.AlertDialog.Builder(this@InicioActivity)
                            .setTitle("🚕 NUEVA ACTUALIZACIÓN DISPONIBLE")
                            .setMessage(mensaje)
                            .setPositiveButton("ACTUALIZAR AHORA") { _, _ ->
                                if (instaladoDesdePlayStore) {
                                    abrirPlayStore()
                                } else {
                                    descargarEInstalarActualizacion(apkUrl)
                                }
                            }
                            .setNegativeButton("Más tarde", null)
                            .setCancelable(true)
                            .show()
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }

    private fun abrirPlayStore() {
        try {
            // The market scheme needs a store app to handle it; if none resolves it, the exception
            // leads to the web listing, which is opened without a guard.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (_: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    // Descarga el APK del servidor a la caché de la app y lo abre en el instalador normal de Android.
    private fun descargarEInstalarActualizacion(apkUrl: String) {
        // En Android 8+ (Oreo en adelante), el usuario tiene que permitir instalar apps desde esta app antes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            // Installing cannot proceed without this permission, so the method returns after the
            // dialog; the user has to come back and press update again once it is granted.
            android.app.AlertDialog.Builder(this)
                .setTitle("Falta un permiso")
                .setMessage("Para que TUTU se actualice solo, activá \"Permitir de esta fuente\" / \"Instalar apps desconocidas\" para TUTU en la pantalla que se va a abrir, y volvé a intentar.")
                .setPositiveButton("Ir a Configuración") { _, _ ->
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                }
                .setNegativeButton("Cancelar", null)
                .show()
            return
        }

        Toast.makeText(this, "Descargando actualización...", Toast.LENGTH_LONG).show()

        Thread {
            try {
                val conexion = java.net.URL(apkUrl).openConnection() as java.net.HttpURLConnection
                // Timeouts are in milliseconds: 20 s to connect and 60 s between reads. Exceeding
                // either raises SocketTimeoutException, which has its own message below.
                conexion.connectTimeout = 20000
                conexion.readTimeout = 60000
                conexion.connect()

                // Any status other than 200 stops here without touching the cached file. The
                // connection is released; the toast reads the status that it already holds.
                if (conexion.responseCode != 200) {
                    runOnUiThread {
                        Toast.makeText(this@InicioActivity, "El servidor no tiene la actualización disponible (código ${conexion.responseCode}).", Toast.LENGTH_LONG).show()
                    }
                    conexion.disconnect()
                    return@Thread
                }

                // A fixed name in cacheDir means each download overwrites the previous one.
                val archivo = File(cacheDir, "tutu_actualizacion.apk")
                conexion.inputStream.use { entrada ->
                    FileOutputStream(archivo).use { salida ->
                        entrada.copyTo(salida)
                    }
                }

                // A file that fails the check is deleted, so it cannot be installed later from the
                // cache.
                if (!apkFirmadoComoEstaApp(archivo)) {
                    archivo.delete()
                    runOnUiThread {
                        Toast.makeText(this@InicioActivity, "La actualización descargada no corresponde a TUTU y no se va a instalar.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }

                runOnUiThread {
                    Toast.makeText(this@InicioActivity, "Descarga lista, abriendo instalador...", Toast.LENGTH_SHORT).show()
                    // The installer is opened inside runOnUiThread because it starts an activity.
                    instalarApkDescargado(archivo)
                }
            } catch (e: java.net.SocketTimeoutException) {
                runOnUiThread {
                    Toast.makeText(this@InicioActivity, "La descarga tardó demasiado (conexión lenta). Probá de nuevo en un rato, o instalala a mano si te pasan el instalador.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@InicioActivity, "No se pudo descargar la actualización (${e.javaClass.simpleName}): ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // Comprueba que el APK descargado sea de este mismo paquete y esté firmado con el certificado de la app instalada.
    @Suppress("DEPRECATION")
    private fun apkFirmadoComoEstaApp(archivo: File): Boolean {
        // Any exception while parsing the archive or looking up certificates returns false, so an
        // unreadable file is treated as not matching.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = packageManager.getPackageArchiveInfo(archivo.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
                if (info.packageName != packageName) return false
                val firma = info.signingInfo ?: return false
                // With several signers, every one of them must be a certificate of the installed
                // app, and an empty signer list fails.
                if (firma.hasMultipleSigners()) {
                    val firmantes = firma.apkContentsSigners ?: return false
                    firmantes.isNotEmpty() && firmantes.all {
                        packageManager.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                } else {
                    // With one signer, the whole certificate lineage is checked, so an APK whose
                    // history includes the installed app's certificate passes even after a key
                    // rotation.
                    val historial = firma.signingCertificateHistory ?: return false
                    historial.any {
                        packageManager.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                }
            } else {
                // Before Android 9 the comparison is exact: the set of signatures in the archive
                // must equal the installed app's set, and the archive's set must be non-empty.
                val info = packageManager.getPackageArchiveInfo(archivo.path, PackageManager.GET_SIGNATURES) ?: return false
                if (info.packageName != packageName) return false
                val firmasApk = info.signatures?.map { it.toCharsString() }?.toSet() ?: return false
                val firmasApp = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.map { it.toCharsString() }?.toSet() ?: return false
                firmasApk.isNotEmpty() && firmasApk == firmasApp
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun instalarApkDescargado(archivo: File) {
        try {
            // getUriForFile throws if no FileProvider is declared with this authority or the cache
            // path is not among its shared paths; that lands in the catch below as a toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", archivo)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI, because it cannot read the
            // app's private cache directly.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo abrir el instalador: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

}
