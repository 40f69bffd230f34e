/*
 * Checks activation handling against files in the user's home directory. A rejected code must
 * leave no activation file, no activated state and no settings mirror. A mirrored code must be
 * stored upper-cased, together with the machine's unique code and a sync time. Before each test
 * both local files are deleted, so every test starts unactivated.
 */
package License;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GestorActivacionTest {

    /**
     * This is the same path that ServidorDePrueba.borrarArchivosLocales deletes.
     */
    private final File activacion = new File(System.getProperty("user.home"), "SIMACEL_ACTIVACION/activacion.dat");

    @BeforeEach
    void preparar() {
        ServidorDePrueba.borrarArchivosLocales();
    }

    @Test
    void codigoIncorrectoSeRechazaSinEscribirArchivo() {
        assertFalse(GestorActivacion.validarYGuardarCodigo("0000000000000000"));
        assertFalse(GestorActivacion.validarYGuardarCodigo(null));
        assertFalse(activacion.exists());
        assertFalse(GestorActivacion.estaActivado());

        // Even written directly to the file, an invalid code does not count as activated, and
        // syncing from that file creates no mirror.
        GestorActivacion.guardarActivacion("0000000000000000");
        assertFalse(GestorActivacion.estaActivado());
        GestorActivacion.sincronizarEspejoDesdeArchivoSiHaceFalta();
        assertNull(AjustesManager.cargar().getCodigoActivacion(), "un archivo inválido no crea espejo");
    }

    @Test
    void espejoEnAjustesCoincideConElHashGuardado() {
        String cui = GeneradorCodigo.obtenerCodigoUnico();
        GestorActivacion.mantenerEspejoAjustes("abc123", cui);

        AjustesUsuario aj = AjustesManager.cargar();
        assertEquals("ABC123", aj.getCodigoActivacion());
        assertEquals(cui, aj.getCuiLocal16());
        assertNotNull(aj.getUltimaSincronizacionActivacionAR());
        assertTrue(GestorActivacion.espejoCoincideConHardwareActual());

        // Changing only the stored code makes the check fail, so the check looks at the code and
        // not only the hardware id.
        aj.setCodigoActivacion("OTRO");
        AjustesManager.guardar(aj);
        assertFalse(GestorActivacion.espejoCoincideConHardwareActual());
    }
}
