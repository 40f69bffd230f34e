/*
 * Converts an operator's .xlsx export into a list of FilaSimacel rows. adaptar opens the workbook
 * and scores every sheet to find the results sheet, the technical-data sheet and an optional
 * criteria sheet. It then finds the header row of each by counting known column titles, which are
 * passed through normalize so that lookups ignore case, the listed accents and extra spaces. The
 * technical sheet becomes a map keyed by normalizeKey of the cell id, and the criteria sheet
 * becomes MetadatosConsulta. Each results row that has a cell id is joined with both to fill one
 * output row. In ASISTIDO mode, Swing dialogs let the user pick sheets or header rows that were
 * not detected; in AUTO mode those cases throw.
 */
package Herramientas;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * SIMACEL - Adaptador de planillas "operador" a "Simacel".
 *
 * La clase expone un método principal:
 *   adaptar(File xlsxOperador, Modo modo)
 */
public class AdaptadorPlanillaOperador {

    /**
     * AUTO throws an exception as soon as a required sheet or header row cannot be found. ASISTIDO
     * first asks the user, through JOptionPane dialogs, for the results and technical sheets and
     * for their header rows.
     */
    public enum Modo { AUTO, ASISTIDO }
    /**
     * Chosen by inferirTipoResultado: GPRS when the results header has an IP or volume column,
     * LLAMADAS_SMS otherwise. It decides which cell-id column is preferred and how fin, origen and
     * destino are filled.
     */
    public enum TipoResultado { LLAMADAS_SMS, GPRS }

    // =========================
    // API
    // =========================
    public static ResultadoAdaptacion adaptar(File archivoXlsx, Modo modo) throws Exception {
        // The workbook and stream are closed when this block ends, so everything returned has
        // already been read into plain strings and numbers; the result holds no POI objects.
        try (FileInputStream fis = new FileInputStream(archivoXlsx);
             Workbook wb = new XSSFWorkbook(fis)) {

            // 1) Detectar hojas
            SheetDetectada shResultado = detectarHojaResultado(wb);
            // Each detector scores every sheet on its own, so one sheet can be returned as both
            // results and technical data if it scores high enough for both.
            SheetDetectada shTecnicos = detectarHojaTecnicos(wb);
            // The criteria sheet is optional: a null here only means the metadata fields stay null
            // and empresa and causaExpediente become empty strings.
            SheetDetectada shCriterio = detectarHojaCriterio(wb);

            // Only the two required sheets get a manual-selection dialog; the criteria sheet is
            // never asked for.
            if (modo == Modo.ASISTIDO) {
                if (shResultado == null) {
                    shResultado = elegirHojaManual(wb, "Seleccione la hoja que contiene RESULTADOS (llamadas/sms o gprs):");
                }
                if (shTecnicos == null) {
                    shTecnicos = elegirHojaManual(wb, "Seleccione la hoja que contiene DATOS TÉCNICOS (celdas):");
                }
            }

            // Also reached in ASISTIDO mode when the user cancels the sheet dialog, because
            // elegirHojaManual returns null on cancel.
            if (shResultado == null) {
                throw new Exception("No se pudo detectar la hoja de RESULTADOS.");
            }
            if (shTecnicos == null) {
                throw new Exception("No se pudo detectar la hoja de DATOS TÉCNICOS.");
            }

            // 2) Detectar encabezados (row header) en cada hoja
            HeaderMap hmResultado = detectarEncabezadosResultado(shResultado.sheet);
            // The assisted fallback builds the map from every non-empty title in the chosen row,
            // not only the expected ones, so the six-column minimum of automatic detection does
            // not apply.
            if (hmResultado == null && modo == Modo.ASISTIDO) {
                // The user enters a 1-based row and it is turned into a 0-based index here.
                // headerRowResultado adds 1 again for the report.
                int fila = pedirFilaEncabezados(shResultado.sheet, "No se detectó encabezado en RESULTADOS.\nIndique la fila (1..n) donde están los títulos:");
                // If the row dialog was cancelled, pedirFilaEncabezados returns 1, so the first
                // row (index 0) is used.
                hmResultado = construirHeaderMapDesdeFila(shResultado.sheet, fila - 1);
            }
            // In ASISTIDO mode this is reached only when the chosen row is missing or entirely
            // blank.
            if (hmResultado == null) {
                throw new Exception("No se detectaron encabezados válidos en hoja RESULTADOS.");
            }

            HeaderMap hmTecnicos = detectarEncabezadosTecnicos(shTecnicos.sheet);
            if (hmTecnicos == null && modo == Modo.ASISTIDO) {
                int fila = pedirFilaEncabezados(shTecnicos.sheet, "No se detectó encabezado en DATOS TÉCNICOS.\nIndique la fila (1..n) donde están los títulos:");
                hmTecnicos = construirHeaderMapDesdeFila(shTecnicos.sheet, fila - 1);
            }
            if (hmTecnicos == null) {
                throw new Exception("No se detectaron encabezados válidos en hoja DATOS TÉCNICOS.");
            }

            // 3) Detectar tipo de resultado
            TipoResultado tipo = inferirTipoResultado(hmResultado);

            // 4) Leer metadatos de la consulta (si hay hoja criterio)
            MetadatosConsulta meta = (shCriterio != null) ? leerMetadatosCriterio(shCriterio.sheet) : new MetadatosConsulta();

            // 5) Leer mapa de técnicos (CeldaID -> atributos)
            Map<String, DatosTecnicos> mapaTecnicos = leerMapaTecnicos(shTecnicos.sheet, hmTecnicos);

            // 6) Leer resultados y unir con técnicos
            List<FilaSimacel> filas = leerFilasSimacelDesdeResultado(shResultado.sheet, hmResultado, tipo, mapaTecnicos, meta);

            // The sheet names are returned so a caller can show which sheets were actually used.
            ResultadoAdaptacion out = new ResultadoAdaptacion();
            out.tipoResultado = tipo;
            out.metadatos = meta;
            out.filasSimacel = filas;
            out.hojaResultado = shResultado.sheet.getSheetName();
            out.hojaTecnicos = shTecnicos.sheet.getSheetName();
            out.hojaCriterio = (shCriterio != null) ? shCriterio.sheet.getSheetName() : null;
            out.headerRowResultado = hmResultado.headerRowIndex + 1;
            out.headerRowTecnicos = hmTecnicos.headerRowIndex + 1;
            return out;
        }
    }

