/*
 * Talks to a JSON HTTP API over HTTPS to log in, list the employees of the user's tenant and
 * upload fingerprint templates. login must succeed first, because it stores the bearer token and
 * tenant id that request and empleados use. Every call goes through request, which adds headers,
 * sends an optional UTF-8 JSON body and returns the response text. For an error status, request
 * throws ApiError with the status code and a readable message.
 */
package mx.telvavel.huella;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente minimo del API. HTTP puro (HttpURLConnection).
 */
public class Api {
  private final String base;
  private String token;
  private String tenantId;

  public static class Empleado {
    public final String id, pin, nombre;
    Empleado(String id, String pin, String nombre) { this.id = id; this.pin = pin; this.nombre = nombre; }
    @Override public String toString() { return pin + " \u00b7 " + nombre; }
  }

  public static class ApiError extends Exception {
    public final int status;
    public ApiError(int status, String msg) { super(msg); this.status = status; }
  }

  public Api(String base) {
    String b = base.trim();
    while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
    if (!b.startsWith("https://")) b = "https://" + b.replaceFirst("^https?://", "");
    this.base = b;
  }

  private static String leer(InputStream in) throws Exception {
    if (in == null) return "";
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // The loop reads until read returns 0 or -1, and the stream is closed even if reading fails.
    try { while ((n = in.read(buf)) > 0) o.write(buf, 0, n); } finally { in.close(); }
    return o.toString("UTF-8");
  }

  private String request(String method, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    c.setRequestProperty("Accept", "application/json");
    if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
    }
    int code = c.getResponseCode();
    // For codes of 400 and above the body comes from the error stream, which can be null when the
    // server sent no body; leer turns null into an empty string.
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    String resp;
    try { resp = leer(in); } finally { c.disconnect(); }
    if (code >= 400) {
      String msg = resp;
      // If the body is JSON with a "detail" field, that text is the message; otherwise the raw
      // body is kept.
      try { msg = new JSONObject(resp).optString("detail", resp); } catch (Exception e) {}
      // A 401 always gets a fixed message: wrong credentials under /auth paths, and an expired
      // session everywhere else.
      if (code == 401) msg = path.startsWith("/auth") ? "Correo o contrase\u00f1a incorrectos" : "La sesi\u00f3n venci\u00f3. Vuelve a entrar.";
      throw new ApiError(code, msg);
    }
    return resp;
  }

  /** Empleados activos del tenant. */
  public List<Empleado> empleados() throws Exception {
    // The tenant id comes from login; before login it is null, and string concatenation inserts
    // the text "null" into the query.
    String r = request("GET", "/employees/?tenant_id=" + tenantId, null);
    JSONArray arr = new JSONArray(r);
    List<Empleado> out = new ArrayList<>();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject e = arr.getJSONObject(i);
      // An employee is skipped only when "active" is present and false. A missing flag counts as
      // active.
      if (e.has("active") && !e.optBoolean("active", true)) continue;
      out.add(new Empleado(e.getString("id"), e.optString("pin"), e.optString("name")));
    }
    return out;
  }

  /** POST /enrollment/fingerprint/save */
  public String guardarHuella(String employeeId, int fingerIndex, String templateB64) throws Exception {
    JSONObject body = new JSONObject();
    body.put("employee_id", employeeId);
    body.put("finger_index", fingerIndex);
    body.put("template_data", templateB64);
    String r = request("POST", "/enrollment/fingerprint/save", body.toString());
    return new JSONObject(r).optString("message", "Huella guardada");
  }

  public String getTenantId() { return tenantId; }

  public void login(String email, String password) throws Exception {
    JSONObject body = new JSONObject();
    body.put("email", email.trim().toLowerCase());
    body.put("password", password);
    String r = request("POST", "/auth/login", body.toString());
    JSONObject j = new JSONObject(r);
    // The token is stored before the tenant check, so it stays set even when the check below
    // throws.
    token = j.getString("access_token");
    // Both an explicit JSON null and a missing key leave tenantId null.
    tenantId = j.isNull("tenant_id") ? null : j.optString("tenant_id", null);
    if (tenantId == null) throw new ApiError(400, "Este usuario no pertenece a una empresa. Entra con el usuario de la empresa.");
  }
}
