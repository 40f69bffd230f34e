/*
 * Tests for the operator workbook adapter on workbooks from PlanillasDePrueba.operador. The GPRS
 * test passes true as the first flag, and the missing-sheet test passes false as the second. They
 * check sheet detection, the join of result rows with the technical sheet by cell id, and the
 * failure when the technical sheet cannot be found.
 */
package Herramientas;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AdaptadorPlanillaOperador.FilaSimacel;
import Herramientas.AdaptadorPlanillaOperador.Modo;
import Herramientas.AdaptadorPlanillaOperador.ResultadoAdaptacion;
import Herramientas.AdaptadorPlanillaOperador.TipoResultado;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptadorPlanillaOperadorTest {

    @TempDir
    Path dir;

    @Test
    void llamadasSeUnenConSuCeldaYTomanOrigenDestinoPorTipo() throws Exception {
        File xlsx = PlanillasDePrueba.operador(dir.resolve("op.xlsx").toFile(), false, true);
        ResultadoAdaptacion r = AdaptadorPlanillaOperador.adaptar(xlsx, Modo.AUTO);

        // The result records which sheets and header row it detected, besides the rows themselves.
        assertEquals(TipoResultado.LLAMADAS_SMS, r.tipoResultado);
        assertEquals("RESULTADOS", r.hojaResultado);
        assertEquals("DATOS TÉCNICOS", r.hojaTecnicos);
        assertEquals("Criterio", r.hojaCriterio);
        assertEquals(3, r.headerRowResultado);
        assertEquals(2, r.filasSimacel.size(), "la fila sin celda se omite");

        FilaSimacel salida = r.filasSimacel.get(0);
        assertEquals(1, salida.ord);
        assertEquals("1155551234", salida.origen);
        assertEquals("1144443333", salida.destino);
        assertEquals("Salida", salida.tipo);
        // This adapter prints dd/MM/yyyy with zero padding, unlike the 563043 adapter. Here
        // 13:12:46 plus 83 s (1 min 23 s) gives 13:14:09.
        assertEquals("05/08/2025 13:12:46", salida.inicio);
        assertEquals(83L, salida.duracionSeg);
        assertEquals("05/08/2025 13:14:09", salida.fin);
        assertEquals("Empresa Movil SA", salida.empresa);
        assertEquals("Causa 1234/2025", salida.causaExpediente);
        // datos de la hoja técnica
        assertEquals("San Martín", salida.calle);
        assertEquals("45", salida.nro);
        assertEquals("Rosario", salida.localidad);
        assertEquals(-32.95, salida.lat);
        assertEquals(-60.65, salida.lon);
        assertEquals(120.0, salida.azimut);
        assertEquals(2.5, salida.radioCobertura);
        assertEquals(65.0, salida.apertura);

        FilaSimacel entrada = r.filasSimacel.get(1);
        assertEquals(2, entrada.ord);
        assertEquals("1166667777", entrada.origen);
        assertEquals("1155551234", entrada.destino);
        // The end time crosses midnight, so the date rolls forward from 05/08 to 06/08.
        assertEquals("06/08/2025 00:00:15", entrada.fin, "el fin pasa al día siguiente");
        // la celda "c 200" se une con "C200"; calle y localidad de RESULTADOS tienen prioridad
        assertEquals("Av. Colón", entrada.calle);
        assertEquals("1200", entrada.nro);
        assertEquals(-31.41, entrada.lat);
        assertEquals(1.5, entrada.radioCobertura, "coma decimal en texto");
    }

    @Test
    void resultadosConIpYVolumenSonGprs() throws Exception {
        // With the first flag true, the result sheet has IP and volume columns and is classified
        // as GPRS.
        File xlsx = PlanillasDePrueba.operador(dir.resolve("gprs.xlsx").toFile(), true, true);
        ResultadoAdaptacion r = AdaptadorPlanillaOperador.adaptar(xlsx, Modo.AUTO);

        assertEquals(TipoResultado.GPRS, r.tipoResultado);
        FilaSimacel f = r.filasSimacel.get(0);
        assertEquals("GPRS", f.tipo);
        assertEquals("1155551234", f.origen);
        // GPRS rows have no end time, so fin is empty rather than computed.
        assertEquals("", f.fin);
        assertEquals("C-100", f.celda);
        assertEquals(-32.95, f.lat);
    }

    @Test
    void sinHojaTecnicaAutoLanza() throws Exception {
        File xlsx = PlanillasDePrueba.operador(dir.resolve("sin.xlsx").toFile(), false, false);
        Exception e = assertThrows(Exception.class, () -> AdaptadorPlanillaOperador.adaptar(xlsx, Modo.AUTO));
        // AUTO mode does not fall back when detection fails; it throws with this exact message.
        assertEquals("No se pudo detectar la hoja de DATOS TÉCNICOS.", e.getMessage());
    }
}