    // =========================
    // Clases resultado
    // =========================
    public static class ResultadoAdaptacion {
        public TipoResultado tipoResultado;
        public MetadatosConsulta metadatos;
        public List<FilaSimacel> filasSimacel;
        public String hojaResultado;
        public String hojaTecnicos;
        /**
         * Null when no sheet scored high enough to be taken as the criteria sheet.
         */
        public String hojaCriterio;
        public int headerRowResultado;
        public int headerRowTecnicos;
    }

    public static class MetadatosConsulta {
        /**
         * Each field holds the trimmed column B text of the last row, among the first 81, whose
         * column A label contains the matching word. It stays null when no label matches.
         */
        public String consulta;
        public String desde;
        public String hasta;
        public String llamada;
        public String filtro;
        /**
         * May instead be several rows below its label joined with " | "; see
         * leerMetadatosCriterio.
         */
        public String valores;
    }

    public static class DatosTecnicos {
        /**
         * Raw id text as read; the map key built from it is normalizeKey(celdaId), not this value.
         */
        public String celdaId;
        public String direccion;
        public String localidad;
        public String provincia;
        /**
         * Numeric fields are null when the column is absent, the cell is blank or its text does
         * not parse as a number.
         */
        public Double radioKm;
        public Double azimuth;
        public Double lat;
        public Double lon;
        public Double aperturaHoriz;
        public Double aperturaVert;
    }

    public static class FilaSimacel {
        /**
         * 1-based position among kept rows only; results rows skipped for lacking a cell id do not
         * use up a number.
         */
        public int ord;
        public String celda;
        public String calle;
        public String nro;
        public String localidad;
        public String provincia;
        /**
         * Coordinates, azimut, radioCobertura and apertura come only from the matching technical
         * row and stay null without one; apertura is the horizontal opening.
         */
        public Double lat;
        public Double lon;
        public Double azimut;
        public Double radioCobertura;
        public Double apertura;
        /**
         * empresa is filled from the criteria value labelled 'consulta' and causaExpediente from
         * 'filtro'; each is an empty string when missing.
         */
        public String empresa;
        public String causaExpediente;
        public String origen;
        /**
         * destino stays null for GPRS rows.
         */
        public String destino;
        public String inicio;
        /**
         * fin is empty for GPRS rows and whenever it cannot be computed.
         */
        public String fin;
        public String tipo;
        /**
         * Null when the duration column is missing or its text cannot be parsed.
         */
        public Long duracionSeg;
    }

    // =========================
    // Detección de hojas
    // =========================
    private static class SheetDetectada {
        Sheet sheet;
        /**
         * Higher is better; a sheet picked manually carries 999.
         */
        int score;
        SheetDetectada(Sheet s, int sc) { this.sheet = s; this.score = sc; }
    }

