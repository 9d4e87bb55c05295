package com.zalrotro.tutu

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.zalrotro.tutu.servidor.ServidorTutu
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Base de los tests: cada uno levanta su propio servidor de prueba y apunta la app a él.
abstract class ConServidor {
    lateinit var servidor: ServidorTutu
    val app: Application get() = RuntimeEnvironment.getApplication()

    open fun datos(): String = File("stubs/datos.json").readText()

    @Before
    fun iniciarServidor() {
        servidor = ServidorTutu(datos()).iniciar()
        System.setProperty("tutu.servidor", servidor.url)
        System.setProperty("tutu.mapas", servidor.url)
    }

    @After
    fun detenerServidor() = servidor.detener()

    // Llama al servidor de prueba como lo haría otra app (cliente u otro chofer)
    fun llamar(ruta: String, cuerpo: JSONObject? = null): String {
        val conn = URL("${servidor.url}/api2/tutu/$ruta").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write((cuerpo ?: JSONObject()).toString().toByteArray()) }
        return conn.inputStream.bufferedReader().readText()
    }

    fun recibio(texto: String) = servidor.recibidos.any { it.contains(texto) }

    fun siguiente(): Intent? = shadowOf(app).nextStartedActivity
}

// Deja correr el looper principal hasta que se cumpla la condición (los hilos de red vuelven por él).
fun esperar(condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + 10_000
    while (!condicion()) {
        check(System.currentTimeMillis() < limite) { "La condición no se cumplió a tiempo" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()
