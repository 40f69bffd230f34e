/*
 * Passes each fixture from PlanillasDePrueba to VentanaPrincipal.leerPlanilla. It tells which
 * reader handled the file by the row count and fields returned. It then checks the conversion to
 * table rows and the visual-mode switch. Files are written into a JUnit temporary directory.
 */
package Principal;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AdaptadorPlanillaOperador.FilaSimacel;
import Herramientas.AjustesManager;
import Herramientas.PlanillasDePrueba;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VentanaPrincipalTest {

    @TempDir
    Path dir;

    @Test
    void cadaArchivoVaASuAdaptador() throws Exception {
        List<FilaSimacel> empresa = VentanaPrincipal.leerPlanilla(PlanillasDePrueba.empresa563043(dir.resolve("e.xlsx").toFile()));
        // Salientes has 3 data rows and Entrantes has 1, giving 4 in total.
        assertEquals(4, empresa.size());
        assertEquals("SIN_OPERADOR", empresa.get(0).empresa);

        List<FilaSimacel> operador = VentanaPrincipal.leerPlanilla(PlanillasDePrueba.operador(dir.resolve("o.xlsx").toFile(), false, true));
        // Three call rows are written but only two come back.
        assertEquals(2, operador.size());
        assertEquals("Empresa Movil SA", operador.get(0).empresa);

        // The upper-case extension ".PDF" still reaches the PDF reader, which finds the three
        // records of LINEAS_PDF.
        List<FilaSimacel> pdf = VentanaPrincipal.leerPlanilla(PlanillasDePrueba.pdf(dir.resolve("r.PDF").toFile(), PlanillasDePrueba.LINEAS_PDF));
        assertEquals(3, pdf.size());
        assertEquals("LLAMADA", pdf.get(0).tipo);

        Object[] fila = VentanaPrincipal.aFilaTabla(operador.get(0));
        assertEquals(VentanaPrincipal.COLUMNAS.length, fila.length);
        // The duration "00:01:23" becomes 60 + 23 = 83 seconds as a Long. The radius 2.5 comes
        // from the DATOS TÉCNICOS row for C-100.
        assertEquals("1155551234", fila[3]);
        assertEquals(83L, fila[7]);
        assertEquals(2.5, fila[17]);
    }

    @Test
    void archivoQueNingunAdaptadorAceptaDaElErrorDelAdaptador() throws Exception {
        // A PDF holding only "FACTURA" is accepted by no reader, and the message shown is the PDF
        // reader's own.
        File otro = PlanillasDePrueba.pdf(dir.resolve("otro.pdf").toFile(), "FACTURA");
        Exception e = assertThrows(Exception.class, () -> VentanaPrincipal.leerPlanilla(otro));
        assertEquals("El PDF no coincide con un formato de reporte de operador compatible.", e.getMessage());
    }

    @Test
    void elegirModoVisualLoGuardaYLoAplica() {
        VentanaPrincipal.cambiarModoVisual("OSCURO", null);
        assertEquals("OSCURO", AjustesManager.cargar().getModoVisual());
        assertEquals("FlatLaf Dark", UIManager.getLookAndFeel().getName());

        VentanaPrincipal.cambiarModoVisual("CLARO", null);
        assertEquals("CLARO", AjustesManager.cargar().getModoVisual());
    }
}