    /**
     * Scores each sheet by its name and by the best header-like row among its first 41 rows, keeps
     * the first sheet with the highest score, and returns it only if that score reaches 40.
     * Example: a sheet named 'Resultados' gets 50 + 30 for the two substrings. A sheet whose name
     * matches neither needs five matching titles (5 × 8 = 40) to qualify on content alone.
     */
    private static SheetDetectada detectarHojaResultado(Workbook wb) {
        SheetDetectada best = null;
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sh = wb.getSheetAt(i);
            String name = sh.getSheetName().trim().toLowerCase(Locale.ROOT);
            int score = 0;
            if (name.contains("resultado")) score += 50;
            if (name.contains("result")) score += 30;
            // verifica encabezados típicos
            int headerHint = scoreEncabezadosPosibles(sh, getHeadersResultadoLlamadas(), 40);
            int headerHint2 = scoreEncabezadosPosibles(sh, getHeadersResultadoGprs(), 40);
            // Only the better of the two header sets counts, so titles the sets share, such as
            // número or fecha, are not rewarded twice.
            score += Math.max(headerHint, headerHint2);
            // The comparison is strict, so on a tie the earlier sheet is kept.
            if (best == null || score > best.score) best = new SheetDetectada(sh, score);
        }
        return (best != null && best.score >= 40) ? best : null;
    }

    /**
     * The name is lowercased but not passed through normalize, so 'técnicos' scores through 'técn'
     * and 'tecnicos' through 'tecnic', each for 50. The threshold of 40 can also be met by five
     * title matches alone.
     */
    private static SheetDetectada detectarHojaTecnicos(Workbook wb) {
        SheetDetectada best = null;
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sh = wb.getSheetAt(i);
            String name = sh.getSheetName().trim().toLowerCase(Locale.ROOT);
            int score = 0;
            if (name.contains("técn")) score += 50;
            if (name.contains("tecnic")) score += 50;
            if (name.contains("datos")) score += 10;
            int headerHint = scoreEncabezadosPosibles(sh, getHeadersTecnicos(), 40);
            score += headerHint;
            if (best == null || score > best.score) best = new SheetDetectada(sh, score);
        }
        return (best != null && best.score >= 40) ? best : null;
    }

    /**
     * The criteria sheet needs 60. A name containing 'criterio' (80) is enough on its own, while
     * 'busqueda' (50) needs at least 10 more from content, for example one cell mentioning
     * 'consulta', 'desde' or 'hasta'.
     */
    private static SheetDetectada detectarHojaCriterio(Workbook wb) {
        SheetDetectada best = null;
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sh = wb.getSheetAt(i);
            String name = sh.getSheetName().trim().toLowerCase(Locale.ROOT);
            int score = 0;
            if (name.contains("criterio")) score += 80;
            if (name.contains("búsqueda") || name.contains("busqueda")) score += 50;
            // heurística por contenido
            int content = scoreContenidoCriterio(sh, 30);
            score += content;
            if (best == null || score > best.score) best = new SheetDetectada(sh, score);
        }
        return (best != null && best.score >= 60) ? best : null;
    }

    /**
     * Adds points for every cell in columns A–F of rows 0..maxRows whose normalized text contains
     * a criteria word. One cell can score several words, and repeated words keep adding, so the
     * total has no upper bound.
     */
    private static int scoreContenidoCriterio(Sheet sh, int maxRows) {
        int score = 0;
        DataFormatter fmt = new DataFormatter();
        for (int r = 0; r <= Math.min(maxRows, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) continue;
            for (int c = 0; c < 6; c++) {
                Cell cell = row.getCell(c);
                String v = normalize(fmt.formatCellValue(cell));
                if (v.contains("consulta")) score += 10;
                if (v.contains("desde")) score += 10;
                if (v.contains("hasta")) score += 10;
                if (v.contains("llamada")) score += 6;
                if (v.contains("filtro")) score += 6;
                if (v.contains("valores")) score += 6;
            }
        }
        return score;
    }

    /**
     * Returns 8 points per expected title found in the single best row among rows 0..maxRows and
     * columns 0–39. Matches in different rows are not added together, and titles are compared
     * after normalize, so 'NÚMERO' matches 'numero'.
     */
    private static int scoreEncabezadosPosibles(Sheet sh, Set<String> headersEsperados, int maxRows) {
        DataFormatter fmt = new DataFormatter();
        int best = 0;
        for (int r = 0; r <= Math.min(maxRows, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) continue;
            int matches = 0;
            for (int c = 0; c < 40; c++) {
                Cell cell = row.getCell(c);
                String v = normalize(fmt.formatCellValue(cell));
                if (!v.isEmpty() && headersEsperados.contains(v)) matches++;
            }
            best = Math.max(best, matches * 8);
        }
        return best;
    }

    /**
     * Lists every sheet name in a dialog that defaults to the first one; cancelling returns null,
     * which adaptar then turns into an exception.
     */
    private static SheetDetectada elegirHojaManual(Workbook wb, String titulo) {
        String[] names = new String[wb.getNumberOfSheets()];
        for (int i = 0; i < wb.getNumberOfSheets(); i++) names[i] = wb.getSheetAt(i).getSheetName();
        String chosen = (String) JOptionPane.showInputDialog(null, titulo,
                "SIMACEL - Selección de hoja", JOptionPane.QUESTION_MESSAGE,
                null, names, names[0]);
        if (chosen == null) return null;
        return new SheetDetectada(wb.getSheet(chosen), 999);
    }

    /**
     * Loops until the user types an integer between 1 and the last row number plus one;
     * non-numeric or out-of-range input shows a warning and asks again. Cancelling returns 1,
     * meaning the first row.
     */
    private static int pedirFilaEncabezados(Sheet sh, String msg) {
        while (true) {
            String in = JOptionPane.showInputDialog(null, msg, "SIMACEL - Encabezados", JOptionPane.QUESTION_MESSAGE);
            if (in == null) return 1;
            try {
                int v = Integer.parseInt(in.trim());
                if (v >= 1 && v <= sh.getLastRowNum() + 1) return v;
            } catch (Exception ignored) {}
            JOptionPane.showMessageDialog(null, "Fila inválida. Intente nuevamente.", "SIMACEL", JOptionPane.WARNING_MESSAGE);
        }
    }

    // =========================
    // Encabezados
    // =========================
    private static class HeaderMap {
        int headerRowIndex; // 0-based
        /**
         * Keys are normalized header titles and values are 0-based column indexes; a title
         * repeated within the row keeps its rightmost column.
         */
        Map<String, Integer> col = new HashMap<>();
    }

    /**
     * Tries both expected header sets over rows 0..60. When both qualify, the one with more
     * recognized columns wins, and a tie goes to the calls/SMS map.
     */
    private static HeaderMap detectarEncabezadosResultado(Sheet sh) {
        HeaderMap hmL = detectarHeaderRowPorSet(sh, getHeadersResultadoLlamadas(), 60);
        HeaderMap hmG = detectarHeaderRowPorSet(sh, getHeadersResultadoGprs(), 60);
        if (hmL == null && hmG == null) return null;
        if (hmL != null && hmG == null) return hmL;
        if (hmG != null && hmL == null) return hmG;
        // ambos encontrados: elegimos el que tenga más columnas detectadas
        return (hmG.col.size() > hmL.col.size()) ? hmG : hmL;
    }

    private static HeaderMap detectarEncabezadosTecnicos(Sheet sh) {
        return detectarHeaderRowPorSet(sh, getHeadersTecnicos(), 80);
    }

    /**
     * Picks the first row with the most distinct expected titles in columns 0–119 of rows
     * 0..maxRows, then rejects it if fewer than six titles were found. Example: a row with Fecha,
     * Hora, Tipo, Duracion and Otro (5 titles) is rejected; adding Celda ID (6 titles) is
     * accepted.
     */
    private static HeaderMap detectarHeaderRowPorSet(Sheet sh, Set<String> headers, int maxRows) {
        DataFormatter fmt = new DataFormatter();
        HeaderMap best = null;
        int bestCount = 0;
        for (int r = 0; r <= Math.min(maxRows, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) continue;
            HeaderMap hm = new HeaderMap();
            hm.headerRowIndex = r;
            for (int c = 0; c < 120; c++) {
                Cell cell = row.getCell(c);
                String v = normalize(fmt.formatCellValue(cell));
                if (v.isEmpty()) continue;
                if (headers.contains(v)) {
                    hm.col.put(v, c);
                }
            }
            // Strictly greater, so an equally good later row, such as a repeated header block
            // further down, does not replace the first one.
            if (hm.col.size() > bestCount) {
                bestCount = hm.col.size();
                best = hm;
            }
        }
        if (best == null) return null;
        // exigir cierta completitud
        if (best.col.size() < 6) return null;
        return best;
    }

    /**
     * Accepts every non-empty cell in columns 0–199 as a header. Later lookups therefore only work
     * for titles that normalize to the exact keys the readers ask for, such as 'celda id' or
     * 'fecha'.
     */
    private static HeaderMap construirHeaderMapDesdeFila(Sheet sh, int rowIndex) {
        DataFormatter fmt = new DataFormatter();
        Row row = sh.getRow(rowIndex);
        if (row == null) return null;
        HeaderMap hm = new HeaderMap();
        hm.headerRowIndex = rowIndex;
        for (int c = 0; c < 200; c++) {
            Cell cell = row.getCell(c);
            String v = normalize(fmt.formatCellValue(cell));
            if (v.isEmpty()) continue;
            hm.col.put(v, c);
        }
        // Null when the row has no text at all, which adaptar reports as missing headers.
        return hm.col.isEmpty() ? null : hm;
    }

    /**
     * Any one of the four IP or volume titles is enough to classify the sheet as GPRS, whichever
     * header set produced the map.
     */
    private static TipoResultado inferirTipoResultado(HeaderMap hmResultado) {
        if (hmResultado.col.containsKey(norm("IP")) || hmResultado.col.containsKey(norm("Volumen (kb)")) || hmResultado.col.containsKey(norm("IP Dual Stack")) || hmResultado.col.containsKey(norm("IP WIFI"))) {
            return TipoResultado.GPRS;
        }
        return TipoResultado.LLAMADAS_SMS;
    }

    // =========================
    // Lectura de criterio (metadatos)
    // =========================
    private static MetadatosConsulta leerMetadatosCriterio(Sheet sh) {
        // Reads label/value pairs from rows 0..80: column A is normalized and tested with
        // contains, and column B is kept as displayed. A later label row overwrites an earlier
        // one, and one label can fill several fields if it contains several of the words.
        MetadatosConsulta m = new MetadatosConsulta();
        DataFormatter fmt = new DataFormatter();
        for (int r = 0; r <= Math.min(80, sh.getLastRowNum()); r++) {
            Row row = sh.getRow(r);
            if (row == null) continue;
            String a = normalize(fmt.formatCellValue(row.getCell(0)));
            String b = fmt.formatCellValue(row.getCell(1));
            if (a.contains("consulta")) m.consulta = safeTrim(b);
            if (a.contains("desde")) m.desde = safeTrim(b);
            if (a.contains("hasta")) m.hasta = safeTrim(b);
            if (a.contains("llamada")) m.llamada = safeTrim(b);
            if (a.contains("filtro")) m.filtro = safeTrim(b);
            // When the value cell beside 'valores' is blank, the list is taken to continue below.
            // Each following row adds column B, or column A when B is blank, until an existing row
            // has both blank or 20 rows have been read. Example: rows 'A', 'B', then a blank row
            // give 'A | B'.
            if (a.contains("valores")) {
                // Intentar tomar lo que está a la derecha; si vacío, tomar texto debajo.
                String val = safeTrim(b);
                if (val == null || val.isEmpty()) {
                    // buscar hacia abajo hasta 20 filas
                    StringBuilder sb = new StringBuilder();
                    for (int rr = r + 1; rr <= Math.min(r + 20, sh.getLastRowNum()); rr++) {
                        Row r2 = sh.getRow(rr);
                        if (r2 == null) continue;
                        String v0 = safeTrim(fmt.formatCellValue(r2.getCell(0)));
                        String v1 = safeTrim(fmt.formatCellValue(r2.getCell(1)));
                        String vv = (v1 != null && !v1.isEmpty()) ? v1 : v0;
                        if (vv == null || vv.isEmpty()) break;
                        if (sb.length() > 0) sb.append(" | ");
                        sb.append(vv);
                    }
                    // An empty string, not null, when nothing follows the label.
                    m.valores = sb.toString();
                } else {
                    m.valores = val;
                }
            }
        }
        return m;
    }

    // =========================
    // Lectura técnicos (mapa por CeldaID)
    // =========================
    private static Map<String, DatosTecnicos> leerMapaTecnicos(Sheet sh, HeaderMap hm) {
        // Builds one entry per data row below the header that has a CeldaID and skips rows without
        // one. A repeated id keeps the last row's data, because put overwrites the earlier entry.
        Map<String, DatosTecnicos> map = new HashMap<>();
        DataFormatter fmt = new DataFormatter();

        int startRow = hm.headerRowIndex + 1;
        for (int r = startRow; r <= sh.getLastRowNum(); r++) {
            Row row = sh.getRow(r);
            if (row == null) continue;

            String celdaId = leerTexto(row, hm, "celdaid", fmt);
            if (celdaId == null || celdaId.isEmpty()) continue;

            DatosTecnicos dt = new DatosTecnicos();
            dt.celdaId = celdaId;
            dt.direccion = leerTexto(row, hm, "celda direccion", fmt);
            // The short title 'Celda Loc' is preferred over 'Celda Localidad' when both columns
            // exist and have text.
            dt.localidad = firstNonEmpty(leerTexto(row, hm, "celda loc", fmt), leerTexto(row, hm, "celda localidad", fmt));
            dt.provincia = firstNonEmpty(leerTexto(row, hm, "celda prov", fmt), leerTexto(row, hm, "celda provincia", fmt));

            dt.radioKm = leerDouble(row, hm, "rad cob (km)", fmt);
            dt.azimuth = leerDouble(row, hm, "azimuth", fmt);
            dt.lat = leerDouble(row, hm, "lat", fmt);
            dt.lon = leerDouble(row, hm, "long", fmt);
            dt.aperturaHoriz = leerDouble(row, hm, "a. horiz", fmt);
            dt.aperturaVert = leerDouble(row, hm, "a. vert", fmt);

            // The key drops case, the listed accents and all spaces, so 'Celda 12 A' in the
            // results sheet finds 'celda12a' here; lookups must therefore use normalizeKey too.
            map.put(normalizeKey(celdaId), dt);
        }
        return map;
    }

    // =========================
    // Lectura resultados Simacel
    // =========================
    private static List<FilaSimacel> leerFilasSimacelDesdeResultado(Sheet shResultado, HeaderMap hmRes, TipoResultado tipo,
            Map<String, DatosTecnicos> mapaTecnicos, MetadatosConsulta meta) {

        // Walks every row below the results header and skips rows with no cell id. It builds one
        // FilaSimacel per remaining row by combining the row's own fields, the technical map and
        // the query metadata.
        List<FilaSimacel> out = new ArrayList<>();
        DataFormatter fmt = new DataFormatter();

        int startRow = hmRes.headerRowIndex + 1;
        // Incremented only for rows that are kept, so ord has no gaps.
        int ord = 1;

        for (int r = startRow; r <= shResultado.getLastRowNum(); r++) {
            Row row = shResultado.getRow(r);
            if (row == null) continue;

            String celdaId = null;
            // The calls/SMS set names the column 'Celda ID' and the GPRS set names it 'Celda', so
            // each type tries its own title first and the other as a fallback.
            if (tipo == TipoResultado.LLAMADAS_SMS) {
                celdaId = firstNonEmpty(leerTexto(row, hmRes, "celda id", fmt), leerTexto(row, hmRes, "celda", fmt));
            } else {
                // GPRS
                celdaId = firstNonEmpty(leerTexto(row, hmRes, "celda", fmt), leerTexto(row, hmRes, "celda id", fmt));
            }

            if (celdaId == null || celdaId.trim().isEmpty()) {
                continue;
            }

            FilaSimacel fs = new FilaSimacel();
            fs.ord = ord++;
            fs.celda = celdaId.trim();

            // ubicación base desde resultados (si existe)
            fs.localidad = firstNonEmpty(leerTexto(row, hmRes, "celda localidad", fmt), leerTexto(row, hmRes, "celda loc", fmt));
            // Both the long and short title spellings are accepted. Values from the results sheet
            // take priority; the technical sheet only fills blanks further down.
            fs.provincia = firstNonEmpty(leerTexto(row, hmRes, "celda provincia", fmt), leerTexto(row, hmRes, "celda prov", fmt));

            // direccion desde resultados (varía por tipo)
            String dir = firstNonEmpty(
                    leerTexto(row, hmRes, "celda calle altura", fmt),
                    leerTexto(row, hmRes, "celda direccion", fmt)
            );
            // An address from the results sheet is split into street and number even when the
            // technical sheet also has one. The technical address is used only if the street comes
            // out empty.
            if (dir != null) {
                DireccionParseada dp = parseDireccion(dir);
                fs.calle = dp.calle;
                fs.nro = dp.nro;
            }

            // completar con técnicos si falta
            DatosTecnicos dt = mapaTecnicos.get(normalizeKey(fs.celda));
            // Without a technical match the row is still emitted, with null coordinates, azimut,
            // radius and aperture.
            if (dt != null) {
                if ((fs.calle == null || fs.calle.isEmpty()) && dt.direccion != null) {
                    DireccionParseada dp = parseDireccion(dt.direccion);
                    fs.calle = dp.calle;
                    fs.nro = dp.nro;
                }
                // Location fields from the technical sheet are fallbacks only; an empty string
                // from the results row also counts as missing.
                if (fs.localidad == null || fs.localidad.isEmpty()) fs.localidad = dt.localidad;
                if (fs.provincia == null || fs.provincia.isEmpty()) fs.provincia = dt.provincia;

                fs.lat = dt.lat;
                fs.lon = dt.lon;
                fs.azimut = dt.azimuth;
                fs.radioCobertura = dt.radioKm;
                fs.apertura = dt.aperturaHoriz;
            }

            // metadatos de consulta
            fs.empresa = (meta != null && meta.consulta != null) ? meta.consulta : "";
            // Both default to an empty string when there is no criteria sheet or the label was not
            // found.
            fs.causaExpediente = (meta != null && meta.filtro != null) ? meta.filtro : "";

            // === Inicio, fin, origen, destino, tipo, duración ===
            // Fecha / Hora / Duracion (si existen en la plantilla)
            String fechaTxt = leerComoTexto(row, hmRes, "fecha", fmt);
            // leerComoTexto keeps the displayed text, so date and time cells arrive in whatever
            // format the workbook shows; parsing only happens later, in calcularFinTextoSimple.
            String horaTxt  = leerComoTexto(row, hmRes, "hora", fmt);
            String durTxt   = leerComoTexto(row, hmRes, "duracion", fmt);

            // Normalizamos básicos
            fechaTxt = safeTrim(fechaTxt);
            horaTxt  = safeTrim(horaTxt);
            durTxt   = safeTrim(durTxt);

            // Inicio: "fecha hora" si ambos existen; si no, usar lo que haya
            fs.inicio = buildInicioTexto(fechaTxt, horaTxt);

            // Duración en segundos (si viene)
            fs.duracionSeg = parseDuracionASegundos(durTxt);

            // Fin: fecha/hora + duración (solo en llamadas/sms)
            if (tipo == TipoResultado.LLAMADAS_SMS) {
                // fin is computed from the raw fecha and hora text, not from fs.inicio. It is
                // empty when any of the three pieces is missing or cannot be parsed.
                fs.fin = calcularFinTextoSimple(fechaTxt, horaTxt, fs.duracionSeg);
            } else {
                // GPRS: dejamos vacío.
                fs.fin = "";
            }

            // Tipo + Origen + Destino
            if (tipo == TipoResultado.LLAMADAS_SMS) {
                // Campos: Número, Otro, Tipo
                String numero = firstNonEmpty(leerTexto(row, hmRes, "número", fmt), leerTexto(row, hmRes, "numero", fmt));
                String otro   = leerTexto(row, hmRes, "otro", fmt);
                String tipoTxt = leerTexto(row, hmRes, "tipo", fmt); // Entrada/Salida (o similar)

                // Regla simple:
                // - si Tipo indica "salida" => origen = Número, destino = Otro
                // - si Tipo indica "entrada" => origen = Otro, destino = Número
                // - si no se puede inferir: origen=Número destino=Otro
                DireccionComunicacion dc = inferirOrigenDestino(numero, otro, tipoTxt);

                // For incoming records the counterpart is placed in origen, so origen and destino
                // read as caller then callee whenever Tipo is recognized.
                fs.origen  = dc.origen;
                fs.destino = dc.destino;
                fs.tipo    = (tipoTxt != null ? tipoTxt : ""); // mantenemos el texto original (p.ej. "Entrada"/"Salida")

            } else {
                // GPRS: no hay contraparte; usamos identificadores
                fs.tipo = "GPRS";
                // Identificación: Número o, si no existe, IMSI
                String origen = firstNonEmpty(leerTexto(row, hmRes, "número", fmt), leerTexto(row, hmRes, "numero", fmt), leerTexto(row, hmRes, "imsi", fmt));
                // Falls back from Número to IMSI, so origen may hold an IMSI rather than a phone
                // number; destino is left null.
                fs.origen = origen;
            }

            out.add(fs);
        }
        return out;
    }

   // =================================================
