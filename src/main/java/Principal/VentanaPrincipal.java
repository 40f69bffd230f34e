/*
 * Starts the application. main runs the licensing steps in a fixed order on the launching thread,
 * then builds the window on the Swing event thread. The window holds a read-only table with one
 * column per FilaSimacel field. Opening a file picks an adapter in leerPlanilla, maps each row
 * with aFilaTabla, and replaces the table contents. A combo box changes the visual mode through
 * cambiarModoVisual, which saves it with AjustesManager before applying it.
 */
package Principal;

import Herramientas.AdaptadorPlanillaEmpresa563043;
import Herramientas.AdaptadorPlanillaOperador;
import Herramientas.AdaptadorPlanillaOperador.FilaSimacel;
import Herramientas.AdaptadorPlanillaTEMIS_PDF;
import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Herramientas.CellRender;
import Herramientas.TemaVisual;
import License.GestorActivacion;
import License.LicenseManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Arranque de SIMACEL: primero el flujo de licencia, después la ventana principal.
 */
public class VentanaPrincipal extends JFrame {

    /**
     * The order here must match the positions built in aFilaTabla; there are 19 columns, indexed 0
     * to 18.
     */
    static final String[] COLUMNAS = {
            "ORD", "EMPRESA", "CAUSA/EXPEDIENTE", "ORIGEN", "DESTINO", "INICIO", "FIN", "DURACION(Seg)",
            "TIPO", "CELDA", "CALLE", "NRO", "LOCALIDAD", "PROVINCIA", "LAT", "LON", "AZIMUTH",
            "RADIO COBERTURA (m)", "APERTURA (Grados)"
    };
    /**
     * Indexes into COLUMNAS: ORD, DURACION(Seg), LAT, LON, AZIMUTH, RADIO COBERTURA and APERTURA
     * are shown centred.
     */
    private static final Set<Integer> COLUMNAS_CENTRADAS = Set.of(0, 7, 14, 15, 16, 17, 18);

    /**
     * The anonymous subclass makes every cell read-only; rows change only through abrirPlanilla.
     */
    private final DefaultTableModel modelo = new DefaultTableModel(COLUMNAS, 0) {
        @Override
        public boolean isCellEditable(int row, int column) { return false; }
    };

    public static void main(String[] args) {
        // These four calls run one after another before the event-thread task is queued, so the
        // window is created only after validarLicencia returns normally.
        LicenseManager.initTelemetryYStrikes();
        GestorActivacion.sincronizarEspejoDesdeArchivoSiHaceFalta();
        LicenseManager.validarLicencia();
        LicenseManager.mostrarAvisosDeVencimientoNoBloqueantes();

        SwingUtilities.invokeLater(() -> {
            VentanaPrincipal ventana = new VentanaPrincipal();
            ventana.setVisible(true);
            // The theme is applied after the frame is visible, using the mode stored in the
            // settings.
            TemaVisual.aplicar(AjustesManager.cargar().getModoVisual(), ventana);
        });
    }

    public VentanaPrincipal() {
        super("SIMACEL");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JTable tabla = new JTable(modelo);
        tabla.setDefaultRenderer(Object.class, new CellRender(COLUMNAS_CENTRADAS));
        // With auto-resize off, the 19 columns keep their widths and the scroll pane scrolls
        // sideways instead of squeezing them.
        tabla.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JButton abrir = new JButton("Abrir planilla...");
        abrir.addActionListener(e -> abrirPlanilla());

        JComboBox<String> modos = new JComboBox<>(new String[] {"CLARO", "OSCURO", "INTERMEDIO"});
        modos.setSelectedItem(AjustesManager.cargar().getModoVisual());
        // invokeLater defers saving and applying the mode until the combo box's own event has
        // finished.
        modos.addActionListener(e -> SwingUtilities.invokeLater(
                () -> cambiarModoVisual((String) modos.getSelectedItem(), this)));

        JPanel barraSuperior = new JPanel(new FlowLayout(FlowLayout.LEFT));
        barraSuperior.add(abrir);
        barraSuperior.add(new JLabel("Modo visual:"));
        barraSuperior.add(modos);

        add(barraSuperior, BorderLayout.NORTH);
        add(new JScrollPane(tabla), BorderLayout.CENTER);
        // The license text is read once, when the window is built, and is not refreshed
        // afterwards.
        add(new JLabel(LicenseManager.getTextoBarraLicencia()), BorderLayout.SOUTH);
        setSize(1200, 700);
        setLocationRelativeTo(null);
    }

    // ===== Acciones =====

    private void abrirPlanilla() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Planillas (.xlsx, .pdf)", "xlsx", "pdf"));
        // Cancelling or closing the dialog leaves the current table untouched.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            List<FilaSimacel> filas = leerPlanilla(chooser.getSelectedFile());
            // Rows are cleared only after leerPlanilla succeeds, so a failed read keeps the
            // previous contents on screen.
            modelo.setRowCount(0);
            for (FilaSimacel f : filas) modelo.addRow(aFilaTabla(f));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "SIMACEL — Error al leer la planilla", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Elige el adaptador según el archivo y devuelve sus filas. */
    public static List<FilaSimacel> leerPlanilla(File archivo) throws Exception {
        // The extension check ignores case, so .PDF also goes to the PDF adapter. Any other file
        // is probed for the 563043 layout and otherwise falls back to the operator adapter, always
        // in Modo.ASISTIDO.
        if (archivo.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            return AdaptadorPlanillaTEMIS_PDF.adaptar(archivo, AdaptadorPlanillaTEMIS_PDF.Modo.ASISTIDO).filasSimacel;
        }
        if (AdaptadorPlanillaEmpresa563043.esPlanillaEmpresa563043(archivo)) {
            return AdaptadorPlanillaEmpresa563043.adaptar(archivo, AdaptadorPlanillaEmpresa563043.Modo.ASISTIDO).filasSimacel;
        }
        return AdaptadorPlanillaOperador.adaptar(archivo, AdaptadorPlanillaOperador.Modo.ASISTIDO).filasSimacel;
    }

    /**
     * Positions must follow COLUMNAS exactly; a reordered field would show under the wrong header.
     */
    static Object[] aFilaTabla(FilaSimacel f) {
        return new Object[] {
                f.ord, f.empresa, f.causaExpediente, f.origen, f.destino, f.inicio, f.fin, f.duracionSeg,
                f.tipo, f.celda, f.calle, f.nro, f.localidad, f.provincia, f.lat, f.lon, f.azimut,
                f.radioCobertura, f.apertura
        };
    }

    /** Guarda el modo visual en los ajustes y lo aplica a las ventanas abiertas. */
    public static void cambiarModoVisual(String modo, JFrame frame) {
        // The current settings are loaded and only modoVisual is changed, so the other stored
        // values are written back unchanged.
        AjustesUsuario aj = AjustesManager.cargar();
        aj.setModoVisual(modo);
        AjustesManager.guardar(aj);
        TemaVisual.aplicar(modo, frame);
    }
}
