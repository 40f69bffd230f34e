/*
 * Runs an HTTP server on the loopback address, at a port the system picks. It serves the
 * test-chosen CSV at /licencias.csv and records each body posted to /strikes. The constructor
 * points the simacel.licencias.* system properties at this server, and close does not reset them.
 * Server threads write and test threads read, hence the concurrent list and the volatile fields.
 */
package License;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Servidor HTTP local para los tests: sirve un CSV elegido por el test y anota los strikes. */
class ServidorDePrueba implements AutoCloseable {

    final List<String> strikes = new CopyOnWriteArrayList<>();
    volatile String csv = "CUI_INDEX,TOKEN,ESTADO,VP_MAPA\n";
    volatile int codigoCsv = 200;
    private final HttpServer server;

    ServidorDePrueba() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // csv and codigoCsv are read on each request, so a test can change the response between
        // calls.
        server.createContext("/licencias.csv", ex -> {
            byte[] b = csv.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(codigoCsv, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.createContext("/strikes", ex -> {
            // Bodies are URL-decoded so that recibioStrike can match plain "motivo=..." text.
            strikes.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("simacel.licencias.csv", url("/licencias.csv"));
        System.setProperty("simacel.licencias.strikes", url("/strikes"));
    }

    String url(String ruta) {
        return "http://localhost:" + server.getAddress().getPort() + ruta;
    }

    boolean recibioStrike(String motivo) {
        // This is a substring match, so a motive also matches any strike whose motive starts with
        // it.
        return strikes.stream().anyMatch(s -> s.contains("motivo=" + motivo));
    }

    static String cuiIndexLocal() {
        // This machine's CUI index, which a CSV row must carry to be found.
        return LicensingCryptoUtils.calcularCuiIndex(GeneradorCodigo.obtenerCodigoUnico());
    }

    /** Borra ajustes.cms y activacion.dat del home de los tests. */
    static void borrarArchivosLocales() {
        String home = System.getProperty("user.home");
        new File(home, "SIMACEL/ajustes.cms").delete();
        new File(home, "SIMACEL_ACTIVACION/activacion.dat").delete();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