// Auxiliares de Inicio / Fin / Origen / Destino
// =================================================

/** Arma "Inicio" en texto, típicamente "dd/MM/yyyy HH:mm:ss" o similar según el Excel */
private static String buildInicioTexto(String fechaTxt, String horaTxt) {
    // Joins date and time with a single space when both are present. Otherwise it returns
    // whichever exists, or an empty string when neither does, and it never reformats the text.
    String f = safeTrim(fechaTxt);
    String h = safeTrim(horaTxt);

    if (f == null) f = "";
    if (h == null) h = "";

    if (!f.isEmpty() && !h.isEmpty()) return (f + " " + h).trim();
    if (!f.isEmpty()) return f;
    if (!h.isEmpty()) return h;
    return "";
}

/** Calcula "Fin" a partir de inicio + duración (si hay fecha, hora y duración) */
private static String calcularFinTextoSimple(String fechaTxt, String horaTxt, Long durSeg) {
    // A missing or negative duration means no end time can be derived.
    if (durSeg == null) return "";
    if (durSeg < 0) return "";

    String f = safeTrim(fechaTxt);
    String h = safeTrim(horaTxt);

    // All three inputs are required; a date without a time, or a time without a date, gives an
    // empty fin.
    if (f == null || f.isEmpty() || h == null || h.isEmpty()) return "";

    // Parseo simple: intentamos varios formatos comunes
    LocalDate fecha = parseFechaSimple(f);
    LocalTime hora = parseHoraSimple(h);

    if (fecha == null || hora == null) return "";

    // plusSeconds rolls over midnight and month ends, so a start at 23:59:30 plus 45 seconds ends
    // at 00:00:15 on the following day.
    LocalDateTime inicio = LocalDateTime.of(fecha, hora);
    LocalDateTime fin = inicio.plusSeconds(durSeg);

    // Salida igual al formato "fecha hora"
    // Mismo separador que f, y el año primero si f lo traía primero (yyyy-MM-dd); si no, dd-MM-yyyy.
    String sep = f.contains("/") ? "/" : "-";
    // The output follows the input's layout: '/' if the date text contains one, '-' otherwise, and
    // year first only when the text starts with four digits followed by a non-digit. Day and month
    // are always zero-padded and the time always includes seconds, so 'd/M/yyyy' input comes back
    // as 'dd/MM/yyyy'.
    DateTimeFormatter df = DateTimeFormatter.ofPattern(f.matches("\\d{4}\\D.*") ? "yyyy" + sep + "MM" + sep + "dd" : "dd" + sep + "MM" + sep + "yyyy");
    DateTimeFormatter tf = DateTimeFormatter.ofPattern("HH:mm:ss");

    return fin.format(df) + " " + fin.format(tf);
}

