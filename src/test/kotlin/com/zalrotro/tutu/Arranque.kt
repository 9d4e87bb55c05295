/*
 * Starts a test ServidorTutu and points both server properties at it. It then opens
 * InicioActivity, lets 4 s of virtual main-looper time pass and prints the visible view tree as
 * text. The activity runs against the test server as it would against the real one.
 */
package com.zalrotro.tutu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.zalrotro.tutu.servidor.ServidorTutu
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Ejemplo de arranque (mvn -B test -Dtest=Arranque): levanta el servidor de prueba con
// stubs/datos.json, abre la bienvenida como lo hace el lanzador y muestra lo que queda en pantalla.
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun arrancar() {
        val servidor = ServidorTutu().iniciar()
        System.setProperty("tutu.servidor", servidor.url)
        System.setProperty("tutu.mapas", servidor.url)
        val inicio = Robolectric.buildActivity(InicioActivity::class.java).setup().get()
        // Advances Robolectric's virtual clock, not real time, so delayed work posted by the
        // welcome screen runs before the dump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        // An invisible view is skipped together with everything inside it. Button is matched
        // before TextView because Button is a TextView subclass and would otherwise print without
        // brackets.
        fun mostrar(vista: View) {
            if (vista.visibility != View.VISIBLE) return
            when (vista) {
                is Button -> println("[ ${vista.text} ]")
                is TextView -> println(vista.text)
                is ImageView -> println("(logo)")
                is ViewGroup -> for (i in 0 until vista.childCount) mostrar(vista.getChildAt(i))
            }
        }
        // Heading with the application label as the package manager reports it.
        println("===== ${inicio.packageManager.getApplicationLabel(inicio.applicationInfo)} =====")
        mostrar(inicio.findViewById(android.R.id.content))
        // Stops the server so its port is released when the test ends.
        servidor.detener()
    }
}
