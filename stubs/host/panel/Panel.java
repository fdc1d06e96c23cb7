package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company panel: an HTTPS server on localhost for the three calls of the app's
 * Api, with users and employees from stubs/panel.json and the key in stubs/panel.p12. Sessions
 * and saved fingerprints live in memory only.
 */
public class Panel {

    private final HttpsServer server;
    private final JSONObject data;
    /** Live sessions: token to user. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** Saved templates: "employee id/finger index" to the template's bytes. */
    private final Map<String, byte[]> fingerprints = new ConcurrentHashMap<>();

    /** Starts the panel on localhost at {@code port}; 0 takes a free one. Run from the project root. */
    public Panel(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/panel.json")), StandardCharsets.UTF_8));
        char[] password = "huella123".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/panel.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The template saved for that employee and finger, or null. */
    public byte[] fingerprint(String employeeId, int finger) {
        return fingerprints.get(employeeId + "/" + finger);
    }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), query = x.getRequestURI().getQuery();
            String auth = x.getRequestHeaders().getFirst("Authorization");
            JSONObject user = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
            JSONObject body = "POST".equals(x.getRequestMethod())
                    ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            if ("/auth/login".equals(path) && body != null) login(x, body);
            else if ("/employees/".equals(path) && query != null && query.startsWith("tenant_id=")) {
                if (user == null || !query.substring(10).equals(user.optString("tenant_id")))
                    answer(x, 401, error("Sesión no válida"));
                else answer(x, 200, employees(user.getString("tenant_id")).toString());
            } else if ("/enrollment/fingerprint/save".equals(path) && body != null) {
                if (user == null) answer(x, 401, error("Sesión no válida"));
                else save(x, user, body);
            } else answer(x, 404, error("No existe " + x.getRequestMethod() + " " + path));
        } catch (Exception e) {
            try { answer(x, 400, error(e.getMessage())); } catch (Exception ignored) { }
        }
    }

    private void login(HttpExchange x, JSONObject body) throws Exception {
        JSONArray users = data.getJSONArray("usuarios");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("email").equals(body.optString("email")) && u.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, u);
                answer(x, 200, new JSONObject().put("access_token", token).put("tenant_id", u.get("tenant_id")).toString());
                return;
            }
        }
        answer(x, 401, error("Credenciales inválidas"));
    }

    private JSONArray employees(String tenant) throws Exception {
        JSONArray all = data.getJSONArray("empleados"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (tenant.equals(e.getString("tenant_id")))
                out.put(new JSONObject().put("id", e.get("id")).put("pin", e.get("pin")).put("name", e.get("name")).put("active", e.get("active")));
        }
        return out;
    }

    private void save(HttpExchange x, JSONObject user, JSONObject body) throws Exception {
        JSONObject employee = null;
        JSONArray own = employees(user.getString("tenant_id"));
        for (int i = 0; i < own.length(); i++)
            if (own.getJSONObject(i).getString("id").equals(body.optString("employee_id"))) employee = own.getJSONObject(i);
        int finger = body.optInt("finger_index", -1);
        byte[] template;
        try { template = Base64.getDecoder().decode(body.optString("template_data")); } catch (IllegalArgumentException e) { template = new byte[0]; }
        if (employee == null) answer(x, 404, error("El empleado no es de esta empresa"));
        else if (finger < 0 || finger > 9) answer(x, 422, error("finger_index debe ir de 0 a 9"));
        else if (template.length == 0) answer(x, 422, error("template_data debe ser Base64 no vacío"));
        else {
            fingerprints.put(employee.getString("id") + "/" + finger, template);
            System.out.println("Panel: huella de " + employee.getString("name") + " (" + employee.getString("id")
                    + "), dedo " + finger + ", " + template.length + " bytes");
            answer(x, 200, new JSONObject().put("message", "Huella guardada").toString());
        }
    }

    private static String error(String detail) throws Exception {
        return new JSONObject().put("detail", detail).toString();
    }

    private static void answer(HttpExchange x, int code, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    /** Starts the panel on https://localhost:8443, or on the port given. */
    public static void main(String[] args) throws Exception {
        Panel panel = new Panel(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Panel en https://localhost:" + panel.port());
    }
}
