/*
 * Builds the workbook and PDF fixtures that the tests pass to the spreadsheet and report readers.
 * Each workbook builder creates an in-memory workbook, fills its cells through fila, and hands it
 * to guardar. guardar writes the workbook to the given file and then closes it, so a workbook
 * cannot be reused after it is saved. The PDF builder writes one text line per string, in the
 * given order, so the readers see the LINEAS_PDF rows exactly as listed. Every builder returns the
 * File it was given, so a test can pass the result straight to a reader.
 */
package Herramientas;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Genera las planillas .xlsx y los reportes .pdf que usan los tests. */
public class PlanillasDePrueba {

    /**
     * After two header lines, the lines alternate between a date plus cell line and a time plus
     * details line. Decimal figures use commas. The last record has an empty cell suffix and the
     * text "NO DISPONIBLE" instead of location data.
     */
    public static final String[] LINEAS_PDF = {
            "REPORTE DE TRAFICO",
            "FECHA HORA ANI TIPO DESTINO CELDA DIRECCION LOCALIDAD PROVINCIA",
            "2025-08-05 722-34-123-Bv San Juan",
            "15:30:00 1155551234 DATOS wap.gprs 2048 722341111 solicitudes disponible 900 VILLA MARIA CORDOBA -32,412345 -63,243456 3 240 8 90",
            "2025-08-05 722-34-124-Av Colon",
            "13:12:46 1155551234 LLAMADA ENTRANTE 1144443333 722341234 solicitud disponible 1200 RIO CUARTO CORDOBA -33,123456 -64,349876 2,5 120 10 65",
            "2025-08-05 722-34-125-",
            "14:00:00 1155551234 MENSAJE ENTRANTE 1144443333 NO DISPONIBLE"
    };

    /** Escribe una fila de texto (null deja la celda vacía; Number va como número). */
    public static void fila(Sheet sh, int r, Object... valores) {
        // In POI, createRow at an index that already holds a row replaces that row, so each index
        // should be written only once per sheet.
        Row row = sh.createRow(r);
        for (int c = 0; c < valores.length; c++) {
            // Numbers are stored as doubles, so 512 becomes the numeric cell 512.0, while a
            // numeric-looking string such as "120" stays a text cell. A null value creates no cell
            // at all, which is different from an empty string.
            if (valores[c] instanceof Number) row.createCell(c).setCellValue(((Number) valores[c]).doubleValue());
            else if (valores[c] != null) row.createCell(c).setCellValue(valores[c].toString());
        }
    }

    /**
     * The workbook is closed only after a successful write; if writing fails, the exception
     * propagates and close is skipped.
     */
    public static File guardar(XSSFWorkbook wb, File destino) throws Exception {
        try (FileOutputStream out = new FileOutputStream(destino)) {
            wb.write(out);
        }
        wb.close();
        return destino;
    }

