/*
 * Prints a licensing diagnostic report to standard output. It normalises the local CUI, derives
 * its index and looks up that index in the public CSV. When a row with a token is found, it
 * verifies the token with the configured secret and prints the typed payload, the index
 * comparison, the expiry state and the offline grace date. It then prints the cached license
 * fields from settings and predicts the offline state from those cached values alone. Token
 * failures are caught in an inner try so the cache section still prints, while any other exception
 * ends the report and shows an error dialog.
 */
package License;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Herramienta de diagnóstico SOLO lectura (no afecta el flujo).
 * Uso rápido desde el main:
 *   LicenseDiagnostics.imprimirDiagnosticoRapido();
 */
public class LicenseDiagnostics {
    /**
     * One zone serves both the timestamp formatter and every "today" used below, so expiry and
     * grace are judged on the AR calendar day rather than the JVM default zone.
     */
    private static final ZoneId ZONE_AR = SimacelLicensingConfig.ZONE_ID_AR;
    /**
     * The zone attached to the formatter is used to render values that carry an instant, so the
     * printed "now" appears in AR time.
     */
    private static final DateTimeFormatter FMT_FECHA_HORA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZONE_AR);

    public static void imprimirDiagnosticoRapido() {
        try {
            System.out.println("=== SIMACEL — Diagnóstico rápido (LicenseDiagnostics) ===");

            // 1) Ahora en AR
            String ahoraAR = FMT_FECHA_HORA.format(SimacelLicensingConfig.nowAR());
            System.out.println("Ahora (AR): " + ahoraAR);
            System.out.println();

            // 2) CUI local y su CUI_INDEX
            String cui = GeneradorCodigo.obtenerCodigoUnico().trim().toUpperCase(Locale.ROOT);
            // The CUI is trimmed and upper-cased with Locale.ROOT before the index is computed, so
            // casing or stray spaces in the local code cannot produce a different index.
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            System.out.println("CUI local:          " + cui);
            System.out.println("CUI_INDEX local:    " + cuiIndex + "  (40 hex)");
            System.out.println();

            // 3) Buscar fila en CSV público
            String url = SimacelLicensingConfig.publicCsvUrl();
            System.out.println("CSV público (URL):  " + url);
            // A null result means no row matched this index and is handled by the first branch
            // below; a row whose token is blank gets its own message instead of being verified.
            LicensingCsvClient.PublicRecord rec = LicensingCsvClient.buscarPorCuiIndex(url, cuiIndex);

            if (rec == null) {
                System.out.println("? No se encontró ninguna fila para este CUI_INDEX en el CSV público.");
            } else if (rec.token == null || rec.token.isBlank()) {
                System.out.println("? Fila encontrada pero el TOKEN está vacío o nulo.");
            } else {
                String token = rec.token.trim();
                int len = token.length();
                System.out.println("Fila encontrada (row=" + rec.rowNumber + "): token chars=" + len);
                // Math.min keeps the substring in range for tokens shorter than 100 characters;
                // the ellipsis is appended even when the whole token fits.
                System.out.println("Token (preview):    " + token.substring(0, Math.min(100, len)) + "…");

                // 4) Verificar token con el secreto configurado
                try {
                    // A null result is turned into an exception so that a rejected token and a
                    // thrown parse error both reach the same INVALIDA line in the catch.
                    TokenInfo t = TokenInfo.parseAndVerify(token, SimacelLicensingConfig.tokenSecret());
                    if (t == null) throw new Exception("firma o estructura no válida");
                    System.out.println();
                    System.out.println("Firma/estructura:   OK (HS256 / SIMACEL / ver=1)");

                    // 5) Desarmar payload
                    System.out.println("Payload tipado:");
                    System.out.println("  cui_index: " + t.getCuiIndex());
                    System.out.println("  id:        " + t.getIdLicencia());
                    System.out.println("  exp:       " + t.getExp());
                    System.out.println("  grace:     " + t.getGraceDays());
                    System.out.println("  nonce:     " + t.getNonce());
                    System.out.println("  iat_utc:   " + t.getIssuedAtUtc());

                    // 6) Match exacto del CUI_INDEX
                    String cmp = cuiIndex.equalsIgnoreCase(t.getCuiIndex()) ? "OK (coinciden)" : "MISMATCH";
                    // A mismatch is only reported; the expiry and grace checks below still run.
                    System.out.println("Comparación CUI_INDEX (local vs token): " + cmp);

                    // 7) Vigencia hoy AR (usando exp tipado)
                    LocalDate hoyAR = LocalDate.now(ZONE_AR);
                    String estado;
                    // A missing exp counts as expired, and only isBefore marks it expired, so an
                    // exp equal to today is still VIGENTE.
                    if (t.getExp() == null || t.getExp().isBefore(hoyAR)) {
                        estado = "VENCIDO (hoy>exp)";
                    } else {
                        estado = "VIGENTE (hoy<=exp)";
                    }
                    System.out.println("Hoy AR: " + hoyAR + " | exp: " + t.getExp() + " → " + estado);

                    // 8) Gracia offline
                    LocalDate fcm = t.getFechaConexionMinima();
                    // A null minimum-connection date is printed as "sin gracia" rather than as
                    // null.
                    System.out.println("Gracia offline (días): " + t.getGraceDays()
                            + " → FechaConexionMinima: " + (fcm == null ? "(sin gracia)" : fcm));

                } catch (Exception ex) {
                    System.out.println("Firma/estructura:   INVALIDA (" + ex.getMessage() + ")");
                }
            }

            System.out.println();

            // 9) Estado de cache local (settings)
            AjustesUsuario aj = AjustesManager.cargar();
            // This section runs even when the CSV lookup or the token check failed, because those
            // failures are handled above without leaving the outer try.
            System.out.println("Cache (ajustes.cms):");
            System.out.println("  idLicencia:        " + nz(aj.getIdLicencia()));
            System.out.println("  cuiIndex:          " + nz(aj.getCuiIndex()));
            System.out.println("  exp:               " + (aj.getExp() == null ? "" : aj.getExp()));
            // A missing grace value is printed as 0 days.
            System.out.println("  graciaOfflineDias: " + (aj.getGraciaOfflineDias() == null ? 0 : aj.getGraciaOfflineDias()));
            System.out.println("  fechaConMin (AR):  " + (aj.getFechaConexionMinimaAR() == null ? "" : aj.getFechaConexionMinimaAR()));
            System.out.println("  ult. online (AR):  " + (aj.getUltimaConexionOnlineAR() == null ? "" : aj.getUltimaConexionOnlineAR()));
            System.out.println("  tokenValido:       " + (aj.getTokenValido() == null ? "" : aj.getTokenValido()));
            System.out.println("  estadoLocalCache:  " + (aj.getEstadoLocalCache() == null ? "" : aj.getEstadoLocalCache()));

            // 10) Predicción rápida local
            LocalDate hoyAR = LocalDate.now(ZONE_AR);
            String pred;
			// The order of the checks sets priority. For example, with exp yesterday and no
			// idLicencia the result is VENCIDA, not INCOMPLETA. Suspension needs today to be
			// strictly after the minimum-connection date, so that exact day still reports OK.
			if (aj.getExp() != null && aj.getExp().isBefore(hoyAR)) {
                pred = "VENCIDA (exp < hoy)";
            } else if (aj.getFechaConexionMinimaAR() != null && hoyAR.isAfter(aj.getFechaConexionMinimaAR())) {
                pred = "SUSPENDIDA (superó gracia offline)";
            } else if (aj.getIdLicencia() == null || aj.getCuiIndex() == null || aj.getExp() == null) {
                // This branch is reached only when the data is not already expired or suspended,
                // so a missing exp can end up here while a missing grace date alone does not.
                pred = "INCOMPLETA (faltan datos de licencia en ajustes)";
            } else {
                pred = "OK OFFLINE (dentro de gracia y no vencida)";
            }
            System.out.println();
            System.out.println("[Predicción offline] " + pred);
            System.out.println();

        } catch (Exception e) {
            // The dialog has no parent window, and after it is dismissed the method returns
            // normally without exiting.
            JOptionPane.showMessageDialog(null,
                    "Diagnóstico falló: " + e.getMessage(),
                    "SIMACEL",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Maps null to an empty string so the cache lines print blanks instead of "null".
     */
    private static String nz(String s) { return s == null ? "" : s; }
}
