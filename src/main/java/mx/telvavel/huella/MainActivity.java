/*
 * Runs a fingerprint enrollment screen, built entirely in code as two panels (login and
 * enrollment) that mostrar swaps. Login runs on a background thread through Api, keeps the
 * resulting session and employee list, and saves the server and email in preferences. Enrollment
 * finds the USB reader by vendor and product id, asks for USB permission through a broadcast
 * handled by receptorUsb, then opens the sensor and starts continuous capture. The capture
 * listener sends preview images to alCapturar and templates to alExtraer, which collects three
 * matching samples and merges them. After a confirmation dialog, subir Base64-encodes the merged
 * template and sends it through Api on a background thread.
 */
package mx.telvavel.huella;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintCaptureListener;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprintreader.FingprintFactory;
import com.quanetia.android.biometric.module.fingerprintreader.ZKFingerService;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App de registro de huellas. Entra con tu panel
 * (servidor / correo / contraseña), elige empleado y dedo, conecta el
 * lector USB con el adaptador OTG y registra 3 muestras. Las 3 se unen en
 * una "coleccion" que el servidor guarda y sube a todos tus checadores.
 */
public class MainActivity extends Activity {

    /**
     * Set only after both login and the employee fetch succeed, and cleared on logout; subir calls
     * it to store the template.
     */
    private Api api;
    private List<Api.Empleado> empleados;

    /**
     * Holds only the server and email between launches; the password is never written here.
     */
    private SharedPreferences prefs;

    // Vistas: pantalla de acceso y pantalla de registro
    private LinearLayout pantallaLogin, pantallaRegistro;
    private EditText txtServidor, txtCorreo, txtPassword;
    private Spinner spEmpleado, spDedo;
    private Button btnLector, btnRegistrar;
    private ImageView imgHuella;
    private TextView lblMuestras, lblEstado, lblEmpresa;

    /** 10 dedos. El indice de cada texto coincide con el codigo del dedo. */
    private static final String[] DEDOS = {
            "Pulgar derecho", "Índice derecho", "Medio derecho", "Anular derecho", "Meñique derecho",
            "Pulgar izquierdo", "Índice izquierdo", "Medio izquierdo", "Anular izquierdo", "Meñique izquierdo" };

    /** Modelos QuaneTia conocidos. */
    private static final int QUANETIA_VID = 6997;
    /**
     * Product ids accepted with QUANETIA_VID; conectarLector stores the matching one in pid, and
     * abrirLector passes it to the sensor factory.
     */
    private static final int[] PIDS = { 288, 292 };

    /**
     * Null whenever no reader is open. alCapturar reads it from the capture callback thread, so it
     * can change under that callback.
     */
    private FingerprintSensor sensor;
    private int pid = 0;
    /**
     * True only after open, listener setup and startCapture all succeeded; cerrarLector stops and
     * closes the sensor only in that case.
     */
    private boolean capturando = false;

    // Estado del registro: se necesitan 3 muestras iguales para unir la huella
    private static final String ACCION_PERMISO = "mx.telvavel.huella.USB_PERMISO";
    /**
     * Gates alExtraer: the reader captures all the time once started, and templates that arrive
     * while this is false are dropped. Only empezarRegistro turns it on; a mismatch or the third
     * sample turns it off.
     */
    private boolean registrando = false;
    /**
     * Number of samples accepted so far (0 to 3), which is also the slot in muestras for the next
     * template.
     */
    private int muestra = 0;
    /**
     * Three fixed 2048-byte slots for the samples; alExtraer copies at most 2048 bytes of each
     * template into its slot.
     */
    private final byte[][] muestras = new byte[3][2048];

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        prefs = getSharedPreferences("lms_huella", MODE_PRIVATE);

        ScrollView raiz = new ScrollView(this);
        LinearLayout principal = vertical();
        principal.setPadding(dp(20), dp(24), dp(20), dp(24));
        raiz.addView(principal);
        // The ScrollView root lets the form scroll when the panels are taller than the screen.
        setContentView(raiz);

        TextView titulo = texto("LMS Huella", 26, true);
        principal.addView(titulo);
        TextView sub = texto("Registra huellas con el lector USB y se envían a todos tus checadores.", 14, false);
        sub.setTextColor(0xFF888888);
        principal.addView(sub);

