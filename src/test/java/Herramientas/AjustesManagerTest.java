/*
 * Tests for settings persistence and for the renderer that reads it. They use the real settings
 * file under the user's home directory and delete it before each test, so running them replaces
 * any settings already stored there. They check that values round-trip through the encrypted file,
 * that short or corrupt files give defaults, that CellRender follows the saved visual mode on each
 * paint, and that CreadorKML writes its sample file.
 */
package Herramientas;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AjustesManagerTest {

    /**
     * The tests rely on this being the file AjustesManager uses, since existeArchivo is expected
     * false after deleting it and true after guardar.
     */
    private final File archivo = new File(System.getProperty("user.home"), "SIMACEL/ajustes.cms");

    @BeforeEach
    void borrar() {
        // The directory is created so that the tests writing the file directly with Files.write
        // have somewhere to put it.
        archivo.getParentFile().mkdirs();
        archivo.delete();
    }

    @Test
    void guardarYCargarDevuelveLosValoresCifrados() throws Exception {
        assertFalse(AjustesManager.existeArchivo());
        AjustesUsuario aj = new AjustesUsuario();
        aj.setModoVisual("INTERMEDIO");
        aj.setExp(LocalDate.of(2030, 5, 1));
        aj.setLocalStrikes(2);
        aj.setNivelDetallePoligono(AjustesUsuario.NivelDetallePoligono.ALTO);
        AjustesManager.guardar(aj);

        assertTrue(AjustesManager.existeArchivo());
        // Reading as ISO-8859-1 maps every byte to one character, so a plaintext "INTERMEDIO"
        // would be found if it were stored unencrypted.
        assertFalse(new String(Files.readAllBytes(archivo.toPath()), "ISO-8859-1").contains("INTERMEDIO"), "el archivo va cifrado");
        AjustesUsuario leido = AjustesManager.cargar();
        assertEquals("INTERMEDIO", leido.getModoVisual());
        assertEquals(LocalDate.of(2030, 5, 1), leido.getExp());
        assertEquals(2, leido.getLocalStrikes());
        assertEquals(AjustesUsuario.NivelDetallePoligono.ALTO, leido.getNivelDetallePoligono());
    }

    @Test
    void archivoCortoOCorruptoDaValoresPorDefecto() throws Exception {
        // Three bytes are too short to hold valid settings, so cargar falls back to the default
        // mode "CLARO".
        Files.write(archivo.toPath(), new byte[] {1, 2, 3});
        assertEquals("CLARO", AjustesManager.cargar().getModoVisual());

        // 64 zero bytes also do not yield stored settings, so both the mode and the strike count
        // come back at their defaults.
        Files.write(archivo.toPath(), new byte[64]);
        AjustesUsuario aj = AjustesManager.cargar();
        assertEquals("CLARO", aj.getModoVisual());
        assertEquals(0, aj.getLocalStrikes());
    }

    @Test
    void cellRenderLeeElModoVisualEnCadaPintado() {
        JTable tabla = new JTable(new Object[][] {{1, "a"}, {2, "b"}}, new Object[] {"ORD", "X"});
        CellRender render = new CellRender(Set.of(0));

        AjustesUsuario aj = new AjustesUsuario();
        aj.setModoVisual("OSCURO");
        AjustesManager.guardar(aj);
        // Saving between the two calls changes the colours of the same renderer, which shows that
        // it rereads the mode on every paint; column 0 is in the centred set, while column 1
        // aligns left.
        render.getTableCellRendererComponent(tabla, 1, false, false, 0, 0);
        assertEquals(new Color(30, 30, 30), render.getBackground());
        assertEquals(Color.WHITE, render.getForeground());
        assertEquals(SwingConstants.CENTER, render.getHorizontalAlignment());

        aj.setModoVisual("CLARO");
        AjustesManager.guardar(aj);
        render.getTableCellRendererComponent(tabla, "b", false, false, 1, 1);
        assertEquals(new Color(240, 240, 240), render.getBackground());
        assertEquals(Color.BLACK, render.getForeground());
        assertEquals(SwingConstants.LEFT, render.getHorizontalAlignment());
    }

    @Test
    void creadorKmlEscribeSuArchivoDeMuestra() throws Exception {
        // The sample path is a fixed Windows location, and the file is deleted in finally even
        // when the assertion fails.
        File muestra = new File("C:\\archivos\\Muestra.txt");
        try {
            CreadorKML.crearArchivo();
            // The sample file is expected to contain exactly one newline.
            assertEquals("\n", Files.readString(muestra.toPath()));
        } finally {
            muestra.delete();
        }
    }
}
