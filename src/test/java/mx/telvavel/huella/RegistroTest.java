package mx.telvavel.huella;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.quanetia.android.biometric.module.fingerprintreader.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprintreader.ZKFingerService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import panel.Panel;
import telefono.Telefono;

/**
 * Tests the enrollment flow. Each test logs in, plugs a reader and grants permission through
 * Telefono commands, places fingers with dedo, and then checks the screen, the shown image, the
 * three samples the activity keeps and what the panel stored. The panel's saved templates are the
 * end point the last steps are checked against.
 */
public class RegistroTest extends ConPanel {

    private void conectado() throws Exception {
        entrar("admin@abarrotes.mx", "abarrotes123");
        // conectar with no number plugs product 288. permiso si grants it and sends the app's own
        // permission broadcast.
        orden("conectar", "tocar Conectar lector", "permiso si");
    }

    private void tresMuestras() throws Exception {
        conectado();
        // Three touches of finger 4 share one ridge pattern but each lands shifted and noisy, and
        // the app is expected to accept them as one finger. Medio derecho later shows up at the
        // panel as finger index 2.
        orden("elegir 1002 · Beto Ruiz", "elegir Medio derecho", "tocar Registrar huella", "dedo 4", "dedo 4", "dedo 4");
    }

    @Test
    public void conectarPidePermisoYAbreElLector() throws Exception {
        entrar("admin@abarrotes.mx", "abarrotes123");
        // The permission is only requested here, not answered, so the screen is expected to ask
        // the user to accept it.
        orden("conectar", "tocar Conectar lector");
        assertTrue(pantalla().contains("Acepta el permiso para usar el lector."));
        orden("permiso no");
        assertTrue(pantalla().contains("Sin permiso no puedo usar el lector."));
        // After a refusal the button must work again: a second tap followed by a grant opens the
        // reader.
        orden("tocar Conectar lector", "permiso si");
        assertTrue(pantalla().contains("(Lector conectado ✓)\n"));
        assertTrue(pantalla().contains("(Registrar huella)\n"));
    }

    @Test
    public void sinLectorOSiNoAbreAvisa() throws Exception {
        entrar("admin@abarrotes.mx", "abarrotes123");
        // No conectar has run yet, so the USB device list holds no reader.
        orden("tocar Conectar lector");
        assertTrue(pantalla().contains("No encuentro el lector."));
        // Product 292 is plugged and permission is requested, then the reader is unplugged.
        // permiso si then has no reader to grant but still broadcasts granted, so opening fails,
        // and the screen offers Conectar lector again with Registrar huella off.
        orden("conectar 292", "tocar Conectar lector", "desconectar", "permiso si");
        assertTrue(pantalla().contains("No se pudo abrir el lector."));
        assertTrue(pantalla().contains("(Conectar lector)\n"));
        assertTrue(pantalla().contains("(Registrar huella) apagado"));
    }

    @Test
    public void cadaCapturaSeVeEnLaImagen() throws Exception {
        conectado();
        // Capture is expected to run as soon as the reader is connected, so one dedo without
        // Registrar huella already fills the image.
        orden("dedo 1");
        // Reads the activity's private sensor field to compare the bitmap with the size the sensor
        // reports, 256 by 352.
        FingerprintSensor sensor = ReflectionHelpers.getField(app, "sensor");
        ImageView imagen = (ImageView) Telefono.vistas(app).stream().filter(v -> v instanceof ImageView).findFirst().get();
        Bitmap bmp = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        assertEquals(sensor.getImageWidth(), bmp.getWidth());
        assertEquals(sensor.getImageHeight(), bmp.getHeight());
    }

    @Test
    public void tresToquesDelMismoDedoDanLaHuella() throws Exception {
        tresMuestras();
        assertTrue(pantalla().contains("● ● ●"));
        // Everything from the first === on is the dialog part that pantalla appends after the
        // views.
        String dialogo = pantalla().substring(pantalla().indexOf("==="));
        assertTrue(dialogo.contains("=== Huella lista ✓ ==="));
        assertTrue(dialogo.contains("Empleado: Beto Ruiz\nDedo: Medio derecho"));
    }

    @Test
    public void otroDedoOEmpresaSinEmpleadosDetienenElRegistro() throws Exception {
        conectado();
        // Fingers 4 and 5 have different ridge patterns, so the second sample is expected to be
        // rejected and the button enabled again for a new try.
        orden("tocar Registrar huella", "dedo 4", "dedo 5");
        assertTrue(pantalla().contains("Usa el mismo dedo las 3 veces. Vuelve a intentarlo."));
        assertTrue(pantalla().contains("(Registrar huella)\n"));

        orden("tocar Cerrar sesión");
        // A login whose company is expected to have no employees, so enrollment cannot start.
        entrar("admin@taller.mx", "taller123");
        orden("tocar Conectar lector", "permiso si", "tocar Registrar huella");
        assertTrue(pantalla().contains("No hay empleados en esta empresa."));
    }

    @Test
    public void guardarDejaLaHuellaUnidaEnElPanel() throws Exception {
        tresMuestras();
        // Takes the activity's three stored samples and merges them with ZKFingerService.merge
        // into a 2048-byte buffer. The returned size trims the buffer, and the panel must hold
        // exactly those bytes.
        byte[][] muestras = ReflectionHelpers.getField(app, "muestras");
        byte[] union = new byte[2048];
        int tam = ZKFingerService.merge(muestras[0], muestras[1], muestras[2], union);
        orden("tocar Guardar");
        // The test expects the second employee to be saved as emp-2 and Medio derecho as finger
        // index 2.
        assertArrayEquals(Arrays.copyOf(union, tam), panel.fingerprint("emp-2", 2));
        assertTrue(pantalla().contains("=== ✓ ¡Listo! ==="));
    }

    @Test
    public void guardarConLaSesionVencidaDejaReintentar() throws Exception {
        tresMuestras();
        int puerto = panel.port();
        // A new Panel on the same port starts with no sessions, so the app's token is unknown. The
        // save then gets 401, which the app is expected to show as an expired session.
        panel.stop();
        panel = new Panel(puerto);
        orden("tocar Guardar");
        AlertDialog fallo = Telefono.dialogo();
        assertEquals("✗ No se guardó", shadowOf(fallo).getTitle().toString());
        assertTrue(shadowOf(fallo).getMessage().toString().startsWith("La sesión venció. Vuelve a entrar."));
        // Reintentar must bring up a new failure dialog rather than keep the old one. Nothing is
        // saved because the session is still unknown.
        orden("tocar Reintentar");
        assertNotSame(fallo, Telefono.dialogo());
        assertEquals("✗ No se guardó", shadowOf(Telefono.dialogo()).getTitle().toString());
        assertNull(panel.fingerprint("emp-2", 2));
    }

    @Test
    public void cerrarSesionSueltaElLector() throws Exception {
        conectado();
        orden("tocar Cerrar sesión");
        // Logging out returns to the login screen. After logging in again the reader is no longer
        // connected, and a finger leaves the image empty.
        assertTrue(pantalla().contains("(Entrar)"));
        entrar("admin@abarrotes.mx", "abarrotes123");
        assertTrue(pantalla().contains("(Conectar lector)\n"));
        assertTrue(pantalla().contains("(Registrar huella) apagado"));
        orden("dedo 1");
        assertTrue(pantalla().contains("{sin imagen}"));
    }
}
