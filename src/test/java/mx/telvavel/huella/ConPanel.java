/*
 * Gives each app test a Panel on a port the system picks and a fresh MainActivity under
 * Robolectric, and stops the panel after the test. Subclasses drive the screen with the same
 * command lines that Telefono reads, so each step runs exactly as typed at the phone.
 */
package mx.telvavel.huella;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import panel.Panel;
import telefono.Telefono;

/** The app launched in Robolectric beside the panel stand-in on a free port, driven as the phone does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConPanel {

    protected Panel panel;
    protected Activity app;

    @Before
    public void abrir() throws Exception {
        // Port 0 lets the system choose a free port, so tests never clash on a fixed one; entrar
        // reads the chosen port back with panel.port().
        panel = new Panel(0);
        app = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void cerrar() {
        panel.stop();
    }

    protected void orden(String... lineas) throws Exception {
        // Telefono.ordenar waits for the threads each command starts and runs the main looper, so
        // the next line sees the finished screen.
        for (String linea : lineas) Telefono.ordenar(app, linea);
    }

    protected void entrar(String correo, String clave) throws Exception {
        // Fills the fields by their hints and taps the button. The server always points at this
        // test's own panel.
        orden("escribir Servidor localhost:" + panel.port(), "escribir Correo del panel " + correo, "escribir Contraseña " + clave, "tocar Entrar");
    }

    protected String pantalla() {
        return Telefono.pantalla(app);
    }
}
