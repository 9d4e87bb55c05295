/*
 * Logs a driver in against the server and then walks them through required screens before opening
 * the map. The login button posts the typed user and password as JSON on a background thread. It
 * saves the returned id in the "TUTU" preferences and records in the three pending fields whether
 * terms and a profile photo are still missing. continuarFlujoLogin reads those fields, and each
 * launcher's callback clears its flag and calls it again until the map opens. Location tracking
 * reads the same stored id to post each fix and to ask the server about the driver's trip.
 */
package com.zalrotro.tutu

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Id from the last successful login, passed to the terms and photo screens; it stays 0 until a
     * login succeeds.
     */
    private var idChoferPendiente: Int = 0
    /**
     * Set from the login response and cleared only by a RESULT_OK from the matching screen, so
     * continuarFlujoLogin keeps sending the driver back to a screen until it reports success.
     */
    private var necesitaAceptarTerminos: Boolean = false
    private var necesitaFoto: Boolean = false

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. On RESULT_OK it clears the terms flag and resumes the flow, which then goes to the
     * photo or the map. Any other result leaves the flag set, and the driver stays on the login
     * screen with a notice.
     */
    private val terminosObligatoriosLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultado ->
        if (resultado.resultCode == RESULT_OK) {
            necesitaAceptarTerminos = false
            continuarFlujoLogin()
        } else {
            Toast.makeText(
                this,
                "Necesitás aceptar los Términos y Condiciones para poder usar TUTU.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Same pattern for the photo step. On success the flow can only reach the map, because this
     * screen is launched only when the terms flag is already false.
     */
    private val fotoObligatoriaLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultado ->
        if (resultado.resultCode == RESULT_OK) {
            necesitaFoto = false
            continuarFlujoLogin()
        } else {
            Toast.makeText(
                this,
                "Necesitás completar tu foto de perfil para poder usar TUTU.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val txtUsuario = findViewById<EditText>(R.id.txtUsuario)
        val txtPassword = findViewById<EditText>(R.id.txtPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        // Assigned here so the lateinit field is set before iniciarTracking or onPause use it.
        fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(this)

        btnLogin.setOnClickListener {

            // Read on the UI thread before the worker thread starts, since views must be touched
            // from the main thread.
            val usuario = txtUsuario.text.toString()
            val password = txtPassword.text.toString()

            // Network calls can't run on the main thread, so the request runs on a plain thread
            // and every UI update goes back through runOnUiThread.
            Thread {

                try {

                    val url = URL("${ConfigServidor.servidor}/api2/tutu/login")

                    val json = JSONObject()
                    json.put("Usuario", usuario)
                    json.put("Password", password)

                    val conn = url.openConnection() as HttpURLConnection

                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true

                    // Closing the writer finishes the request body. Reading inputStream afterwards
                    // throws for an HTTP error status, so a rejected call lands in the catch
                    // rather than in the ok check.
                    OutputStreamWriter(conn.outputStream).use { writer ->

                        writer.write(json.toString())
                        writer.flush()
                    }

                    val response =
                        BufferedReader(
                            InputStreamReader(conn.inputStream)
                        ).use { it.readText() }

                    // Se lee dentro del try: una respuesta que no es JSON, o sin "ok" (o sin "id"
                    // cuando entra), termina en el aviso de error y no en la pantalla.
                    val res =
                        JSONObject(response)
                    // Example: {"ok":false} gives id 0 without reading "id"; {"ok":true,"id":42}
                    // gives 42.
                    val ok = res.getBoolean("ok")
                    val id = if (ok) res.getInt("id") else 0

                    runOnUiThread {

                        if (ok) {

                            // Guardar ID en SharedPreferences
                            val prefs = getSharedPreferences(
                                "TUTU",
                                MODE_PRIVATE
                            )

                            // Stored before any navigation so enviarUbicacion and consultarMiViaje
                            // can find the id later; apply writes in the background.
                            prefs.edit().putInt("id", id).apply()

                            Toast.makeText(
                                this,
                                "Bienvenido",
                                Toast.LENGTH_LONG
                            ).show()

                            idChoferPendiente = id
                            // Missing keys count as false, so a response without "aceptoTerminos"
                            // or "tieneFoto" sends the driver through that screen.
                            necesitaAceptarTerminos = !res.optBoolean("aceptoTerminos", false)
                            necesitaFoto = !res.optBoolean("tieneFoto", false)

                            continuarFlujoLogin()

                        } else {

                            Toast.makeText(
                                this,
                                "Login incorrecto",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                } catch (e: Exception) {

                    // Any failure, from opening the connection to parsing the reply, ends here and
                    // shows the exception's own message.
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

        iniciarAnimacionesLogin()
    }

    /**
     * Fades and scales the logo in, then brings the two fields and the button to full opacity and
     * zero vertical offset one after another. Their starting alpha and offset are not set here.
     */
    private fun iniciarAnimacionesLogin() {
        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        val campoUsuario = findViewById<View>(R.id.campoUsuario)
        val campoPassword = findViewById<View>(R.id.campoPassword)
        val btnLogin = findViewById<View>(R.id.btnLogin)

        imgLogo.alpha = 0f
        imgLogo.scaleX = 0.85f
        imgLogo.scaleY = 0.85f

        imgLogo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(100)
            .setDuration(550)
            .setInterpolator(DecelerateInterpolator())
            .start()

        val campos = listOf(campoUsuario, campoPassword, btnLogin)
        // Example: indexes 0, 1 and 2 start at 500, 610 and 720 ms, so they overlap the end of the
        // logo animation, which finishes at 650 ms.
        campos.forEachIndexed { indice, campo ->
            campo.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(500L + indice * 110L)
                .setDuration(380)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * Single decision point, re-entered after each required screen returns. Terms come before the
     * photo, and the map opens only when neither is pending. Each call launches at most one
     * screen.
     */
    fun continuarFlujoLogin() {
        if (necesitaAceptarTerminos) {
            val intent = Intent(this, TerminosActivity::class.java).apply {
                putExtra(TerminosActivity.EXTRA_CHOFER_ID, idChoferPendiente)
            }
            terminosObligatoriosLauncher.launch(intent)
        } else if (necesitaFoto) {
            val intent = Intent(this, FotoChoferActivity::class.java).apply {
                putExtra(FotoChoferActivity.EXTRA_CHOFER_ID, idChoferPendiente)
            }
            fotoObligatoriaLauncher.launch(intent)
        } else {
            abrirMapa()
        }
    }

    fun abrirMapa() {
        // This activity is not finished here, so it stays in the back stack under the map.
        startActivity(Intent(this, MapaActivity::class.java))
    }

    lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set only by iniciarTracking once permission is held; onPause checks isInitialized before
     * removing it.
     */
    lateinit var locationCallback: LocationCallback
    /**
     * Without fine location permission it only asks for it and returns without requesting updates.
     * Tracking starts only on a later call made once permission is held.
     */
    fun iniciarTracking() {

        if (checkSelfPermission(

                Manifest.permission.ACCESS_FINE_LOCATION

            )

            != PackageManager.PERMISSION_GRANTED

        ) {

            requestPermissions(

                arrayOf(

                    Manifest.permission.ACCESS_FINE_LOCATION,

                    Manifest.permission.ACCESS_COARSE_LOCATION

                ),

                1

            )

            return
        }

        // Asks for updates about every 5 s, accepts them as often as every 3 s, and uses high
        // accuracy.
        val request =

            LocationRequest.create().apply {

                interval = 5000

                fastestInterval = 3000

                priority =

                    LocationRequest.PRIORITY_HIGH_ACCURACY
            }

        // Each delivered location posts the position and then checks for an assigned trip, each on
        // its own thread, so a batch of n locations starts 2n threads.
        locationCallback =

            object : LocationCallback() {

                override fun onLocationResult(

                    result: LocationResult

                ) {

                    for (

                        location in
                        result.locations

                    ) {

                        val lat = location.latitude

                        val lng = location.longitude

                        // Feedback visual NO silencioso

                        Toast.makeText(

                            this@MainActivity,

                            "GPS OK",

                            Toast.LENGTH_SHORT

                        ).show()

                        enviarUbicacion(lat, lng)
                        consultarMiViaje()
                    }
                }
            }

        // Passing mainLooper delivers callbacks on the main thread, which is why the callback can
        // show a Toast directly.
        fusedLocationClient
            .requestLocationUpdates(

                request,

                locationCallback,

                mainLooper

            )
    }

    /**
     * Posts one position for the stored driver id on a background thread, showing the id and then
     * the server's reply as toasts.
     */
    fun enviarUbicacion(lat: Double, lng: Double) {

        Thread {

            try {

                val url =

                    URL("${ConfigServidor.servidor}/api2/tutu/ubicacion")

                val prefs =

                    getSharedPreferences(

                        "TUTU",

                        MODE_PRIVATE

                    )

                val choferId =

                    prefs.getInt("id", 0)
                runOnUiThread {
                    Toast.makeText(this, "ID: ${choferId}", Toast.LENGTH_SHORT).show()
                }

                // An id of 0 is getInt's default, meaning no login was stored, so nothing is sent;
                // the id toast above is still shown.
                if (choferId == 0) return@Thread

                val json =

                    JSONObject()

                json.put("ChoferId", choferId)

                json.put("Latitud", lat)

                json.put("Longitud", lng)

                val conn =

                    url.openConnection()
                            as HttpURLConnection

                conn.requestMethod = "POST"

                conn.setRequestProperty(

                    "Content-Type",

                    "application/json"

                )

                conn.doOutput = true

                OutputStreamWriter(
                    conn.outputStream
                ).use { writer ->

                    writer.write(json.toString())

                    writer.flush()
                }

                // Non-2xx replies are read from errorStream, so their body is shown after "RESP:"
                // instead of ending in the catch.
                val respuestaStream =
                    if (conn.responseCode in 200..299)
                        conn.inputStream
                    else
                        conn.errorStream

                val respuesta =
                    BufferedReader(
                        InputStreamReader(respuestaStream)
                    ).use { it.readText() }

                runOnUiThread {
                    Toast.makeText(this, "RESP: $respuesta", Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {

                runOnUiThread {

                    Toast.makeText(
                        this,
                        "ERROR: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }

            }

        }.start()
    }

    /**
     * Removing the callback on pause stops updates from arriving while the activity is not in the
     * foreground.
     */
    override fun onPause() {

        super.onPause()

        if (

            ::locationCallback.isInitialized

        ) {

            fusedLocationClient
                .removeLocationUpdates(

                    locationCallback

                )
        }
    }

    /**
     * Asks the server whether the stored driver has a trip; the request is sent even when the
     * stored id is 0.
     */
    fun consultarMiViaje() {

        Thread {

            try {

                val prefs = getSharedPreferences(

                    "TUTU",

                    MODE_PRIVATE

                )

                val choferId =

                    prefs.getInt(
                        "id",
                        0
                    )

                val url =

                    URL(
                        "${ConfigServidor.servidor}/api2/tutu/miviaje?choferId=$choferId"
                    )

                // readBytes performs a GET and reads the whole body. It throws on HTTP errors, and
                // the empty catch below drops those failures with no message.
                val respuesta =
                    url
                            .readBytes()
                            .toString(
                                    Charsets.UTF_8
                            )

                runOnUiThread {

                    // Plain text match: only the exact form "ok":true with no space triggers the
                    // notice, and a reply with "ok": true does not.
                    if (

                        respuesta.contains(
                            "\"ok\":true"
                        )

                    ) {

                        Toast.makeText(

                            this,

                            "TIENES UN VIAJE",

                            Toast.LENGTH_LONG

                        ).show()
                    }
                }

            } catch (

                ignored: Exception

            ) {
            }

        }.start()
    }
}
