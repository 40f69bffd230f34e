/*
 * Posts strike actions as a URL-encoded form to the address from
 * SimacelLicensingConfig.strikesUrl. sumar and inicializar differ only in the accion value and
 * both go through enviar. enviar opens a new connection for each call and turns any non-2xx status
 * into an IOException.
 */
package License;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Envía strikes al servidor de licencias (POST de formulario). Un fallo lanza excepción: todos los
 * llamadores la capturan.
 */
public class StrikesClient {

    public static void sumar(String cuiIndex, String idLicencia, String motivo) throws IOException {
        enviar("sumar", cuiIndex, idLicencia, motivo);
    }

    public static void inicializar(String cuiIndex, String idLicencia, String motivo) throws IOException {
        enviar("inicializar", cuiIndex, idLicencia, motivo);
    }

    private static void enviar(String accion, String cuiIndex, String idLicencia, String motivo) throws IOException {
        // Each value is encoded on its own, so an & or = inside motivo cannot split a field; for
        // example "a b&c" is sent as a+b%26c.
        String cuerpo = "accion=" + enc(accion) + "&cui_index=" + enc(cuiIndex)
                + "&id_licencia=" + enc(idLicencia) + "&motivo=" + enc(motivo);
        HttpURLConnection con = (HttpURLConnection) new URL(SimacelLicensingConfig.strikesUrl()).openConnection();
        con.setConnectTimeout(3000);
        con.setReadTimeout(5000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        con.disconnect();
        // Integer division accepts every status from 200 to 299, so 204 passes and 404 throws; the
        // response body is never read.
        if (code / 100 != 2) throw new IOException("Strikes: HTTP " + code);
    }

    private static String enc(String s) {
        // A null argument is sent as an empty value rather than the text "null".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