/**
 * Tries day-first and year-first patterns with '-' and '/', in that order, after removing all
 * whitespace. Single-digit day and month parts are accepted; two-digit years and month names are
 * not, and anything else returns null.
 */
private static LocalDate parseFechaSimple(String s) {
    s = safeTrim(s);
    if (s == null || s.isEmpty()) return null;

    // limpio espacios
    s = s.replaceAll("\\s+", "");

    // Formatos típicos: dd/MM/yyyy, d-M-yyyy, yyyy-MM-dd
    DateTimeFormatter[] formatos = new DateTimeFormatter[] {
        DateTimeFormatter.ofPattern("d-M-uuuu"),
        DateTimeFormatter.ofPattern("d/M/uuuu"),
        DateTimeFormatter.ofPattern("uuuu-M-d"),
        DateTimeFormatter.ofPattern("uuuu/M/d")
    };

    for (DateTimeFormatter f : formatos) {
        try {
            return LocalDate.parse(s, f);
        } catch (Exception ignored) {}
    }
    return null;
}

/**
 * Accepts 24-hour text with or without seconds and a one- or two-digit hour; AM/PM text and
 * fractional seconds return null.
 */
private static LocalTime parseHoraSimple(String s) {
    s = safeTrim(s);
    if (s == null || s.isEmpty()) return null;

    s = s.trim();

    DateTimeFormatter[] formatos = new DateTimeFormatter[] {
        DateTimeFormatter.ofPattern("H:mm:ss"),
        DateTimeFormatter.ofPattern("H:mm")
    };

    for (DateTimeFormatter f : formatos) {
        try { return LocalTime.parse(s, f); } catch (Exception ignored) {}
    }
    return null;
}

