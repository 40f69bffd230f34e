/*
 * Shows modal Swing dialogs for licensing states that block or warn the user. Each dialog offers a
 * contact button (index 0) and an accept button that is selected by default. Choosing contact
 * builds a support email through enviarMail, which tries the desktop mail action, then browse,
 * then OS commands, and finally copies the text to the clipboard. Every dialog except the
 * pre-expiry notice calls System.exit afterwards, whatever the user picked. Callers pass bodies
 * already percent-encoded, with %0D%0A for line breaks, while subjects arrive plain and are
 * encoded here.
 */
package License;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

/**
 * Diálogos para casos donde NO hay acceso al sistema:
 *  - vencida
 *  - suspendida (superó gracia offline)
 *  - avisos previos de vencimiento (opcional)
 *  - revocada / invalidada
 *  - no encontrada
 */
public class LicenseDialogs {

    // ===== Primera validación requerida =====
    public static void showPrimeraValidacionRequerida(Component parent) {
        // The text is wrapped in html tags so JOptionPane renders the bold text and the br line
        // breaks.
        String msg =
            "<html>"
          + "<b>Se requiere una validación online inicial.</b><br><br>"
          + "Para activar la licencia en este equipo es necesario conectarse a internet "
          + "y completar la validación por única vez. Luego podrás utilizar el sistema en "
          + "modo offline dentro del período de gracia configurado.<br><br>"
          + "Si no podés completar este paso, contactá a soporte."
          + "</html>";

        Object[] options = {"Contactar soporte", "Aceptar"};
        // DEFAULT_OPTION with an explicit options array shows exactly these two buttons. Closing
        // the window returns CLOSED_OPTION (-1), which is handled the same way as pressing
        // Aceptar.
        int opt = JOptionPane.showOptionDialog(
                parent,
                msg,
                "SIMACEL — Validación inicial requerida",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                options,
                options[1]);

        // Only the first button, index 0, starts an email; all other results skip straight to the
        // exit.
        if (opt == 0) {
            enviarMail("soporte@licencias-app.example",
                    "SIMACEL - Validación inicial requerida",
                    "Hola equipo de soporte,%0D%0A%0D%0A" +
                    "No pude completar la validación inicial de la licencia en este equipo.%0D%0A" +
                    "¿Podrían indicarme cómo proceder para activarla?%0D%0A%0D%0AMuchas gracias.");
        }
        // The process ends even after a mail client has been launched, because enviarMail returns
        // as soon as a launch attempt succeeds.
        System.exit(0);
    }

    // ===== Suspendida (superó período de gracia offline) =====
    public static void showSuspendida(String idLic, Component parent) {
        // The license id is HTML-escaped before it is placed inside the code tag; a null id
        // becomes an empty string.
        String msg =
                "<html><b>Licencia suspendida por falta de validación online.</b><br>" +
                "ID de licencia: <code>" + escape(idLic) + "</code><br><br>" +
                "Se superó el período de gracia sin conexión a internet. Conectá el equipo para revalidar la licencia.<br>" +
                "Si el problema continúa, contactá a soporte." +
                "</html>";

        Object[] options = {"Contactar soporte", "Aceptar"};
        int opt = JOptionPane.showOptionDialog(
                parent,
                msg,
                "SIMACEL — Licencia suspendida",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);

        if (opt == 0) {
            // The subject uses the raw id because enviarMail URL-encodes the subject. The body
            // text is concatenated into a string that enviarMail passes through unchanged.
            enviarMail("soporte@licencias-app.example",
                    "SIMACEL - Licencia suspendida (" + safe(idLic) + ")",
                    "Hola equipo de soporte,%0D%0A%0D%0A" +
                    "La licencia " + safe(idLic) + " quedó suspendida al superar el período de gracia offline.%0D%0A" +
                    "Solicito asistencia para poder revalidarla.%0D%0A%0D%0AMuchas gracias.");
        }
        System.exit(0);
    }

    // ===== Vencida (hoy > exp) =====
    public static void showVencida(String idLic, Component parent) {
        String msg =
                "<html><b>Licencia vencida.</b><br>" +
                "ID de licencia: <code>" + escape(idLic) + "</code><br><br>" +
                "Para continuar utilizando SIMACEL es necesario renovar la licencia." +
                "</html>";

        // An expired license gets a different button label and recipient from a suspended one,
        // although the dialog has the same structure.
        Object[] options = {"Contactar licencias", "Aceptar"};
        int opt = JOptionPane.showOptionDialog(
                parent,
                msg,
                "SIMACEL — Licencia vencida",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                options,
                options[1]);

        if (opt == 0) {
            enviarMail("licencias@licencias-app.example",
                    "SIMACEL - Renovación de licencia (" + safe(idLic) + ")",
                    "Hola,%0D%0A%0D%0ANecesito información para renovar la licencia " + safe(idLic) + ".%0D%0A" +
                    "Datos de contacto:%0D%0A" +
                    "Nombre / Institución / Teléfono:%0D%0A%0D%0A" +
                    "Quedo a la espera. Muchas gracias.");
        }
        System.exit(0);
    }

