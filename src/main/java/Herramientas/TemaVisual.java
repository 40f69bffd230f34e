/*
 * Switches the Swing look and feel by mode name, ignoring case, with light as the fallback. It
 * then refreshes the main frame and every open window so existing components pick up the new UI
 * delegates. Failures are logged and the previous look stays.
 */
package Herramientas;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class TemaVisual {
    public static void aplicar(String modoVisual, JFrame framePrincipal) {
        try {
            // 1. Cambiar tema según el modo
            if ("OSCURO".equalsIgnoreCase(modoVisual)) {
                FlatDarkLaf.setup();
            } else if ("INTERMEDIO".equalsIgnoreCase(modoVisual)) {
                // Loads Nimbus by class name; if it is unavailable, the exception is caught below.
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            } else {
                FlatLightLaf.setup(); // Claro por defecto
            }

            // 2. Actualizar el componente principal
            if (framePrincipal != null) {
                SwingUtilities.updateComponentTreeUI(framePrincipal);
            }

            // 3. Actualizar todas las ventanas abiertas (JDialogs, JFrames, etc.)
            for (Window w : JFrame.getWindows()) {
                // Window.getWindows includes dialogs and frames not reachable from framePrincipal.
                SwingUtilities.updateComponentTreeUI(w);
            }

        } catch (Exception e) {
            System.err.println("⚠️ No se pudo aplicar el modo visual:");
            e.printStackTrace();
        }
    }
}
