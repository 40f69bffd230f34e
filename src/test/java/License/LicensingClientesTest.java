/*
 * Tests the token parser and the CSV lookup client directly. Tokens are built the way the parser
 * checks them: the base64url header and payload without padding are joined by a dot, and an
 * HMAC-SHA256 of that ASCII text is added as the third part. Any change to a part, the key or the
 * header type must therefore make parsing return null. The CSV is served by a local server, and
 * the diagnostics test captures standard output and restores it afterwards.
 */
package License;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class LicensingClientesTest {

    /** Clave solo de test, distinta de tokenSecret(): el token no sirve para la licencia. */
    private static final String CLAVE_TEST = "clave-solo-de-test";

    /**
     * Uses the URL-safe alphabet without '=' padding, the same encoding as the token parts.
     */
    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The MAC covers the encoded "header.payload" text, not the raw JSON, so swapping in a
     * re-encoded payload breaks the signature.
     */
    private static String firmar(String header, String payload, String clave) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(clave.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hp = b64(header) + "." + b64(payload);
        return hp + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(hp.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void tokenAlteradoOMalFormadoDaNull() throws Exception {
        String header = "{\"alg\":\"HS256\",\"typ\":\"SIMACEL\",\"ver\":1}";
        String payload = "{\"cui_index\":\"ABC\",\"id\":\"LIC-1\",\"exp\":\"2030-01-31\",\"grace\":5,\"nonce\":\"n1\",\"iat_utc\":\"2030-01-01T02:00:00Z\"}";
        String token = firmar(header, payload, CLAVE_TEST);

        TokenInfo t = TokenInfo.parseAndVerify(token, CLAVE_TEST);
        assertEquals("LIC-1", t.getIdLicencia());
        // With a grace of 5, the minimum connection date is the local issue day plus 5: 2029-12-31
        // plus 5 days gives 2030-01-05.
        assertEquals(5, t.getGraceDays());
        // 02:00 UTC es todavía el 31/12 en Argentina
        assertEquals(java.time.LocalDate.of(2030, 1, 5), t.getFechaConexionMinima());

        // Each null case changes one thing: the payload under the old signature, the verification
        // key, the typ in a correctly signed header, the number of parts, and the base64url
        // alphabet.
        String[] p = token.split("\\.");
        String otroPayload = b64(payload.replace("2030-01-31", "2099-01-31"));
        assertNull(TokenInfo.parseAndVerify(p[0] + "." + otroPayload + "." + p[2], CLAVE_TEST));
        assertNull(TokenInfo.parseAndVerify(token, SimacelLicensingConfig.tokenSecret()));
        assertNull(TokenInfo.parseAndVerify(firmar(header.replace("SIMACEL", "JWT"), payload, CLAVE_TEST), CLAVE_TEST));
        assertNull(TokenInfo.parseAndVerify("aaa.bbb", CLAVE_TEST));
        assertNull(TokenInfo.parseAndVerify("###.$$$.%%%", CLAVE_TEST));
    }

    @Test
    void csvConComillasFilaFaltanteYErrorHttp() throws Exception {
        try (ServidorDePrueba servidor = new ServidorDePrueba()) {
            // The served CSV has a byte-order mark before the header, a quoted header containing a
            // comma, CRLF line ends, and a quoted field with doubled quotes inside.
            servidor.csv = "\uFEFFCUI_INDEX,TOKEN,ESTADO,\"NOTA, LIBRE\"\r\n"
                    + "111,t1,ACTIVA,x\r\n"
                    + "AbC,\"t2\",\"SUSPENDIDA\",\"dice \"\"hola\"\", chau\"\r\n";
            String url = servidor.url("/licencias.csv");

            LicensingCsvClient.PublicRecord rec = LicensingCsvClient.buscarPorCuiIndex(url, "abc");
            // rowNumber counts the header as row 1, so the second data row is 3. The lookup "abc"
            // matched "AbC", so matching ignores case.
            assertEquals(3, rec.rowNumber);
            assertEquals("t2", rec.token);
            assertEquals("SUSPENDIDA", rec.extra.get("ESTADO"));
            assertEquals("dice \"hola\", chau", rec.extra.get("NOTA, LIBRE"));

            assertNull(LicensingCsvClient.buscarPorCuiIndex(url, "999"));

            // A 500 status makes the lookup throw instead of returning null, which keeps "no row"
            // distinct from a server error.
            servidor.codigoCsv = 500;
            assertThrows(IOException.class, () -> LicensingCsvClient.buscarPorCuiIndex(url, "abc"));
        }
    }

    @Test
    void diagnosticosMuestranQueElTokenNoValida() throws Exception {
        // Both diagnostic routines print into the buffer. The finally block restores System.out
        // even if either of them throws.
        PrintStream original = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        try (ServidorDePrueba servidor = new ServidorDePrueba()) {
            servidor.csv = "CUI_INDEX,TOKEN\n" + ServidorDePrueba.cuiIndexLocal() + ",aaa.bbb.ccc\n";
            System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
            LicenseDiagnostics.imprimirDiagnosticoRapido();
            LicenseManager.diagnosticoRapido();
        } finally {
            System.setOut(original);
        }
        String texto = salida.toString(StandardCharsets.UTF_8);
        assertTrue(texto.contains("CUI_INDEX local:    " + ServidorDePrueba.cuiIndexLocal()), texto);
        // row=2 is the first data row after the header.
        assertTrue(texto.contains("Fila encontrada (row=2)"), texto);
        assertTrue(texto.contains("Firma/estructura:   INVALIDA"), texto);
        assertFalse(texto.contains("Firma/estructura:   OK"), texto);
        assertTrue(texto.contains("El token NO pudo validarse"), texto);
    }
}