/** Convierte la columna Duracion (puede venir como "00:01:23" o como número de segundos) a segundos */
private static Long parseDuracionASegundos(String durTxt) {
    // Text with colons is read as hh:mm:ss, or as hh:mm when there are only two parts, so
    // '00:01:23' gives 83 and '1:30' gives 5400. Plain numbers are seconds and are rounded, so
    // '83,6' gives 84.
    String s = safeTrim(durTxt);
    if (s == null || s.isEmpty()) return null;

    s = s.trim();

    // Caso HH:mm:ss
    if (s.contains(":")) {
        try {
            String[] p = s.split(":");
            int hh = 0, mm = 0, ss = 0;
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

    // Caso numérico (segundos)
    try {
        // The comma is treated as the decimal separator, so text with a thousands separator such
        // as '1.234,5' fails both parses and returns null.
        s = s.replace(",", ".");
        double dv = Double.parseDouble(s);
        return Math.round(dv);
    } catch (Exception ignored) {
        // Caso: "100.0" o similar
        try {
            // Reached only when the decimal parse failed, after commas have already been replaced.
            String x = s.replaceAll("\\.0$", "");
            return Long.parseLong(x);
        } catch (Exception e) {
            return null;
        }
    }
}

private static class DireccionComunicacion {
    String origen;
    String destino;
    DireccionComunicacion(String o, String d) { this.origen = o; this.destino = d; }
}

/**
 * Tipo is normalized, so 'ENTRADA' or 'Entrante' match 'entr' and 'Salida' or 'Saliente' match
 * 'sal'; 'entr' is tested first. A missing Tipo normalizes to an empty string and falls through to
 * Número as the origin.
 */
private static DireccionComunicacion inferirOrigenDestino(String numero, String otro, String tipo) {
    String n = safeTrim(numero);
    String o = safeTrim(otro);
    String t = normalize(safeTrim(tipo)); // entrada/salida/otro valor

    // Si el log trae "Tipo" explícito, usamos eso
    if (t.contains("entr")) return new DireccionComunicacion(o, n); // entradas: otro -> nro
    if (t.contains("sal"))  return new DireccionComunicacion(n, o); // salidas: nro -> otro

    // Fallback: criterio simple
    return new DireccionComunicacion(n, o);
}

    
    
    /**
     * Holds the street text and the house number as strings; parseDireccion always fills both with
     * non-null values.
     */
    private static class DireccionParseada {
        String calle;
        String nro;
        DireccionParseada(String c, String n) { this.calle = c; this.nro = n; }
    }

    // “Calle 123” o “Calle N° 123” o “Calle y Otra” (sin número)
    private static DireccionParseada parseDireccion(String dir) {
        // Takes the last standalone run of one to six digits as the number and the text before it
        // as the street, then trims trailing commas, semicolons and hyphens. Example: 'Calle X,
        // 123' gives street 'Calle X' and number '123'. Text with no such run is all street with
        // an empty number, and runs longer than six digits are not taken.
        String d = safeTrim(dir);
        if (d == null) return new DireccionParseada("", "");
        d = d.replaceAll("\\s+", " ").trim();

        // intentar último número como alturas
        Pattern p = Pattern.compile(".*\\b(\\d{1,6})\\b.*");
        Matcher m = p.matcher(d);
        if (m.matches()) {
            String nro = m.group(1);
            // calle = prefijo hasta antes del último número encontrado
            int idx = d.lastIndexOf(nro);
            String calle = (idx > 0) ? d.substring(0, idx).trim() : d;
            // limpiar comas/guiones finales
            calle = calle.replaceAll("[,;\\-]+$", "").trim();
            return new DireccionParseada(calle, nro);
        }
        return new DireccionParseada(d, "");
    }

    // =========================
    // Utilitarios de celdas
    // =========================
    private static String leerTexto(Row row, HeaderMap hm, String header, DataFormatter fmt) {
        // Returns the trimmed displayed text, or null when the title is absent from the map or the
        // cell is blank, so callers can chain the results through firstNonEmpty.
        Integer c = hm.col.get(norm(header));
        if (c == null) return null;
        String v = fmt.formatCellValue(row.getCell(c));
        v = safeTrim(v);
        return (v == null || v.isEmpty()) ? null : v;
    }

  /**
 * Lee una celda como texto "tal como se ve" en Excel
 */
private static String leerComoTexto(Row row, HeaderMap hm, String header, DataFormatter fmt) {
    // Unlike leerTexto, it checks for a missing cell itself and turns any formatting failure into
    // null.
    Integer c = hm.col.get(norm(header));
    if (c == null) return null;

    Cell cell = row.getCell(c);
    if (cell == null) return null;

    try {
        // Esto te devuelve el formato exacto que ves en la celda (fecha/hora/num)
        String s = safeTrim(fmt.formatCellValue(cell));
        return (s == null || s.isEmpty()) ? null : s;
    } catch (Exception e) {
        return null;
    }
}

    
    
    /**
     * Numeric cells and formulas with a cached numeric result return the stored double. Other
     * cells are parsed from their displayed text with the comma as decimal separator, so '-34,6'
     * gives -34.6; unparseable text or any exception gives null.
     */
    private static Double leerDouble(Row row, HeaderMap hm, String header, DataFormatter fmt) {
        Integer c = hm.col.get(norm(header));
        if (c == null) return null;
        Cell cell = row.getCell(c);
        if (cell == null) return null;

        try {
            int ct = cell.getCellType();
            if (ct == Cell.CELL_TYPE_NUMERIC) {
                return cell.getNumericCellValue();
            }
            if (ct == Cell.CELL_TYPE_FORMULA) {
                int fct = cell.getCachedFormulaResultType();
                if (fct == Cell.CELL_TYPE_NUMERIC) return cell.getNumericCellValue();
            }
            String s = safeTrim(fmt.formatCellValue(cell));
            if (s == null || s.isEmpty()) return null;
            s = s.replace(",", ".");
            return Double.parseDouble(s);
        } catch (Exception e) {
            return null;
        }
    }

    // =========================
    // Sets de encabezados
    // =========================
    private static Set<String> getHeadersResultadoLlamadas() {
        // Expected titles for calls/SMS results, stored normalized. They serve both sheet scoring
        // and header-row detection, so a title added here must also be read under its normalized
        // form in leerFilasSimacelDesdeResultado.
        return new HashSet<>(Arrays.asList(
                norm("Número"), norm("IMEI"), norm("IMSI"), norm("Fecha"), norm("Hora"),
                norm("Tipo"), norm("Duracion"), norm("Otro"), norm("Celda ID"),
                norm("Celda Calle Altura"), norm("Celda Localidad"), norm("Celda Provincia")
        ));
    }

    /**
     * The IP and 'Volumen (kb)' entries are also what inferirTipoResultado uses to tell the two
     * result types apart.
     */
    private static Set<String> getHeadersResultadoGprs() {
        return new HashSet<>(Arrays.asList(
                norm("Número"), norm("IMSI"), norm("Fecha"), norm("Hora"), norm("Duracion"),
                norm("IP"), norm("IP Dual Stack"), norm("Volumen (kb)"), norm("Celda"),
                norm("Celda direccion"), norm("Celda localidad"), norm("Celda provincia"),
                norm("IP WIFI")
        ));
    }

    /**
     * 'Rango de consulta' only helps detection; no reader looks it up.
     */
    private static Set<String> getHeadersTecnicos() {
        return new HashSet<>(Arrays.asList(
                norm("CeldaID"), norm("Rango de consulta"), norm("Celda Direccion"),
                norm("Celda Loc"), norm("Celda Prov"), norm("Rad Cob (KM)"),
                norm("Azimuth"), norm("Lat"), norm("Long"), norm("A. Horiz"), norm("A. Vert"),
                norm("Celda Localidad"), norm("Celda Provincia")
        ));
    }

    // =========================
    // String helpers
    // =========================
    private static String safeTrim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Returns the first value that is neither null nor blank, already trimmed, or null when none
     * qualifies.
     */
    private static String firstNonEmpty(String... vals) {
        if (vals == null) return null;
        for (String v : vals) {
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return null;
    }

    /**
     * Same as normalize but also removes every space; it is used only for cell-id keys, so 'Celda
     * 12' and 'celda12' become the same key.
     */
    private static String normalizeKey(String s) {
        if (s == null) return "";
        return normalize(s).replace(" ", "");
    }

    private static String norm(String s) { return normalize(s); }

    /**
     * Lowercases with Locale.ROOT, trims, replaces the listed accented lowercase letters and
     * collapses whitespace runs to one space; null becomes an empty string. Example: '  Número
     * de Celda ' becomes 'numero de celda'. Accents not in the list are kept as they are.
     */
    private static String normalize(String s) {
        if (s == null) return "";
        String x = s.toLowerCase(Locale.ROOT).trim();
        x = x.replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u").replace("ü", "u").replace("ñ", "n");
        x = x.replaceAll("\\s+", " ");
        return x;
    }
}
