package License;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class GestorActivacion {
    private static final String NOMBRE_ARCHIVO = "activacion.dat";

    /** Verifica si existe una activación válida guardada en disco (compara contra el código derivado del código único local). */
    public static boolean estaActivado() {
        File archivo = new File(obtenerRutaActivacion());
        if (!archivo.exists()) return false;

        try {
            String contenido = new String(Files.readAllBytes(archivo.toPath()),
                                          StandardCharsets.UTF_8).trim();

            String codigoIdentificacion = GeneradorCodigo.obtenerCodigoUnico(); // CUI local (16 HEX)
            String codigoEsperado = GeneradorCodigo.generarCodigoActivacion(codigoIdentificacion);

            boolean ok = contenido.equalsIgnoreCase(codigoEsperado);
            if (ok) {
                // Mantener espejo en ajustes.cms
                mantenerEspejoAjustes(contenido, codigoIdentificacion);
            }
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Valida el código ingresado comparándolo con el esperado generado a partir del código único local.
     * Si es válido, lo guarda (activacion.dat) y además actualiza el espejo en ajustes.cms.
     */
    public static boolean validarYGuardarCodigo(String codigoIngresado) {
        String codigoIdentificacion = GeneradorCodigo.obtenerCodigoUnico(); // CUI local
        String codigoEsperado = GeneradorCodigo.generarCodigoActivacion(codigoIdentificacion);

        if (codigoIngresado != null && codigoIngresado.equalsIgnoreCase(codigoEsperado)) {
            guardarActivacion(codigoIngresado);
            mantenerEspejoAjustes(codigoIngresado, codigoIdentificacion);
            return true;
        }
        return false;
    }

    /** Guarda físicamente el código de activación validado en la carpeta del usuario. */
    public static void guardarActivacion(String codigoValidado) {
        try (FileWriter writer = new FileWriter(obtenerRutaActivacion())) {
            writer.write(codigoValidado == null ? "" : codigoValidado.trim());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Construye la ruta donde se guarda el archivo de activación (y crea la carpeta si no existe). */
    private static String obtenerRutaActivacion() {
        String userHome = System.getProperty("user.home");
        File dir = new File(userHome + File.separator + "SIMACEL_ACTIVACION");
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath() + File.separator + NOMBRE_ARCHIVO;
    }

    /* =========================================================
       =================  ESPEJO EN AJUSTES  ===================
       ========================================================= */

    /**
     * Guarda/actualiza el espejo en ajustes.cms:
     *  - codigoActivacion (manual/legacy visible)
     *  - cuiLocal16 (16 HEX actual)
     *  - hashVinculoActivacion = SHA256(cuiLocal16 + ":" + codigoActivacion)
     *  - ultimaSincronizacionActivacionAR = ahora AR
     */
    public static void mantenerEspejoAjustes(String codigoActivacion, String cuiLocal16) {
        try {
            AjustesUsuario aj = AjustesManager.cargar();

            aj.setCodigoActivacion(upperOrEmpty(codigoActivacion));
            aj.setCuiLocal16(upperOrEmpty(cuiLocal16));
            aj.setHashVinculoActivacion(sha256Hex(upperOrEmpty(cuiLocal16) + ":" + upperOrEmpty(codigoActivacion)));
            aj.setUltimaSincronizacionActivacionAR(SimacelLicensingConfig.nowAR());

            AjustesManager.guardar(aj);
        } catch (Throwable t) {
            // Espejo nunca debe cortar el flujo principal
            System.out.println("[GestorActivacion] espejo ajustes falló: " + t.getMessage());
        }
    }

    /**
     * Si existe activacion.dat válido pero ajustes.cms no tiene el código o el hash,
     * reconstruye el espejo.
     */
    public static void sincronizarEspejoDesdeArchivoSiHaceFalta() {
        try {
            File archivo = new File(obtenerRutaActivacion());
            if (!archivo.exists()) return;

            String contenido = new String(Files.readAllBytes(archivo.toPath()),
            							  StandardCharsets.UTF_8).trim();
            String cuiLocal16 = GeneradorCodigo.obtenerCodigoUnico();
            String codigoEsperado = GeneradorCodigo.generarCodigoActivacion(cuiLocal16);

            if (!contenido.equalsIgnoreCase(codigoEsperado)) return;

            AjustesUsuario aj = AjustesManager.cargar();
            boolean faltaCodigo = aj.getCodigoActivacion() == null || aj.getCodigoActivacion().isBlank();
            boolean faltaHash   = aj.getHashVinculoActivacion() == null || aj.getHashVinculoActivacion().isBlank();

            if (faltaCodigo || faltaHash) {
                mantenerEspejoAjustes(contenido, cuiLocal16);
                System.out.println("[GestorActivacion] espejo creado/actualizado desde activacion.dat");
            }
        } catch (Throwable t) {
            System.out.println("[GestorActivacion] sincronización espejo omitida: " + t.getMessage());
        }
    }

    /**
     * Verifica si el hash guardado en el espejo coincide con el CUI y el código
     * de activación guardados en ajustes.cms.
     */
    public static boolean espejoCoincideConHardwareActual() {
        try {
            AjustesUsuario aj = AjustesManager.cargar();
            if (aj.getCodigoActivacion() == null || aj.getCodigoActivacion().isBlank()) return false;
            if (aj.getCuiLocal16() == null || aj.getCuiLocal16().isBlank()) return false;

            String esperado = sha256Hex(upperOrEmpty(aj.getCuiLocal16()) + ":" + upperOrEmpty(aj.getCodigoActivacion()));
            return esperado.equalsIgnoreCase(upperOrEmpty(aj.getHashVinculoActivacion()));
        } catch (Throwable t) {
            return false;
        }
    }

    /* =========================================================
       ====================  UTILIDADES LOCALES ================
       ========================================================= */

    private static String upperOrEmpty(String s) {
        return s == null ? "" : s.trim().toUpperCase();
    }

    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(dig.length * 2);
            for (byte b : dig) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