    // ===== Revocada / invalidada explícitamente =====
    public static void showRevocada(String idLic, Component parent) {
        String msg =
                "<html><b>Licencia revocada o no autorizada.</b><br>" +
                "ID de licencia: <code>" + escape(idLic) + "</code><br><br>" +
                "Se detectó un inconveniente con la autorización de este equipo. Contactá a administración para regularizar la situación." +
                "</html>";

        Object[] options = {"Contactar administración", "Aceptar"};
        int opt = JOptionPane.showOptionDialog(
                parent,
                msg,
                "SIMACEL — Licencia revocada",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                options,
                options[1]);

        if (opt == 0) {
            enviarMail("administracion@licencias-app.example",
                    "SIMACEL - Licencia revocada (" + safe(idLic) + ")",
                    "Hola,%0D%0A%0D%0ALa licencia " + safe(idLic) + " figura como revocada o no autorizada.%0D%0A" +
                    "Solicito asistencia para revisar esta situación.%0D%0A%0D%0AMuchas gracias.");
        }
        System.exit(0);
    }

    // ===== Avisos previos (N días antes de vencer) =====
    public static void showAvisoPrevio(String idLic, int diasRestantes, Component parent) {
        // For example, 1 gives "mañana" and 5 gives "en 5 días"; 0 or negative values also take
        // the "en N días" form.
        String texto = (diasRestantes == 1) ? "mañana" : "en " + diasRestantes + " días";
        String msg =
                "<html>La licencia <code>" + escape(idLic) + "</code> vencerá <b>" + texto + "</b>.<br>" +
                "Si necesitás renovarla, podés contactarnos." +
                "</html>";

        Object[] options = {"Contactar licencias", "Aceptar"};
        int opt = JOptionPane.showOptionDialog(
                parent,
                msg,
                "SIMACEL — Aviso de vencimiento",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                options[1]);

        // Unlike the other dialogs, this one does not exit afterwards, so the caller continues
        // running once the user dismisses it or the mail launch returns.
        if (opt == 0) {
            enviarMail("licencias@licencias-app.example",
                    "SIMACEL - Consulta por vencimiento (" + safe(idLic) + ")",
                    "Hola,%0D%0A%0D%0AMi licencia " + safe(idLic) + " está próxima a vencer.%0D%0A" +
                    "Solicito información para realizar la renovación.%0D%0A%0D%0AMuchas gracias.");
        }
    }

    // ===== No encontrada o revocada =====
    public static void showNoEncontradaORevocada(String idLic, String cui, Component parent) {
        // The id and CUI lines are left out entirely when their value is null or blank, so the
        // message never shows empty labels.
        String idLine  = (idLic != null && !idLic.isBlank()) ? "ID de licencia: <code>" + escape(idLic) + "</code><br>" : "";
        String cuiLine = (cui  != null && !cui.isBlank())  ? "Código de identificación: <code>" + escape(cui) + "</code><br>" : "";

        String msg =
                "<html><b>No se encontró una licencia activa para este equipo.</b><br>" +
                idLine + cuiLine + "<br>" +
                "El equipo puede no estar registrado o la licencia pudo haber sido revocada.<br>" +
                "Si la licencia es nueva o debía migrarse, contactanos para verificar la situación." +
                "</html>";

        Object[] options = {"Contactar licencias", "Aceptar"};
        int opt = JOptionPane.showOptionDialog(
                parent,
                msg,
                "SIMACEL — Licencia no encontrada",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);

        if (opt == 0) {
            // The body applies the same null/blank tests as the HTML lines, so the email lists
            // exactly the identifiers the dialog displayed.
            String cuerpo =
                    "Hola,%0D%0A%0D%0A" +
                    "No se encontró una licencia activa para este equipo.%0D%0A" +
                    (idLic != null && !idLic.isBlank() ? ("ID de licencia: " + safe(idLic) + "%0D%0A") : "") +
                    (cui  != null && !cui.isBlank()  ? ("Código de identificación: " + safe(cui) + "%0D%0A") : "") +
                    "%0D%0ASolicito por favor que puedan verificar la situación o registrar el equipo.%0D%0A%0D%0A" +
                    "Muchas gracias.";
            enviarMail("licencias@licencias-app.example",
                    "SIMACEL - Licencia no encontrada",
                    cuerpo);
        }
        // The process exits whether or not the user chose to send the email.
        System.exit(0);
    }

    // ===== Utilidades internas =====

