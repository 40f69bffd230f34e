/*
 * STAND-IN del servidor de licencias del fabricante, que no se puede obtener. No es el servidor
 * real: sirve el CSV público de licencias sin ninguna licencia (siempre rechaza) y recibe strikes.
 * Escucha solo en localhost.
 *
 *   java stubs/ServidorLicencias.java [puerto]     (puerto por defecto: 8089)
 *
 *   GET  /licencias.csv -> "CUI_INDEX,TOKEN,ESTADO,VP_MAPA" sin filas
 *   POST /strikes       -> imprime el strike recibido y responde 200
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ServidorLicencias {

    public static void main(String[] args) throws IOException {
        int puerto = (args.length > 0) ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/licencias.csv", ex -> responder(ex, 200, "CUI_INDEX,TOKEN,ESTADO,VP_MAPA\n"));
        server.createContext("/strikes", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) { responder(ex, 405, ""); return; }
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[ServidorLicencias] strike: " + URLDecoder.decode(cuerpo, StandardCharsets.UTF_8));
            responder(ex, 200, "OK");
        });
        server.start();
        System.out.println("[ServidorLicencias] escuchando en http://localhost:" + puerto
                + " (/licencias.csv, /strikes)");
    }

    private static void responder(HttpExchange ex, int code, String texto) throws IOException {
        byte[] b = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