    /** Planilla de operador: RESULTADOS (llamadas o GPRS), DATOS TÉCNICOS y Criterio. */
    public static File operador(File destino, boolean gprs, boolean conTecnicos) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet res = wb.createSheet("RESULTADOS");
        fila(res, 0, "Resultado de la consulta");
        // Row 1 is left empty, so the header always sits at row 2 and the data starts at row 3.
        if (gprs) {
            fila(res, 2, "Número", "IMSI", "Fecha", "Hora", "Duracion", "IP", "Volumen (kb)", "Celda", "Celda direccion", "Celda localidad", "Celda provincia");
            fila(res, 3, "1155551234", "722310000000001", "05/08/2025", "10:00:00", "120", "10.0.0.1", 512, "C-100", null, null, null);
        } else {
            fila(res, 2, "Número", "IMEI", "IMSI", "Fecha", "Hora", "Tipo", "Duracion", "Otro", "Celda ID", "Celda Calle Altura", "Celda Localidad", "Celda Provincia");
            // Durations vary across these rows: "00:01:23" is text, 45 and 10 are numbers. Cell
            // ids also vary in case and separators ("C-100", "c 200") compared with the technical
            // sheet.
            fila(res, 3, "1155551234", "350000000000001", "722310000000001", "05/08/2025", "13:12:46", "Salida", "00:01:23", "1144443333", "C-100", null, null, null);
            fila(res, 4, "1155551234", "350000000000001", "722310000000001", "05/08/2025", "23:59:30", "Entrada", 45, "1166667777", "c 200", "Av. Colón 1200", "Córdoba", "Córdoba");
            // This row has fewer values than headers, so its trailing cells do not exist.
            fila(res, 5, "1155551234", null, null, "06/08/2025", "08:00:00", "Salida", 10, "1100000000", null);
        }
        if (conTecnicos) {
            Sheet tec = wb.createSheet("DATOS TÉCNICOS");
            fila(tec, 0, "CeldaID", "Celda Direccion", "Celda Loc", "Celda Prov", "Rad Cob (KM)", "Azimuth", "Lat", "Long", "A. Horiz", "A. Vert");
            fila(tec, 1, "C-100", "San Martín 45", "Rosario", "Santa Fe", 2.5, 120, -32.95, -60.65, 65, 10);
            // The radius here is the text "1,5" with a decimal comma, while the row above uses the
            // number 2.5.
            fila(tec, 2, "C200", "Colón 900", "Córdoba", "Córdoba", "1,5", 240, -31.41, -64.18, 90, 8);
        }
        // Criterio holds a label in column 0 and a value in column 1. VentanaPrincipalTest expects
        // the "Consulta" value as the empresa of the rows that are read.
        Sheet cri = wb.createSheet("Criterio");
        fila(cri, 0, "Consulta", "Empresa Movil SA");
        fila(cri, 1, "Desde", "01/08/2025");
        fila(cri, 2, "Hasta", "31/08/2025");
        fila(cri, 3, "Filtro", "Causa 1234/2025");
        return guardar(wb, destino);
    }

    /** Planilla "Empresa 563043": Salientes + Entrantes. */
    public static File empresa563043(File destino) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sal = wb.createSheet("Salientes");
        fila(sal, 0, "Nro. llamante", "Destino", "Nro. llamado", "Fecha y hora", "Duracion (seg)", "Id. celda", "LATITUD", "LONGITUD", "DIR celda");
        // The coordinates mix a comma decimal ("-34,6037") and a dot decimal ("-34.61"). Dates use
        // d/M/yyyy without zero padding.
        fila(sal, 1, "1155551234", "LLAMADA_SALIENTE", "1144443333", "5/8/2025 13:12:46", 233, "7001", "-34,6037", "-58,3816", "Av. Corrientes, 1234");
        fila(sal, 2, "1155551234", "Mensajes persona a persona", "1144443333", "5/8/2025 09:00:00", 0, "7002", "-34.61", "-58.39", "Florida 100");
        // Empty strings create cells with empty text, unlike null, which leaves the cell out.
        fila(sal, 3, "1155551234", "Conexion movil", "", "6/8/2025 10:00:00", 60, "7003", "", "", "");
        Sheet ent = wb.createSheet("Entrantes");
        fila(ent, 0, "Nro. llamado", "Nro. llamante", "Fecha y hora", "Duracion (seg)", "ID celda", "Latitud", "Longitud", "DIR celda");
        // Entrantes swaps the order of the first two number columns relative to Salientes and
        // gives the duration as the text "00:01:00".
        fila(ent, 1, "1155551234", "1166667777", "5/8/2025 11:00:00", "00:01:00", "7004", "-34.5", "-58.4", "Lavalle 500");
        return guardar(wb, destino);
    }

    /** PDF con una línea de texto por renglón. */
    public static File pdf(File destino, String... lineas) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                // Standard Helvetica only shows characters its encoding covers; showText rejects
                // any other character.
                cs.setFont(PDType1Font.HELVETICA, 6);
                // All text goes on one page, starting 760 points above the bottom edge and moving
                // down 12 points per line, so about 63 lines fit before the y position drops below
                // zero.
                cs.newLineAtOffset(20, 760);
                for (String l : lineas) {
                    cs.showText(l);
                    cs.newLineAtOffset(0, -12);
                }
                cs.endText();
            }
            doc.save(destino);
        }
        return destino;
    }
}
