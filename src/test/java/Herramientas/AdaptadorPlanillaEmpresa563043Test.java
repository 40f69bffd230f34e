/*
 * Tests for the 563043 workbook adapter, using workbooks from PlanillasDePrueba or built inline
 * with Apache POI in a JUnit temp directory. They cover merging the Salientes and Entrantes sheets
 * into one chronologically numbered list, and the mapping of each event type. They also check that
 * genuine date-formatted cells are read, and that a workbook lacking one of the two sheets is
 * rejected.
 */
package Herramientas;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AdaptadorPlanillaOperador.FilaSimacel;

import java.io.File;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptadorPlanillaEmpresa563043Test {

    @TempDir
    Path dir;

    @Test
    void uneSalientesYEntrantesEnOrdenCronologico() throws Exception {
        File xlsx = PlanillasDePrueba.empresa563043(dir.resolve("emp.xlsx").toFile());
        assertTrue(AdaptadorPlanillaEmpresa563043.esPlanillaEmpresa563043(xlsx));

        // The tests use Modo.AUTO, while the main window calls the adapter with Modo.ASISTIDO.
        List<FilaSimacel> filas = AdaptadorPlanillaEmpresa563043.adaptar(xlsx, AdaptadorPlanillaEmpresa563043.Modo.AUTO).filasSimacel;
        assertEquals(4, filas.size());
        for (int i = 0; i < filas.size(); i++) {
            // After the merge ord is renumbered from 1 in sequence, and this format always gets
            // the operator "SIN_OPERADOR".
            assertEquals(i + 1, filas.get(i).ord);
            assertEquals("SIN_OPERADOR", filas.get(i).empresa);
        }

        // After sorting the SMS comes first; for SMS rows fin holds the literal "SMS" rather than
        // a time.
        FilaSimacel sms = filas.get(0);
        assertEquals("SMS", sms.tipo);
        assertEquals("1144443333", sms.destino);
        assertEquals("SMS", sms.fin);

        FilaSimacel entrante = filas.get(1);
        assertEquals("LLAMADA", entrante.tipo);
        // In Entrantes the monitored number is the called one, so it becomes origen and the caller
        // becomes destino.
        assertEquals("1155551234", entrante.origen, "en Entrantes el origen es el número llamado");
        assertEquals("1166667777", entrante.destino);
        assertEquals("5/8/2025 11:01:00", entrante.fin);

        FilaSimacel llamada = filas.get(2);
        assertEquals("LLAMADA", llamada.tipo);
        assertEquals("1155551234", llamada.origen);
        assertEquals("5/8/2025 13:16:39", llamada.fin);
        // A 233-second call ending at 13:16:39 started at 13:12:46, because 3 min 53 s after
        // 13:12:46 is 13:16:39.
        assertEquals(233L, llamada.duracionSeg);
        assertEquals(-34.6037, llamada.lat);
        assertEquals("Av. Corrientes", llamada.calle);
        assertEquals("1234", llamada.nro);

        FilaSimacel conexion = filas.get(3);
        // Mobile data rows have no other party or end time, so destino and fin both carry
        // "Conexión Móvil", and without coordinates lat stays null.
        assertEquals("CONEXION MOVIL", conexion.tipo);
        assertEquals("Conexión Móvil", conexion.destino);
        assertEquals("Conexión Móvil", conexion.fin);
        assertNull(conexion.lat);
    }

    @Test
    void leeLasCeldasDeFechaReales() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        CellStyle fecha = wb.createCellStyle();
        // Built-in format 22 makes POI store these as real date cells; the expected outputs still
        // keep the seconds that the format would hide.
        fecha.setDataFormat((short) 22); // m/d/yy h:mm
        Sheet sal = wb.createSheet("Salientes");
        PlanillasDePrueba.fila(sal, 0, "Nro. llamante", "Destino", "Nro. llamado", "Fecha y hora", "Duracion (seg)", "Id. celda");
        PlanillasDePrueba.fila(sal, 1, "1155551234", "LLAMADA_SALIENTE", "1144443333", null, 233, "7001");
        Sheet ent = wb.createSheet("Entrantes");
        PlanillasDePrueba.fila(ent, 0, "Nro. llamado", "Nro. llamante", "Fecha y hora", "Duracion (seg)", "ID celda");
        PlanillasDePrueba.fila(ent, 1, "1155551234", "1166667777", null, 60, "7004");
        // Timestamp.valueOf uses the local wall-clock time, so the stored value reads back as
        // 13:12:46 regardless of time zone.
        sal.getRow(1).createCell(3).setCellValue(Timestamp.valueOf(LocalDateTime.of(2025, 8, 5, 13, 12, 46)));
        ent.getRow(1).createCell(2).setCellValue(Timestamp.valueOf(LocalDateTime.of(2025, 8, 5, 11, 12, 46)));
        sal.getRow(1).getCell(3).setCellStyle(fecha);
        ent.getRow(1).getCell(2).setCellStyle(fecha);
        File xlsx = PlanillasDePrueba.guardar(wb, dir.resolve("fechas.xlsx").toFile());

        List<FilaSimacel> filas = AdaptadorPlanillaEmpresa563043.adaptar(xlsx, AdaptadorPlanillaEmpresa563043.Modo.AUTO).filasSimacel;
        assertEquals(2, filas.size());
        // The incoming call at 11:12:46 sorts ahead of the outgoing one at 13:12:46 even though
        // Salientes is the first sheet. Its 60 s give a fin of 11:13:46, and dates print as
        // d/M/yyyy without padding.
        assertEquals("5/8/2025 11:12:46", filas.get(0).inicio);
        assertEquals("5/8/2025 11:13:46", filas.get(0).fin);
        assertEquals("5/8/2025 13:16:39", filas.get(1).fin);
    }

    @Test
    void sinHojasSalientesEntrantesNoEsDelFormato() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        PlanillasDePrueba.fila(wb.createSheet("Salientes"), 0, "Nro. llamante", "Destino", "Nro. llamado", "Fecha y hora", "Duracion (seg)", "Id. celda");
        File xlsx = PlanillasDePrueba.guardar(wb, dir.resolve("solo.xlsx").toFile());

        // With Entrantes missing, detection returns false and adaptar in AUTO mode throws a
        // message that names Salientes.
        assertFalse(AdaptadorPlanillaEmpresa563043.esPlanillaEmpresa563043(xlsx));
        Exception e = assertThrows(Exception.class,
                () -> AdaptadorPlanillaEmpresa563043.adaptar(xlsx, AdaptadorPlanillaEmpresa563043.Modo.AUTO));
        assertTrue(e.getMessage().contains("Salientes"));
    }
}
