/*
 * Converts an xlsx workbook with "Salientes" and "Entrantes" sheets into one chronologically
 * ordered list of FilaSimacel rows inside a ResultadoAdaptacion. esPlanillaEmpresa563043 only
 * checks that both sheets exist and that each has a recognisable header row. adaptar finds the
 * header rows, or asks for them through dialogs in ASISTIDO mode, and maps header text to column
 * indexes. leerSalientes and leerEntrantes then append FilaEmpresa wrappers to one shared buffer,
 * which is sorted by start time and read order before ORD numbers are given out in that order. All
 * members are static and keep no state between calls.
 */
package Herramientas;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * ══════════════════════════════════════════════════════════════════════════════
 * ADAPTADOR – Formato "Empresa 563043" (hojas: Salientes / Entrantes)
 *
 * Entrada:
 *  - Hoja "Salientes":
 *      "Nro. llamante", "Destino", "Nro. llamado", "Fecha y hora", "Duracion (seg)",
 *      "Id. celda", "LATITUD", "LONGITUD", "DIR celda", ...
 *
 *  - Hoja "Entrantes":
 *      "Nro. llamado", "Nro. llamante", "Fecha y hora", "Duracion (seg)",
 *      "ID celda", "Latitud", "Longitud", "DIR celda", ...
 *
 * Salida:
 *  Un ResultadoAdaptacion con las filas de ambas hojas (FilaSimacel),
 *  ordenadas cronológicamente y con ORD asignado:
 *
 *   ORD | EMPRESA | CAUSA/EXPEDIENTE | ORIGEN | DESTINO | INICIO | FIN | DURACION(Seg) |
 *   TIPO | CELDA | CALLE | NRO | LOCALIDAD | PROVINCIA | LAT | LON | AZIMUTH |
 *   RADIO COBERTURA (m) | APERTURA (Grados)
 *
 * Reglas:
 *  - NO deduplica por Nro. de registro.
 *  - Empresa fija: "SIN_OPERADOR".
 *  - TIPO: LLAMADA / SMS / CONEXION MOVIL
 *  - DESTINO:
 *      LLAMADA -> Nro. llamado / Nro. llamante (según hoja)
 *      SMS -> Nro. llamado, fin "SMS"
 *      CONEXION MOVIL -> destino/fin "Conexión Móvil"
 *  - LAT/LON: number
 *  - DURACION: seg (number)
 * ══════════════════════════════════════════════════════════════════════════════
 */
public class AdaptadorPlanillaEmpresa563043 {

    /** Modo de adaptación: */
    public enum Modo {
        AUTO,       // Si falla la detección de encabezados, lanza excepción
        ASISTIDO    // Pregunta si falta encabezado
    }

