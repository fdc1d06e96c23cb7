package mx.telvavel.huella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import telefono.Telefono;

/**
 * Tests the login screen against the panel. Empty fields are refused. A good login lists the
 * tenant's employees, and the server and email are kept for a new activity. The panel's errors for
 * a wrong password, a user outside any company and an out-of-range finger index reach the user or
 * the caller.
 */
public class EntrarTest extends ConPanel {

    @Test
    public void camposVaciosPidenCorreoYContrasena() throws Exception {
        orden("tocar Entrar");
        assertTrue(pantalla().contains("Escribe correo y contraseña"));
    }

    @Test
    public void entrarMuestraLosEmpleadosActivosYRecuerdaServidorYCorreo() throws Exception {
        entrar("Admin@Abarrotes.mx", "abarrotes123");
        assertTrue(pantalla().contains("Admin@Abarrotes.mx · 3 empleados"));
        Spinner empleados = (Spinner) Telefono.vistas(app).stream().filter(v -> v instanceof Spinner).findFirst().get();
        assertEquals(3, empleados.getCount());
        assertEquals("1001 · Ana López", empleados.getItemAtPosition(0).toString());
        assertEquals("1004 · Diego Torres", empleados.getItemAtPosition(2).toString());
        // pantalla lists only visible views, so no bracketed Contraseña line means the password
        // field is not shown after login.
        assertFalse(pantalla().contains("[Contraseña"));

        orden("tocar Cerrar sesión");
        assertTrue(pantalla().contains("[Contraseña: ]"));

        // A second activity starts with the server and email already filled in, so these two
        // outlive the first activity, while the password was cleared on logout.
        Activity otra = Robolectric.setupActivity(MainActivity.class);
        assertTrue(Telefono.pantalla(otra).contains("[Servidor: localhost:" + panel.port() + "]\n[Correo del panel: Admin@Abarrotes.mx]"));
    }

    @Test
    public void erroresDelPanelSeMuestranAlEntrar() throws Exception {
        entrar("admin@abarrotes.mx", "mala");
        assertTrue(pantalla().contains("Correo o contraseña incorrectos"));
        entrar("soporte@telvavel.mx", "soporte123");
        assertTrue(pantalla().contains("Este usuario no pertenece a una empresa. Entra con el usuario de la empresa."));

        // Calls Api directly to send finger index 10. The panel rejects it with 422, and ApiError
        // is expected to carry that status and the panel's detail text as its message.
        Api api = new Api("localhost:" + panel.port());
        api.login("admin@abarrotes.mx", "abarrotes123");
        try {
            api.guardarHuella("emp-1", 10, "AAEC");
            throw new AssertionError("no error");
        } catch (Api.ApiError e) {
            assertEquals(422, e.status);
            assertEquals("finger_index debe ir de 0 a 9", e.getMessage());
        }
    }
}
