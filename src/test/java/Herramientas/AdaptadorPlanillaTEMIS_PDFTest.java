/*
 * Tests for the PDF report adapter on PDFs that PlanillasDePrueba.pdf writes from lines of text.
 * One checks that each event line becomes a FilaSimacel carrying the technical data that follows
 * it. The other checks that a PDF without the expected title, and a file that is not a PDF, are
 * rejected by both esPlanillaCompatible and adaptar, each with its own message.
 */
package Herramientas;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AdaptadorPlanillaOperador.FilaSimacel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptadorPlanillaTEMIS_PDFTest {

    @TempDir
    Path dir;

    @Test
    void leeEventosDeFechaYHoraConSuColaTecnica() throws Exception {
        File pdf = PlanillasDePrueba.pdf(dir.resolve("rep.pdf").toFile(), PlanillasDePrueba.LINEAS_PDF);
        assertTrue(AdaptadorPlanillaTEMIS_PDF.esPlanillaCompatible(pdf));

        List<FilaSimacel> filas = AdaptadorPlanillaTEMIS_PDF.adaptar(pdf, AdaptadorPlanillaTEMIS_PDF.Modo.AUTO).filasSimacel;
        // The three events in LINEAS_PDF yield three rows, numbered in the order they appear.
        assertEquals(3, filas.size());

        FilaSimacel llamada = filas.get(0);
        assertEquals(1, llamada.ord);
        assertEquals("5/8/2025 13:12:46", llamada.inicio);
        assertEquals("LLAMADA", llamada.tipo);
        assertEquals("1155551234", llamada.origen);
        assertEquals("1144443333", llamada.destino);
        assertEquals("722341234", llamada.celda);
        assertEquals("Av Colon 1200", llamada.calle);
        assertEquals("RIO CUARTO", llamada.localidad);
        assertEquals("CORDOBA", llamada.provincia);
        assertEquals(-33.123456, llamada.lat);
        assertEquals(-64.349876, llamada.lon);
        assertEquals(2.5, llamada.radioCobertura);
        assertEquals(120.0, llamada.azimut);
        assertEquals(65.0, llamada.apertura);

        FilaSimacel sms = filas.get(1);
        assertEquals("SMS", sms.tipo);
        // An event without cell data is marked by calle "SIN_DATOS_CELDA", an empty celda and null
        // coordinates.
        assertEquals("SIN_DATOS_CELDA", sms.calle);
        assertEquals("", sms.celda);
        assertNull(sms.lat);
        assertEquals("1144443333", sms.destino);

        FilaSimacel datos = filas.get(2);
        assertEquals(3, datos.ord);
        assertEquals("DATOS", datos.tipo);
        assertEquals("wap.gprs", datos.destino);
        // For the DATOS row, duracionSeg holds 2048 and destino holds "wap.gprs".
        assertEquals(2048L, datos.duracionSeg);
        assertEquals("VILLA MARIA", datos.localidad);
    }

    @Test
    void rechazaPdfSinTituloYArchivoQueNoEsPdf() throws Exception {
        // A PDF with text but without the report title fails detection, and adaptar reports a
        // format mismatch.
        File otro = PlanillasDePrueba.pdf(dir.resolve("otro.pdf").toFile(), "FACTURA", "CELDA 1");
        assertFalse(AdaptadorPlanillaTEMIS_PDF.esPlanillaCompatible(otro));
        Exception e = assertThrows(Exception.class, () -> AdaptadorPlanillaTEMIS_PDF.adaptar(otro, AdaptadorPlanillaTEMIS_PDF.Modo.AUTO));
        assertEquals("El PDF no coincide con un formato de reporte de operador compatible.", e.getMessage());

        // A .txt file whose text includes report words is still rejected, with a different message
        // from the title mismatch.
        File txt = Files.writeString(dir.resolve("rep.txt"), "REPORTE DE TRAFICO CELDA").toFile();
        assertFalse(AdaptadorPlanillaTEMIS_PDF.esPlanillaCompatible(txt));
        e = assertThrows(Exception.class, () -> AdaptadorPlanillaTEMIS_PDF.adaptar(txt, AdaptadorPlanillaTEMIS_PDF.Modo.AUTO));
        assertEquals("El archivo no es PDF.", e.getMessage());
    }
}