        construirLogin(principal);
        construirRegistro(principal);
        // The app always starts on the login panel; the enrollment panel appears only after a
        // successful entrar.
        mostrar(false);

        // From API 33 on, a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED still gets the permission reply because conectarLector's intent
        // names this package explicitly.
        IntentFilter f = new IntentFilter(ACCION_PERMISO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receptorUsb, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receptorUsb, f);
    }

    @Override
    protected void onDestroy() {
        // Releases the reader before the activity goes away. The unregister call is wrapped
        // because it throws if the receiver is not registered.
        cerrarLector();
        try { unregisterReceiver(receptorUsb); } catch (Exception ignored) {}
        super.onDestroy();
    }

    // ---- Pantalla de acceso -------------------------------------------------

    private void construirLogin(LinearLayout padre) {
        pantallaLogin = vertical();
        txtServidor = campo("Servidor", false);
        // A fixed host is used as the default until a successful login saves a different server.
        txtServidor.setText(prefs.getString("servidor", "servidor.example"));
        txtCorreo = campo("Correo del panel", false);
        txtCorreo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        txtCorreo.setText(prefs.getString("correo", ""));
        txtPassword = campo("Contraseña", true);

        Button entrar = boton("Entrar");
        entrar.setOnClickListener(v -> entrar());

        pantallaLogin.addView(txtServidor);
        pantallaLogin.addView(txtCorreo);
        pantallaLogin.addView(txtPassword);
        pantallaLogin.addView(entrar);
        padre.addView(pantallaLogin);
    }

    /**
     * The network calls run off the main thread, which Android requires. Fields, preferences and
     * the spinner are updated only inside runOnUiThread after both login and empleados() succeed,
     * so a failed attempt leaves any earlier session untouched. Errors go to aviso, which shows
     * them under the login fields.
     */
    private void entrar() {
        final String servidor = txtServidor.getText().toString();
        final String correo = txtCorreo.getText().toString();
        final String password = txtPassword.getText().toString();
        if (correo.isEmpty() || password.isEmpty()) { aviso("Escribe correo y contraseña"); return; }
        aviso("Entrando…");
        new Thread(() -> {
            try {
                Api a = new Api(servidor);
                a.login(correo, password);
                List<Api.Empleado> lista = a.empleados();
                runOnUiThread(() -> {
                    api = a;
                    empleados = lista;
                    prefs.edit().putString("servidor", servidor).putString("correo", correo).apply();
                    // The password is cleared once it has been used, so it does not stay on
                    // screen.
                    txtPassword.setText("");
                    // ArrayAdapter shows each Empleado through its toString.
                    spEmpleado.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lista));
                    lblEmpresa.setText(correo + " · " + lista.size() + " empleados");
                    mostrar(true);
                    estado("Conecta el lector y pulsa «Conectar lector».");
                });
            } catch (Exception e) { runOnUiThread(() -> aviso(mensaje(e))); }
        }).start();
    }

    // ---- Pantalla de registro ----------------------------------------------

    private void construirRegistro(LinearLayout padre) {
        pantallaRegistro = vertical();
        lblEmpresa = texto("", 13, false); lblEmpresa.setTextColor(0xFF888888);
        pantallaRegistro.addView(lblEmpresa);

        pantallaRegistro.addView(texto("Empleado", 14, true));
        spEmpleado = new Spinner(this);
        pantallaRegistro.addView(spEmpleado);

        pantallaRegistro.addView(texto("Dedo", 14, true));
        spDedo = new Spinner(this);
        spDedo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, DEDOS));
        // The selected position is sent as the finger code, so index 1 ("Índice derecho") is the
        // default finger.
        spDedo.setSelection(1); // índice por defecto
        pantallaRegistro.addView(spDedo);

        btnLector = boton("Conectar lector");
        btnLector.setOnClickListener(v -> conectarLector());
        pantallaRegistro.addView(btnLector);

        imgHuella = new ImageView(this);
        imgHuella.setAdjustViewBounds(true);
        imgHuella.setMaxHeight(dp(220));
        imgHuella.setBackgroundColor(0xFFF1F5F9);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(180), dp(220));
        ip.gravity = Gravity.CENTER_HORIZONTAL; ip.topMargin = dp(12);
        pantallaRegistro.addView(imgHuella, ip);

        lblMuestras = texto("○ ○ ○", 28, true); lblMuestras.setGravity(Gravity.CENTER);
        pantallaRegistro.addView(lblMuestras);

        lblEstado = texto("Conecta el lector al celular con el adaptador OTG.", 15, false);
        lblEstado.setGravity(Gravity.CENTER);
        pantallaRegistro.addView(lblEstado);

        btnRegistrar = boton("Registrar huella");
        btnRegistrar.setEnabled(false);
        btnRegistrar.setOnClickListener(v -> empezarRegistro());
        pantallaRegistro.addView(btnRegistrar);

        Button salir = boton("Cerrar sesión");
        salir.setBackgroundColor(0xFF94A3B8);
        // Logout closes the reader (which also disables the register button), drops the session
        // and returns to the login panel.
        salir.setOnClickListener(v -> { cerrarLector(); api = null; mostrar(false); });
        pantallaRegistro.addView(salir);
        padre.addView(pantallaRegistro);
    }

    private void mostrar(boolean registro) {
        pantallaLogin.setVisibility(registro ? View.GONE : View.VISIBLE);
        pantallaRegistro.setVisibility(registro ? View.VISIBLE : View.GONE);
    }

    // ---- Lector USB ---------------------------------------------------------

    private void conectarLector() {
        // Scans every attached USB device. If several devices match the vendor and a listed
        // product id, the last one found wins, and pid holds its product id.
        UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbDevice objetivo = null;
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (d.getVendorId() == QUANETIA_VID)
                for (int p : PIDS) if (d.getProductId() == p) { objetivo = d; pid = p; }
        }
        if (objetivo == null) { estado("No encuentro el lector. Revisa el adaptador OTG y que el celular lo soporte."); return; }
        // With permission already granted the reader opens at once. Otherwise the system dialog's
        // answer comes back later to receptorUsb.
        if (usb.hasPermission(objetivo)) { abrirLector(); return; }
        // On Android 12 and above, the PendingIntent must be marked mutable so the system can add
        // EXTRA_PERMISSION_GRANTED to the intent.
        PendingIntent intencion = PendingIntent.getBroadcast(this, 0,
                new Intent(ACCION_PERMISO).setPackage(getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        usb.requestPermission(objetivo, intencion);
        estado("Acepta el permiso para usar el lector.");
    }

    private void abrirLector() {
        // Closes any previous sensor first, so pressing the button again or getting a repeated
        // permission reply replaces the reader instead of opening it twice.
        cerrarLector();
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", QUANETIA_VID);
        params.put("param.key.pid", pid);
        sensor = FingprintFactory.createFingerprintSensor(getApplicationContext(), TransportType.USB, params);
        try {
            // Channel 0 is used for every sensor call in this class.
            sensor.open(0);
            sensor.setFingerprintCaptureListener(0, escucha);
            sensor.startCapture(0);
            capturando = true;
            btnRegistrar.setEnabled(true);
            btnLector.setText("Lector conectado ✓");
            estado("Lector listo. Elige empleado y dedo, y pulsa «Registrar huella».");
        } catch (FingerprintException e) {
            // On an open failure the code attempts openAndReboot and ignores its result. The
            // sensor stays assigned with capturando false, so the register button stays disabled
            // and a later cerrarLector only destroys it.
            try { sensor.openAndReboot(0); } catch (FingerprintException ignored) {}
            estado("No se pudo abrir el lector. Desconéctalo, vuelve a conectarlo y pulsa «Conectar lector».");
        }
    }

    private void cerrarLector() {
        if (sensor == null) return;
        // Capture is stopped before the sensor is closed, and only if it was started.
        try { if (capturando) { sensor.stopCapture(0); sensor.close(0); } } catch (FingerprintException ignored) {}
        // The factory's destroy runs even when the sensor never opened, so an abrirLector that
        // failed is also released.
        FingprintFactory.destroy(sensor);
        sensor = null; capturando = false;
        if (btnRegistrar != null) btnRegistrar.setEnabled(false);
        if (btnLector != null) btnLector.setText("Conectar lector");
    }

    private final BroadcastReceiver receptorUsb = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A missing extra counts as denied.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) abrirLector();
            else estado("Sin permiso no puedo usar el lector.");
        }
    };

    // ---- Captura: 3 muestras y union ---------------------------------------

    private final FingerprintCaptureListener escucha = new FingerprintCaptureListener() {
        // Images go to the preview and templates go to enrollment; error callbacks do nothing, so
        // a failed read just waits for the next one.
        @Override public void captureOK(byte[] imagen) { alCapturar(imagen); }
        @Override public void captureError(FingerprintException e) { }
        @Override public void extractOK(byte[] template) { alExtraer(template); }
        @Override public void extractError(int codigo) { }
    };

    private void alCapturar(final byte[] imagen) {
        // A capture callback can still arrive after the reader was closed, and the image size
        // comes from the sensor. The UI thread may null the field meanwhile, so it is read once.
        final FingerprintSensor s = sensor;
        if (s == null) return;
        // The bitmap is built on the callback thread with the sensor's own dimensions; only
        // setting it on the ImageView is posted to the UI thread.
        final Bitmap bmp = ToolUtils.renderCroppedGreyScaleBitmap(imagen, s.getImageWidth(), s.getImageHeight());
        runOnUiThread(() -> imgHuella.setImageBitmap(bmp));
    }

    /**
     * The first sample is stored without a check; each later one must score above zero when
     * verified against the previous sample. Example: with muestra at 1, the new template is
     * checked against muestras[0], copied into muestras[1], and muestra becomes 2; the label then
     * shows "● ● ○" with the prompt "3 de 3". A mismatch stops the run, and empezarRegistro resets
     * the count.
     */
    private void alExtraer(final byte[] template) {
        if (!registrando) return;
        if (muestra > 0) {
            int puntaje = ZKFingerService.verify(muestras[muestra - 1], template);
            if (puntaje <= 0) {
                registrando = false;
                runOnUiThread(() -> { estado("Usa el mismo dedo las 3 veces. Vuelve a intentarlo."); btnRegistrar.setEnabled(true); });
                return;
            }
        }
        System.arraycopy(template, 0, muestras[muestra], 0, Math.min(template.length, 2048));
        // A final copy of the new count is taken so the UI lambda shows this value even if muestra
        // changes before the lambda runs.
        final int listas = muestra + 1;
        muestra = listas;
        if (muestra < 3) {
            runOnUiThread(() -> { lblMuestras.setText(puntos(listas)); estado("Levanta el dedo y vuelve a ponerlo ("
                    + (listas + 1) + " de 3)."); });
            return;
        }
        // Enrollment is switched off before merging, so templates captured while the dialog is
        // open are ignored.
        registrando = false;
        final byte[] union = new byte[2048];
        // merge writes the combined template into union and returns its length; a value of zero or
        // less is treated as failure.
        final int tam = ZKFingerService.merge(muestras[0], muestras[1], muestras[2], union);
        runOnUiThread(() -> {
            lblMuestras.setText(puntos(3));
            if (tam > 0) confirmarGuardar(union, tam);
            else { estado("No se pudieron unir las muestras. Vuelve a intentarlo."); btnRegistrar.setEnabled(true); }
        });
    }

    private void empezarRegistro() {
        // A null selection means the company's employee list is empty.
        if (spEmpleado.getSelectedItem() == null) { estado("No hay empleados en esta empresa."); return; }
        // Resets the count so the next template goes into slot 0, including after a mismatch or a
        // "Repetir".
        registrando = true; muestra = 0;
        lblMuestras.setText("○ ○ ○");
        btnRegistrar.setEnabled(false);
        estado("Pon el dedo en el lector (1 de 3).");
    }

    /**
     * Builds the three-dot progress label. For example, n = 2 gives "● ● ○ " and trim drops the
     * trailing space.
     */
    private static String puntos(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 3; i++) s.append(i < n ? "● " : "○ ");
        return s.toString().trim();
    }

    // ---- Guardar ------------------------------------------------------------

    private void confirmarGuardar(final byte[] union, final int tam) {
        // The employee and finger are read when the dialog opens, only for the message; subir
        // reads the spinners again when it runs.
        final Api.Empleado emp = (Api.Empleado) spEmpleado.getSelectedItem();
        final int dedo = spDedo.getSelectedItemPosition();
        estado("Huella lista. Pulsa «Guardar».");

        // The dialog cannot be dismissed, so the user must choose Guardar or Repetir.
        new AlertDialog.Builder(this)
                .setTitle("Huella lista ✓")
                .setMessage("Se tomaron las 3 muestras.\n\n"
                        + "Empleado: " + emp.nombre + "\n"
                        + "Dedo: " + DEDOS[dedo] + "\n\n"
                        + "¿Guardar y enviar a los checadores?")
                .setPositiveButton("Guardar", (d, w) -> subir(union, tam))
                .setNegativeButton("Repetir", (d, w) -> empezarRegistro())
                .setCancelable(false)
                .show();
    }

    private void reiniciarVista() {
        lblMuestras.setText("○ ○ ○");
        imgHuella.setImageBitmap(null);
        // Registering is re-enabled only while a sensor object exists.
        btnRegistrar.setEnabled(sensor != null);
        estado("Lector listo. Elige empleado y dedo, y pulsa «Registrar huella».");
    }

    /**
     * Sends only the first tam bytes of union, encoded without line breaks. The progress dialog
     * cannot be cancelled while the request runs. "Reintentar" calls subir again with the same
     * merged template, so no new samples are needed after a network failure.
     */
    private void subir(final byte[] union, final int tam) {
        final Api.Empleado emp = (Api.Empleado) spEmpleado.getSelectedItem();
        final int dedo = spDedo.getSelectedItemPosition();
        final String datos = Base64.encodeToString(union, 0, tam, Base64.NO_WRAP);
        estado("Guardando y enviando a los checadores…");

        final ProgressDialog cargando = ProgressDialog.show(this, null,
                "Guardando y enviando a los checadores…", true, false);

        new Thread(() -> {
            try {
                api.guardarHuella(emp.id, dedo, datos);
                runOnUiThread(() -> {
                    cargando.dismiss();
                    estado("✓ Huella de " + emp.nombre + " guardada.");
                    btnRegistrar.setEnabled(true);
                    new AlertDialog.Builder(this)
                            .setTitle("✓ ¡Listo!")
                            .setMessage("La huella de " + emp.nombre + " (" + DEDOS[dedo] + ") se guardó y se "
                                    + "envió a los checadores.\n\nEn unos segundos ya puede checar con ese dedo.\n\n¡Gracias!")
                            .setPositiveButton("Terminar", (d, w) -> reiniciarVista())
                            .setNegativeButton("Registrar otro dedo", (d, w) -> { reiniciarVista(); empezarRegistro(); })
                            .setCancelable(false)
                            .show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    cargando.dismiss();
                    estado("✗ No se guardó: " + mensaje(e));
                    btnRegistrar.setEnabled(true);
                    new AlertDialog.Builder(this)
                            .setTitle("✗ No se guardó")
                            .setMessage(mensaje(e) + "\n\nRevisa el internet y vuelve a intentarlo.")
                            .setPositiveButton("Reintentar", (d, w) -> subir(union, tam))
                            .setNegativeButton("Cancelar", (d, w) -> reiniciarVista())
                            .setCancelable(false)
                            .show();
                });
            }
        }).start();
    }

    // ---- Utilidades de interfaz --------------------------------------------

    private void estado(String s) { lblEstado.setText(s); }
    /**
     * On the login panel, the first call creates a TextView tagged "aviso" under the fields and
     * later calls reuse it; on the enrollment panel the text goes to the status label.
     */
    private void aviso(String s) {
        // En el login muestra el aviso bajo los campos
        if (pantallaLogin.getVisibility() == View.VISIBLE) {
            TextView t = pantallaLogin.findViewWithTag("aviso");
            if (t == null) { t = texto("", 14, false); t.setTag("aviso"); pantallaLogin.addView(t); }
            t.setText(s);
        } else estado(s);
    }

    /**
     * Messages from Api.ApiError are shown as they are, and a host lookup failure gets a friendly
     * text. Any other exception shows its class name and message.
     */
    private static String mensaje(Exception e) {
        if (e instanceof Api.ApiError) return e.getMessage();
        if (e instanceof UnknownHostException) return "Sin internet o servidor incorrecto";
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    private TextView texto(String s, int sp, boolean grueso) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setPadding(0, dp(8), 0, dp(4));
        if (grueso) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private EditText campo(String pista, boolean clave) {
        EditText e = new EditText(this);
        e.setHint(pista); e.setSingleLine(true);
        if (clave) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    private Button boton(String texto) {
        Button b = new Button(this);
        b.setText(texto); b.setAllCaps(false); b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(0xFF0F2C59);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        p.topMargin = dp(12); b.setLayoutParams(p);
        return b;
    }

    private LinearLayout vertical() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.625, dp(20)
     * = 52.5, which rounds to 53 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