    /** Intenta abrir el cliente de correo del usuario; si no puede, copia al portapapeles y muestra aviso. */
    private static void enviarMail(String para, String asuntoPlano, String cuerpoPlanoCRLF) {
        // mailto: asunto encodeado, cuerpo tal como llega
        String subjectEnc = urlEnc(asuntoPlano);
        // The body is not encoded again because it already contains escapes such as %0D%0A;
        // re-encoding would turn each % into %25 and break the line breaks.
        String bodyEnc    = cuerpoPlanoCRLF; // ya viene con %0D%0A
        // The subject is percent-encoded here, and the body is inserted exactly as the caller
        // built it.
        String mailto     = "mailto:" + para + "?subject=" + subjectEnc + "&body=" + bodyEnc;

        // 1) Desktop.mail (cliente nativo)
        try {
            // Each launch attempt returns on success. A failure at any point, including an
            // unsupported action or a malformed URI, falls through to the next method.
            if (Desktop.isDesktopSupported()) {
                Desktop d = Desktop.getDesktop();
                if (d.isSupported(Desktop.Action.MAIL)) {
                    d.mail(new URI(mailto));
                    return;
                }
            }
        } catch (Throwable ignore) {}

        // 2) Desktop.browse (si hay webmail asociado)
        try {
            // This second attempt hands the mailto URI to the default browser handler when the
            // mail action is unavailable or threw.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(mailto));
                return;
            }
        } catch (Throwable ignore) {}

        // 3) Windows: cmd /c start "" mailto:...
        if (isWindows()) {
            try {
                // The empty argument fills start's window-title slot, so cmd does not take the
                // quoted mailto URI as the title. The launch counts as success once the process
                // starts; its exit status is not checked.
                new ProcessBuilder("cmd", "/c", "start", "", mailto).start();
                return;
            } catch (IOException ignore) {}
        }

        // 4) macOS: open "mailto:..."
        if (isMac()) {
            try {
                // As with the Windows command, starting the process counts as success.
                new ProcessBuilder("open", mailto).start();
                return;
            } catch (IOException ignore) {}
        }

        // 5) Linux: xdg-email / xdg-open
        if (isLinux()) {
            try {
                // xdg-email takes plain-text arguments, so it receives the decoded body and the
                // unencoded subject. If it cannot be started, xdg-open is tried with the full
                // mailto URI.
                new ProcessBuilder("xdg-email", "--subject", asuntoPlano, "--body", decodePercent(bodyEnc), para).start();
                return;
            } catch (IOException ignore) {
                try {
                    new ProcessBuilder("xdg-open", mailto).start();
                    return;
                } catch (IOException ignore2) {}
            }
        }

        // 6) Fallback final: copiar al portapapeles
        copiarAlPortapapeles("Para: " + para + System.lineSeparator() +
                             "Asunto: " + asuntoPlano + System.lineSeparator() +
                             "Cuerpo:" + System.lineSeparator() + decodePercent(bodyEnc));
        // This notice is shown only after every launch attempt failed and the message text has
        // been put on the clipboard.
        JOptionPane.showMessageDialog(null,
                "No se pudo abrir el cliente de correo automáticamente.\nEl contenido del mensaje fue copiado al portapapeles.",
                "SIMACEL",
                JOptionPane.INFORMATION_MESSAGE);
    }

    private static String urlEnc(String s) {
        try {
            // Encode general y reemplazo de espacio por %20 para mailto
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (Exception e) { return s; }
    }

    private static String decodePercent(String s) {
        try {
            // The %0D%0A pairs become real CRLF first, and URLDecoder then decodes the remaining
            // escapes; for example "Hola,%0D%0A%0D%0ANecesito" becomes "Hola," followed by two
            // line breaks and "Necesito". Malformed escapes make decoding throw, and the original
            // string is returned.
            String normalized = s.replace("%0D%0A", "\r\n");
            return URLDecoder.decode(normalized, StandardCharsets.UTF_8.name());
        } catch (Exception e) { return s; }
    }

    private static void copiarAlPortapapeles(String texto) {
        try {
            // Clipboard failures, such as having no system clipboard available, are ignored
            // silently; the notice dialog is still shown afterwards.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(texto), null);
        } catch (Exception ignore) {}
    }

    /**
     * os.name is lower-cased before the substring test, and a missing property defaults to an
     * empty string, which never matches.
     */
    private static boolean isWindows() { return System.getProperty("os.name","").toLowerCase().contains("win"); }
    private static boolean isMac()     { return System.getProperty("os.name","").toLowerCase().contains("mac"); }
    /**
     * Any system that uses "/" as the file separator and is not macOS is treated as Linux, so
     * other Unix-like systems take the xdg branch too.
     */
    private static boolean isLinux()   { return File.separatorChar=='/' && !isMac(); }

    /**
     * "&" is replaced first so that the entities added for "<" and ">" are not escaped a second
     * time; only these three characters are replaced.
     */
    private static String escape(String s) { return (s==null) ? "" : s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;"); }
    /**
     * Only maps null to an empty string; unlike escape, it changes no characters, and it is used
     * for the mail subject and body rather than the HTML.
     */
    private static String safe(String s){ return (s==null) ? "" : s; }
}