    /**
     * Returns true only when both sheets are present and encontrarFilaHeader finds a header within
     * the first 121 rows of each. Any exception while opening or reading, such as a missing file
     * or a non-xlsx format, yields false instead of propagating.
     */
    public static boolean esPlanillaEmpresa563043(File archivoXlsx) {
        try (FileInputStream fis = new FileInputStream(archivoXlsx);
             Workbook wb = new XSSFWorkbook(fis)) {

            Sheet sSal = wb.getSheet("Salientes");
            Sheet sEnt = wb.getSheet("Entrantes");

            if (sSal == null || sEnt == null) return false;

            int hSal = encontrarFilaHeader(sSal, 120);
            int hEnt = encontrarFilaHeader(sEnt, 120);

            return hSal >= 0 && hEnt >= 0;

        } catch (Exception e) {
            return false;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Adaptación
    // ─────────────────────────────────────────────────────────────────────────
    public static AdaptadorPlanillaOperador.ResultadoAdaptacion adaptar(File archivoXlsx, Modo modo) throws Exception {

        // Try-with-resources closes the workbook and stream when the method returns or throws, so
        // all cell reading must finish inside this block.
        try (FileInputStream fis = new FileInputStream(archivoXlsx);
             Workbook wb = new XSSFWorkbook(fis)) {

            Sheet shSal = wb.getSheet("Salientes");
            Sheet shEnt = wb.getSheet("Entrantes");

            if (shSal == null || shEnt == null) {
                throw new Exception("No se encontraron las hojas 'Salientes' y/o 'Entrantes'.");
            }

            int headerSal = encontrarFilaHeader(shSal, 120);
            int headerEnt = encontrarFilaHeader(shEnt, 120);

            // In ASISTIDO mode both sheets are asked for, even when only one detection failed. The
            // dialog answer is 1-based, so subtracting 1 gives the 0-based index; a cancelled
            // dialog answers 1, which becomes row 0.
            if ((headerSal < 0 || headerEnt < 0) && modo == Modo.ASISTIDO) {
                headerSal = pedirFilaEncabezados(shSal,
                        "No se detectó encabezado en 'Salientes'.\nIndique la fila (1..n) donde están los títulos:") - 1;
                headerEnt = pedirFilaEncabezados(shEnt,
                        "No se detectó encabezado en 'Entrantes'.\nIndique la fila (1..n) donde están los títulos:") - 1;
            }

            // After the ASISTIDO branch both indexes are at least 0, so this check only stops the
            // AUTO path, where a failed detection arrives unchanged.
            if (headerSal < 0 || headerEnt < 0) {
                throw new Exception("No se detectaron encabezados válidos en 'Salientes'/'Entrantes'.");
            }

            // ── EMPRESA FIJA ───────────────────────────────────────────────
            String operador = "SIN_OPERADOR";

            // ── Construir mapas de columnas por hoja ───────────────────────
            HeaderMap hmSal = construirHeaderMapDesdeFila(shSal, headerSal);
            HeaderMap hmEnt = construirHeaderMapDesdeFila(shEnt, headerEnt);

            // A null map means the chosen row is absent or has no non-blank cell in its first 200
            // columns. A map that lacks needed columns is not caught here; the readers then return
            // without adding rows.
            if (hmSal == null || hmEnt == null) {
                throw new Exception("No se pudieron construir los encabezados para 'Salientes'/'Entrantes'.");
            }

            // ── Leer datos (una sola lista, SIN DEDUP) ─────────────────────
            List<FilaEmpresa> buffer = new ArrayList<>();
            // The call order matters for ties: Salientes rows enter the buffer first and List.sort
            // is stable, so rows with equal start time and equal read index keep Salientes first.
            // Read indexes restart at 0 for each sheet, so an Entrantes row 0 sorts before a
            // Salientes row 3 that has the same start time.
            leerSalientes(shSal, hmSal, operador, buffer);
            leerEntrantes(shEnt, hmEnt, operador, buffer);

            // ── Ordenar cronológicamente ───────────────────────────────────
            buffer.sort(Comparator
                    .comparing((FilaEmpresa f) -> f.inicioDT)
                    .thenComparingInt(f -> f.ordenLectura));

            // ── Convertir a FilaSimacel + asignar ORD ──────────────────────
            int ord = 1;
            List<AdaptadorPlanillaOperador.FilaSimacel> filas = new ArrayList<>();
            // ORD is assigned only after sorting, starting at 1, so it follows start time rather
            // than sheet position; each FilaSimacel object is placed in the result as is.
            for (FilaEmpresa f : buffer) {
                f.fs.ord = ord++;
                filas.add(f.fs);
            }

            // ── Resultado ──────────────────────────────────────────────────
            AdaptadorPlanillaOperador.ResultadoAdaptacion out = new AdaptadorPlanillaOperador.ResultadoAdaptacion();
            out.tipoResultado = AdaptadorPlanillaOperador.TipoResultado.LLAMADAS_SMS;
            out.metadatos = new AdaptadorPlanillaOperador.MetadatosConsulta();
            out.filasSimacel = filas;

            out.hojaResultado = "Salientes + Entrantes";
            out.hojaTecnicos = null;
            out.hojaCriterio = null;

            // Reports the later of the two header rows as a 1-based number; for example Salientes
            // headers at index 0 and Entrantes headers at index 2 give 3.
            out.headerRowResultado = Math.max(headerSal, headerEnt) + 1; // 0-based → real
            out.headerRowTecnicos = 0;

            return out;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Buffer interno (con orden de lectura)
    // ─────────────────────────────────────────────────────────────────────────
    private static class FilaEmpresa {
        /**
         * Pairs each output row with its parsed start time, the primary sort key; inicioDT and
         * ordenLectura serve only for sorting and are not written into the output row.
         */
        AdaptadorPlanillaOperador.FilaSimacel fs;
        LocalDateTime inicioDT;
        /**
         * Position among the rows kept from the same sheet, counting from 0; skipped rows do not
         * take a number.
         */
        int ordenLectura;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Lectura Salientes
    // ─────────────────────────────────────────────────────────────────────────
    private static void leerSalientes(Sheet sh, HeaderMap hm, String operador, List<FilaEmpresa> out) {
        DataFormatter fmt = new DataFormatter();
        // Data starts on the row after the header, so rows above the header are never read.
        int start = hm.headerRowIndex + 1;

        // Columnas (case-insensitive, tolerante)
        Integer cNroLlamante = col(hm, "nro. llamante", "nro llamante");
        Integer cDestinoTipo = col(hm, "destino"); // ojo: en este formato "destino" es el tipo
        Integer cNroLlamado  = col(hm, "nro. llamado", "nro llamado");
        Integer cFechaHora   = col(hm, "fecha y hora", "fecha y hora "); // por las dudas
        Integer cDurSeg      = col(hm, "duracion (seg)", "duracion(seg)", "duracion", "duración (seg)", "duración");
        Integer cIdCelda     = col(hm, "id. celda", "id celda");
        Integer cLat         = col(hm, "latitud", "lat");
        Integer cLon         = col(hm, "longitud", "long", "lon");
        Integer cDirCelda    = col(hm, "dir celda", "dir. celda", "direccion celda", "dirección celda");

        // Validación mínima (si falta algo crítico, abortamos lectura de esa hoja)
        if (cNroLlamante == null || cDestinoTipo == null || cNroLlamado == null
                || cFechaHora == null || cDurSeg == null || cIdCelda == null) {
            // Devolvemos sin agregar filas.
            return;
        }

        // Reached only when all six required columns were found. DIR celda, latitud and longitud
        // are optional and become blanks or nulls when absent.
        int ordenLectura = 0;
        for (int r = start; r <= sh.getLastRowNum(); r++) {
            Row row = sh.getRow(r);
            // getRow gives null for rows never written in the sheet, and they are skipped;
            // getLastRowNum is 0-based and inclusive, which is why the loop bound uses <=.
            if (row == null) continue;

            String nroInteres = safe(fmt.formatCellValue(row.getCell(cNroLlamante)));
            String tipo       = safe(fmt.formatCellValue(row.getCell(cDestinoTipo)));
            String nroOtro    = safe(fmt.formatCellValue(row.getCell(cNroLlamado)));
            // Date cells go through textoFechaHora so that real Excel dates arrive in the d/M
            // layout parseFechaHora expects, whatever display format the sheet uses.
            String fechaHora  = textoFechaHora(row.getCell(cFechaHora), fmt);
            String durTxt     = safe(fmt.formatCellValue(row.getCell(cDurSeg)));
            String idCelda    = safe(fmt.formatCellValue(row.getCell(cIdCelda)));

            // Si todo viene vacío, ignorar
            if (isVacia(nroInteres) && isVacia(fechaHora) && isVacia(idCelda)) continue;

            // The date text must match one of the parseFechaHora patterns. Otherwise the row is
            // dropped without notice.
            LocalDateTime inicioDT = parseFechaHora(fechaHora);
            if (inicioDT == null) continue;

            // A blank or unreadable duration becomes 0 seconds, so a call row then ends at its own
            // start time.
            Long durSeg = parseDuracionASegundos(durTxt);
            if (durSeg == null) durSeg = 0L;

            // In this sheet the "destino" column holds the kind of record, not a number; its text
            // decides TIPO and the DESTINO/FIN layout below.
            String tipoNorm = normalizarTipo(tipo);

            AdaptadorPlanillaOperador.FilaSimacel fs = new AdaptadorPlanillaOperador.FilaSimacel();
            fs.empresa = operador;
            fs.causaExpediente = "";

            fs.celda = safe(idCelda);
            fs.localidad = "";
            fs.provincia = "";

            // Without a DIR celda column, calle and nro are empty strings rather than null.
            if (cDirCelda != null) {
                String dir = safe(fmt.formatCellValue(row.getCell(cDirCelda)));
                DireccionParseada dp = parseDireccion(dir);
                fs.calle = dp.calle;
                fs.nro = dp.nro;
            } else {
                fs.calle = "";
                fs.nro = "";
            }

            // Coordinates are null when the column is missing or the cell is blank or not a
            // number; "-34,6" becomes -34.6.
            fs.lat = parseDoubleFlexible(cLat != null ? safe(fmt.formatCellValue(row.getCell(cLat))) : null);
            fs.lon = parseDoubleFlexible(cLon != null ? safe(fmt.formatCellValue(row.getCell(cLon))) : null);

            fs.azimut = null;
            fs.radioCobertura = null;
            fs.apertura = null;

            // IMPORTANTE: Salientes => origen = nro interés
            fs.origen = safe(nroInteres);

            // Destino / Fin según tipo
            fs.inicio = formatear(inicioDT);

            // Mobile-data rows have no counterpart number, so destino and fin both carry the
            // label; SMS rows keep the number but put a label in fin instead of an end time.
            if ("CONEXION MOVIL".equals(tipoNorm)) {
                fs.destino = "Conexión Móvil";
                fs.fin = "Conexión Móvil";
            } else if ("SMS".equals(tipoNorm)) {
                fs.destino = safe(nroOtro);
                fs.fin = "SMS";
            } else {
                fs.destino = safe(nroOtro);
                // For a call starting at 13:12:46 with 233 seconds, fin becomes 13:16:39.
                fs.fin = formatear(inicioDT.plusSeconds(durSeg));
            }

            fs.tipo = tipoNorm;
            fs.duracionSeg = durSeg;

            FilaEmpresa fe = new FilaEmpresa();
            fe.fs = fs;
            fe.inicioDT = inicioDT;
            fe.ordenLectura = ordenLectura++;

            out.add(fe);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Lectura Entrantes
    // ─────────────────────────────────────────────────────────────────────────
    private static void leerEntrantes(Sheet sh, HeaderMap hm, String operador, List<FilaEmpresa> out) {
        DataFormatter fmt = new DataFormatter();
        int start = hm.headerRowIndex + 1;

        Integer cNroLlamado  = col(hm, "nro. llamado", "nro llamado");
        Integer cNroLlamante = col(hm, "nro. llamante", "nro llamante");
        Integer cFechaHora   = col(hm, "fecha y hora", "fecha y hora ");
        Integer cDurSeg      = col(hm, "duracion (seg)", "duracion(seg)", "duracion", "duración (seg)", "duración");
        Integer cIdCelda     = col(hm, "id. celda", "id celda");
        Integer cLat         = col(hm, "latitud", "lat");
        Integer cLon         = col(hm, "longitud", "long", "lon");
        Integer cDirCelda    = col(hm, "dir celda", "dir. celda", "direccion celda", "dirección celda");

        // Validación mínima
        if (cNroLlamado == null || cNroLlamante == null
                || cFechaHora == null || cDurSeg == null || cIdCelda == null) {
            // Entrantes has no type column, so only five columns are required; if any is missing
            // the sheet contributes no rows and raises no error.
            return;
        }

        int ordenLectura = 0;
        for (int r = start; r <= sh.getLastRowNum(); r++) {
            Row row = sh.getRow(r);
            if (row == null) continue;

            String nroInteres = safe(fmt.formatCellValue(row.getCell(cNroLlamado)));   // lado nuestro
            String nroOtro    = safe(fmt.formatCellValue(row.getCell(cNroLlamante)));  // lado del que llama
            String fechaHora  = textoFechaHora(row.getCell(cFechaHora), fmt);
            String durTxt     = safe(fmt.formatCellValue(row.getCell(cDurSeg)));
            String idCelda    = safe(fmt.formatCellValue(row.getCell(cIdCelda)));

            if (isVacia(nroInteres) && isVacia(fechaHora) && isVacia(idCelda)) continue;

            LocalDateTime inicioDT = parseFechaHora(fechaHora);
            if (inicioDT == null) continue;

            Long durSeg = parseDuracionASegundos(durTxt);
            if (durSeg == null) durSeg = 0L;

            AdaptadorPlanillaOperador.FilaSimacel fs = new AdaptadorPlanillaOperador.FilaSimacel();
            fs.empresa = operador;
            fs.causaExpediente = "";

            fs.celda = safe(idCelda);
            fs.localidad = "";
            fs.provincia = "";

            if (cDirCelda != null) {
                String dir = safe(fmt.formatCellValue(row.getCell(cDirCelda)));
                DireccionParseada dp = parseDireccion(dir);
                fs.calle = dp.calle;
                fs.nro = dp.nro;
            } else {
                fs.calle = "";
                fs.nro = "";
            }

            fs.lat = parseDoubleFlexible(cLat != null ? safe(fmt.formatCellValue(row.getCell(cLat))) : null);
            fs.lon = parseDoubleFlexible(cLon != null ? safe(fmt.formatCellValue(row.getCell(cLon))) : null);

            fs.azimut = null;
            fs.radioCobertura = null;
            fs.apertura = null;

            // Entrantes => origen = nro interés ; destino = caller
            fs.origen = safe(nroInteres);
            fs.destino = safe(nroOtro);

            fs.inicio = formatear(inicioDT);
            // Every incoming row is treated as a call, so fin is always start plus duration, with
            // 0 seconds when the duration is blank.
            fs.fin = formatear(inicioDT.plusSeconds(durSeg));

            fs.tipo = "LLAMADA";
            fs.duracionSeg = durSeg;

            FilaEmpresa fe = new FilaEmpresa();
            fe.fs = fs;
            fe.inicioDT = inicioDT;
            // This counter is separate from the Salientes one and also starts at 0.
            fe.ordenLectura = ordenLectura++;

            out.add(fe);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  HeaderMap + utilidades (modo asistido)
    // ─────────────────────────────────────────────────────────────────────────
    private static class HeaderMap {
        int headerRowIndex; // 0-based
        /**
         * Keys are header texts after norm and values are 0-based column indexes; when two headers
         * normalise to the same key, the later column overwrites the earlier one.
         */
        Map<String, Integer> col = new HashMap<>();
    }

    /**
     * Scores each row from 0 up to maxRows, or up to the last row when the sheet is shorter, by
     * the header phrases in its first 40 cells. Six key phrases are worth 2 points each and
     * latitud and longitud 1 each, and the first row reaching 8 is returned. A row with "Nro.
     * llamante", "Destino", "Nro. llamado" and "Fecha y hora" scores exactly 8. Returns -1 when no
     * row qualifies.
     */
    private static int encontrarFilaHeader(Sheet sh, int maxRows) {
        DataFormatter fmt = new DataFormatter();
        int limit = Math.min(maxRows, sh.getLastRowNum());

        for (int r = 0; r <= limit; r++) {
            Row row = sh.getRow(r);
            if (row == null) continue;

            int score = 0;
            // Phrases are matched with contains, so one cell can score for several phrases, and
            // each matching cell adds its points separately.
            for (int c = 0; c < 40; c++) {
                String v = norm(fmt.formatCellValue(row.getCell(c)));
                if (v.isEmpty()) continue;

                if (v.contains("nro. llamante") || v.contains("nro llamante")) score += 2;
                if (v.contains("nro. llamado")  || v.contains("nro llamado"))  score += 2;
                if (v.contains("destino")) score += 2;
                if (v.contains("fecha y hora")) score += 2;
                if (v.contains("duracion")) score += 2;
                if (v.contains("id. celda") || v.contains("id celda")) score += 2;
                if (v.contains("latitud")) score += 1;
                if (v.contains("longitud")) score += 1;
            }

            if (score >= 8) return r;
        }
        return -1;
    }

    /**
     * Scans columns 0 to 199, far wider than the 40 columns used for detection, so headers beyond
     * column 39 can still be mapped.
     */
    private static HeaderMap construirHeaderMapDesdeFila(Sheet sh, int rowIndex) {
        DataFormatter fmt = new DataFormatter();
        Row row = sh.getRow(rowIndex);
        if (row == null) return null;

        HeaderMap hm = new HeaderMap();
        hm.headerRowIndex = rowIndex;

        for (int c = 0; c < 200; c++) {
            String v = norm(fmt.formatCellValue(row.getCell(c)));
            if (v.isEmpty()) continue;
            hm.col.put(v, c);
        }
        return hm.col.isEmpty() ? null : hm;
    }

    /**
     * Tries every candidate as an exact normalised key first, in argument order, and only then
     * falls back to any header that contains a candidate, so "long" can resolve to a "longitud"
     * header. In that fallback, HashMap iteration order, not column position, decides which header
     * wins when several contain the same text.
     */
    private static Integer col(HeaderMap hm, String... names) {
        // match exacto
        for (String n : names) {
            Integer c = hm.col.get(norm(n));
            if (c != null) return c;
        }
        // match por contains (por si vienen variantes)
        for (String n : names) {
            String nn = norm(n);
            for (String k : hm.col.keySet()) {
                if (k.contains(nn)) return hm.col.get(k);
            }
        }
        return null;
    }

    /**
     * Loops until the user enters an integer from 1 to the sheet's last row index plus 1;
     * non-numeric or out-of-range input shows a warning and asks again.
     */
    private static int pedirFilaEncabezados(Sheet sh, String msg) {
        while (true) {
            String in = JOptionPane.showInputDialog(null, msg, "SIMACEL - Encabezados", JOptionPane.QUESTION_MESSAGE);
            if (in == null) return 1; // volver a 1 (1-based)
            try {
                int v = Integer.parseInt(in.trim());
                if (v >= 1 && v <= sh.getLastRowNum() + 1) return v;
            } catch (Exception ignored) {}
            JOptionPane.showMessageDialog(null, "Fila inválida. Intente nuevamente.", "SIMACEL", JOptionPane.WARNING_MESSAGE);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Parse helpers
    // ─────────────────────────────────────────────────────────────────────────
    /** Formatos típicos: "5/8/2025 13:12:46" o "5/8/2025 13:12" */
    private static LocalDateTime parseFechaHora(String fechaHora) {
        // Blank text gives null, and the readers then drop the row.
        String s = safe(fechaHora);
        if (s.isEmpty()) return null;

        // Patterns are tried in order and the first successful parse wins; minutes-only text such
        // as "13:12" gets 00 seconds.
        DateTimeFormatter[] fmts = new DateTimeFormatter[]{
                DateTimeFormatter.ofPattern("d/M/uuuu H:mm:ss"),
                DateTimeFormatter.ofPattern("d/M/uuuu H:mm"),
                DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss"),
                DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm"),
                DateTimeFormatter.ofPattern("d-M-uuuu H:mm:ss"),
                DateTimeFormatter.ofPattern("d-M-uuuu H:mm")
        };

        for (DateTimeFormatter f : fmts) {
            try {
                return LocalDateTime.parse(s, f);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** A real date cell is rendered as d/M/yyyy HH:mm:ss, whatever its own short format is. */
    private static String textoFechaHora(Cell cell, DataFormatter fmt) {
        // Only numeric cells with a date format are reformatted. Text cells and plain numbers fall
        // through to their displayed value, which must already match a parseFechaHora pattern.
        if (cell != null && cell.getCellType() == Cell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            // In Excel format strings "m" after "d/" means month and after "hh:" means minutes, so
            // the output fits the first parseFechaHora pattern.
            return fmt.formatRawCellContents(cell.getNumericCellValue(), -1, "d/m/yyyy hh:mm:ss");
        }
        return safe(fmt.formatCellValue(cell));
    }

    /**
     * A null start gives an empty string; hours always print with two digits, so a start at 9:05
     * prints as 09:05:00.
     */
    private static String formatear(LocalDateTime dt) {
        if (dt == null) return "";
        return dt.format(DateTimeFormatter.ofPattern("d/M/uuuu HH:mm:ss"));
    }

    /** Acepta: 35 / 35.0 / 35,0 / "00:03:53" (HH:MM:SS) / "3:53" (HH:MM) */
    private static Long parseDuracionASegundos(String durTxt) {
        // A null result means unreadable; both readers turn it into 0.
        String s = safe(durTxt);
        if (s.isEmpty()) return null;

        // "HH:MM:SS" o "HH:MM"
        if (s.contains(":")) {
            try {
                String[] p = s.split(":");
                int hh = 0, mm = 0, ss = 0;
                // Two parts are read as hours and minutes, so "3:53" gives 3*3600 + 53*60 = 13980
                // seconds while "00:03:53" gives 233. Parts after the third are ignored, and text
                // that splits into fewer than two parts, such as "5:", gives 0.
                if (p.length == 2) {
                    hh = Integer.parseInt(p[0].trim());
                    mm = Integer.parseInt(p[1].trim());
                } else if (p.length >= 3) {
                    hh = Integer.parseInt(p[0].trim());
                    mm = Integer.parseInt(p[1].trim());
                    ss = Integer.parseInt(p[2].trim());
                }
                return (long) (hh * 3600 + mm * 60 + ss);
            } catch (Exception ignored) {
                return null;
            }
        }

        // número puro (seg) con decimales tipo "35.0"
        try {
            // Decimal commas become dots and the value is rounded to the nearest second, so "35,6"
            // gives 36.
            s = s.replace(",", ".");
            double dv = Double.parseDouble(s);
            return Math.round(dv);
        } catch (Exception ignored) {}

        // Reached only when the decimal parse fails; it strips a trailing ".0" and retries as a
        // whole number.
        try {
            String x = s.replaceAll("\\.0$", "");
            return Long.parseLong(x);
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Matching uses normalised text, so case and accents do not matter. Any text containing
     * "mensajes" or "persona a persona" is SMS, but the bare word only counts when the whole text
     * is exactly "sms"; everything else, blank included, is LLAMADA.
     */
    private static String normalizarTipo(String tipo) {
        String t = norm(tipo);
        if (t.contains("conexion movil") || t.contains("conexión movil")) return "CONEXION MOVIL";
        if (t.contains("mensajes") || t.contains("persona a persona") || t.equals("sms")) return "SMS";
        // LLAMADA_SALIENTE / LLAMADA_ENTRANTE / otras → LLAMADA
        return "LLAMADA";
    }

    /**
     * Accepts a decimal comma by turning it into a dot; text with both a thousands dot and a
     * decimal comma, or any other non-number, gives null.
     */
    private static Double parseDoubleFlexible(String s) {
        String x = safe(s);
        if (x.isEmpty()) return null;

        try {
            x = x.replace(",", ".").trim();
            return Double.parseDouble(x);
        } catch (Exception ignored) {}

        return null;
    }

    private static class DireccionParseada {
        String calle;
        String nro;

        /**
         * Null parts become empty strings, so callers can assign calle and nro without null
         * checks.
         */
        DireccionParseada(String c, String n) {
            this.calle = (c == null) ? "" : c;
            this.nro = (n == null) ? "" : n;
        }
    }

    /**
     * Heurística simple:
     *  - Toma el último número suelto de la dirección como "nro".
     *  - Lo anterior a ese número queda como "calle".
     */
    private static DireccionParseada parseDireccion(String dir) {
        String d = safe(dir);
        if (d.isEmpty()) return new DireccionParseada("", "");

        d = d.replaceAll("\\s+", " ").trim();

        // Busca un número "suelto" (máx 6 dígitos)
        Pattern p = Pattern.compile(".*\\b(\\d{1,6})\\b.*");
        // The greedy leading ".*" makes group 1 the last standalone run of 1 to 6 digits; runs of
        // seven or more digits never match. For "Calle 10, 133" this gives nro "133" and, after
        // the trailing comma is removed, calle "Calle 10".
        Matcher m = p.matcher(d);

        if (m.matches()) {
            String nro = m.group(1);

            // La calle es lo que está antes de la última aparición del número, p. ej. "..., 133"
            int idx = d.lastIndexOf(nro);
            // When the number starts the text, at index 0, calle keeps the whole text with the
            // number included.
            String calle = (idx > 0) ? d.substring(0, idx).trim() : d;
            // Strips any trailing commas, semicolons and hyphens left between the street and the
            // number.
            calle = calle.replaceAll("[,;\\-]+$", "").trim();

            return new DireccionParseada(calle, nro);
        }

        // With no standalone number, the whole space-collapsed text becomes calle.
        return new DireccionParseada(d, "");
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  String helpers
    // ─────────────────────────────────────────────────────────────────────────
    private static boolean isVacia(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Also trims, so every value passing through it has no outer spaces.
     */
    private static String safe(String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * Builds the comparison key for headers and types: lowercase in the root locale, trimmed, with
     * the listed accents, ü and ñ folded, and inner whitespace collapsed to one space. "  Duración
     * (seg) " becomes "duracion (seg)".
     */
    private static String norm(String s) {
        if (s == null) return "";
        String x = s.toLowerCase(Locale.ROOT).trim();
        x = x.replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u")
                .replace("ü", "u").replace("ñ", "n");
        x = x.replaceAll("\\s+", " ");
        return x;
    }
}
