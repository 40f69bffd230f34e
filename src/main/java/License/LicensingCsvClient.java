/*
 * Downloads the license CSV over HTTP and returns the first data row whose CUI_INDEX column
 * matches a given value, as a PublicRecord. buscarPorCuiIndex drives the flow. It fetches the text
 * and strips any BOM, splits it with the quote-aware parsearCsv, finds header columns by name with
 * columna, then scans the rows. Cells are read through valor, so short rows read as empty. Nothing
 * is cached; each call makes a fresh request.
 */
package License;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lee el CSV público de licencias (primera fila = encabezados; admite campos entre comillas).
 */
public class LicensingCsvClient {

    /**
     * Plain mutable holder filled once by buscarPorCuiIndex; extra keeps every column, including
     * the index and token.
     */
    public static final class PublicRecord {
        public int rowNumber;                                 // fila del CSV (1 = encabezados)
        public String token;                                  // columna TOKEN
        public Map<String, String> extra = new LinkedHashMap<>(); // todas las columnas, por encabezado
    }

    /**
     * Devuelve la primera fila cuyo CUI_INDEX coincide (sin distinguir mayúsculas) o null si no hay.
     * Un fallo de red o HTTP lanza la excepción: validarLicencia lo toma como "offline".
     */
    public static PublicRecord buscarPorCuiIndex(String url, String cuiIndex) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(8000);
        int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " al leer " + url);
        }
        String texto;
        try (InputStream in = con.getInputStream()) {
            // Every U+FEFF is removed, so a leading BOM does not stick to the first header name
            // and keep it from matching "CUI_INDEX".
            texto = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\uFEFF", "");
        }

        List<List<String>> filas = parsearCsv(texto);
        if (filas.isEmpty()) return null;
        List<String> encabezados = filas.get(0);
        // Header names are trimmed and upper-cased before comparing, so " cui_index " is found; if
        // two headers match, the first wins.
        int cCui = columna(encabezados, "CUI_INDEX");
        int cToken = columna(encabezados, "TOKEN");
        // Without a CUI_INDEX column no row can match, so this returns null just like a miss; a
        // missing TOKEN column only leaves token null.
        if (cCui < 0) return null;

        for (int i = 1; i < filas.size(); i++) {
            List<String> fila = filas.get(i);
            // Both sides are trimmed and compared ignoring case; a null cuiIndex compares as "",
            // which matches a row whose CUI_INDEX cell is blank.
            if (!valor(fila, cCui).trim().equalsIgnoreCase(cuiIndex == null ? "" : cuiIndex.trim())) continue;
            PublicRecord rec = new PublicRecord();
            // The header is index 0, so the first data row becomes rowNumber 2; blank lines
            // dropped by parsearCsv are not counted.
            rec.rowNumber = i + 1;
            rec.token = (cToken < 0) ? null : valor(fila, cToken).trim();
            for (int c = 0; c < encabezados.size(); c++) {
                // Keys are trimmed header names, but values are left untrimmed; if two headers
                // share a name, the later column's value replaces the earlier one.
                rec.extra.put(encabezados.get(c).trim(), valor(fila, c));
            }
            return rec;
        }
        return null;
    }

    private static int columna(List<String> encabezados, String nombre) {
        for (int c = 0; c < encabezados.size(); c++) {
            // Only the header side is upper-cased, so nombre must already be uppercase to ever
            // match.
            if (encabezados.get(c).trim().toUpperCase(Locale.ROOT).equals(nombre)) return c;
        }
        return -1;
    }

    private static String valor(List<String> fila, int c) {
        // Rows shorter than the header read missing cells as ""; c must not be negative, which is
        // why the token column is checked first.
        return (c < fila.size()) ? fila.get(c) : "";
    }

    /** CSV con comas; "..." agrupa comas y saltos de línea, y "" dentro de comillas es una comilla. */
    private static List<List<String>> parsearCsv(String texto) {
        List<List<String>> filas = new ArrayList<>();
        List<String> fila = new ArrayList<>();
        StringBuilder campo = new StringBuilder();
        boolean enComillas = false;
        for (int i = 0; i < texto.length(); i++) {
            char ch = texto.charAt(i);
            if (enComillas) {
                // Inside quotes a doubled quote yields one quote and skips the second, so "a""b"
                // reads as a"b.
                if (ch == '"' && i + 1 < texto.length() && texto.charAt(i + 1) == '"') { campo.append('"'); i++; }
                else if (ch == '"') enComillas = false;
                else campo.append(ch);
            } else if (ch == '"') {
                // A quote outside quoting reopens it even mid-field, so ab"c,d"e is one field,
                // abc,de.
                enComillas = true;
            } else if (ch == ',') {
                fila.add(campo.toString()); campo.setLength(0);
            } else if (ch == '\n') {
                fila.add(campo.toString()); campo.setLength(0);
                // A line that is just one blank field, such as an empty line, is dropped; a line
                // of only commas has several fields and is kept.
                if (!(fila.size() == 1 && fila.get(0).isBlank())) filas.add(fila);
                fila = new ArrayList<>();
            } else if (ch != '\r') {
                campo.append(ch);
            }
        }
        // The text need not end with a newline, so the last field and row are flushed here; the
        // same blank check drops the empty row left after a trailing newline.
        fila.add(campo.toString());
        if (!(fila.size() == 1 && fila.get(0).isBlank())) filas.add(fila);
        return filas;
    }
}
