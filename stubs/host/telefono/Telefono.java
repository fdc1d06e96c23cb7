package telefono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetia.android.biometric.module.fingerprintreader.FingerprintSensor;

import mx.telvavel.huella.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the phone: runs the app's MainActivity in Robolectric and does the phone's part (the
 * touch screen, the USB port, a finger on the reader) through commands typed on standard input,
 * one a line, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Telefono {

    private static final int[] BOTONES = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };

    /** The reader that conectar plugged in, or null. */
    private static UsbDevice lector;

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Telefono.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void usar() throws Exception {
        Activity app = Robolectric.setupActivity(MainActivity.class);
        System.out.println(pantalla(app));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linea; (linea = in.readLine()) != null && !linea.trim().equals("salir"); ) {
            if (linea.trim().isEmpty()) continue;
            try { ordenar(app, linea.trim()); } catch (IllegalArgumentException e) { System.out.println(e.getMessage()); }
            System.out.println(pantalla(app));
        }
    }

    /**
     * Runs one command, then waits for the threads it started (the app's own, named Thread-N by
     * Java), running the main looper meanwhile.
     */
    public static void ordenar(Activity app, String linea) throws Exception {
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        String[] partes = linea.split(" ", 2);
        String resto = partes.length > 1 ? partes[1].trim() : "";
        switch (partes[0]) {
            case "pantalla": break;
            case "escribir": escribir(app, resto); break;
            case "tocar": tocar(app, resto); break;
            case "elegir": elegir(app, resto); break;
            case "conectar": conectar(app, resto.isEmpty() ? 288 : Integer.parseInt(resto)); break;
            case "desconectar": desconectar(app); break;
            case "permiso":
                if (!resto.equals("si") && !resto.equals("no")) throw new IllegalArgumentException("Usa: permiso si|no");
                permiso(app, resto.equals("si"));
                break;
            case "dedo": FingerprintSensor.placeFinger(Integer.parseInt(resto)); break;
            default: throw new IllegalArgumentException("No conozco la orden «" + partes[0] + "». Órdenes: pantalla, escribir, "
                    + "tocar, elegir, conectar, desconectar, permiso, dedo, salir.");
        }
        // A dialog's button acts only once the main looper runs, so the looper runs before each look.
        for (long fin = System.currentTimeMillis() + 60000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > fin || Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> !antes.contains(t) && t.getName().startsWith("Thread-") && t.isAlive())) break;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views shown, in screen order. */
    public static List<View> vistas(Activity app) {
        List<View> out = new ArrayList<>();
        juntar(app.getWindow().getDecorView(), out);
        return out;
    }

    private static void juntar(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), out);
    }

    /** The alert dialog that is open, or null. */
    public static AlertDialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static String pantalla(Activity app) {
        StringBuilder s = new StringBuilder("------------------------------\n");
        for (View v : vistas(app)) {
            if (v instanceof EditText) s.append("[").append(((EditText) v).getHint()).append(": ").append(((EditText) v).getText()).append("]\n");
            else if (v instanceof Button) s.append("(").append(((Button) v).getText()).append(v.isEnabled() ? ")\n" : ") apagado\n");
            else if (v instanceof TextView && ((TextView) v).length() > 0) s.append(((TextView) v).getText()).append("\n");
            else if (v instanceof Spinner) s.append("< ").append(((Spinner) v).getSelectedItem()).append(" >\n");
            else if (v instanceof ImageView) {
                Bitmap b = ((ImageView) v).getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() : null;
                s.append(b == null ? "{sin imagen}\n" : "{imagen " + b.getWidth() + "x" + b.getHeight() + "}\n");
            }
        }
        AlertDialog d = dialogo();
        if (d != null) {
            s.append("=== ").append(shadowOf(d).getTitle()).append(" ===\n").append(shadowOf(d).getMessage()).append("\n");
            for (int b : BOTONES)
                if (d.getButton(b) != null && d.getButton(b).getVisibility() == View.VISIBLE) s.append("(").append(d.getButton(b).getText()).append(") ");
            s.append("\n");
        }
        return s.toString();
    }

    /** Types into the field whose hint starts the text; what follows the hint is the new value. */
    public static void escribir(Activity app, String resto) {
        for (View v : vistas(app)) {
            if (!(v instanceof EditText)) continue;
            String pista = String.valueOf(((EditText) v).getHint());
            if (resto.equals(pista) || resto.startsWith(pista + " ")) { ((EditText) v).setText(resto.substring(pista.length()).trim()); return; }
        }
        throw new IllegalArgumentException("No hay un campo «" + resto + "» en la pantalla.");
    }

    /** Taps the open dialog's button with that text or, with no dialog open, the screen's. */
    public static void tocar(Activity app, String texto) {
        List<View> botones = new ArrayList<>();
        AlertDialog d = dialogo();
        if (d != null) for (int b : BOTONES) botones.add(d.getButton(b));
        else botones = vistas(app);
        for (View v : botones) {
            if (!(v instanceof Button) || v.getVisibility() != View.VISIBLE || !texto.equals(((Button) v).getText().toString())) continue;
            if (!v.isEnabled()) throw new IllegalArgumentException("El botón «" + texto + "» está apagado.");
            v.performClick();
            return;
        }
        throw new IllegalArgumentException("No hay un botón «" + texto + "» en la pantalla.");
    }

    public static void elegir(Activity app, String texto) {
        for (View v : vistas(app)) {
            if (!(v instanceof Spinner)) continue;
            Spinner s = (Spinner) v;
            for (int i = 0; i < s.getCount(); i++) if (texto.equals(String.valueOf(s.getItemAtPosition(i)))) { s.setSelection(i); return; }
        }
        throw new IllegalArgumentException("Ninguna lista tiene «" + texto + "».");
    }

    /** Plugs the reader (vendor 6997) into the USB port, without permission. */
    public static void conectar(Context app, int pid) {
        desconectar(app);
        lector = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(lector, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(lector, "mVendorId", 6997);
        ReflectionHelpers.setField(lector, "mProductId", pid);
        shadowOf(usb(app)).addOrUpdateUsbDevice(lector, false);
    }

    public static void desconectar(Context app) {
        if (lector != null) shadowOf(usb(app)).removeUsbDevice(lector);
        lector = null;
    }

    /** Answers the app's permission request with its own broadcast; si also grants the plugged reader. */
    public static void permiso(Context app, boolean si) {
        if (si && lector != null) shadowOf(usb(app)).addOrUpdateUsbDevice(lector, true);
        String accion = ReflectionHelpers.getStaticField(MainActivity.class, "ACCION_PERMISO");
        // Unlike Android, whose permission reply carries the reader as UsbManager.EXTRA_DEVICE as
        // well as EXTRA_PERMISSION_GRANTED, this broadcast carries only the grant flag, and it
        // goes out even when the app has made no request.
        app.sendBroadcast(new Intent(accion).setPackage(app.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, si));
    }

    private static UsbManager usb(Context app) {
        return (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }
}
