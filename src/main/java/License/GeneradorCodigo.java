package License;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * CUI (código único de identificación) del equipo y código de activación derivado de él.
 */
public class GeneradorCodigo {

    private static final String SECRETO_ACTIVACION = "REPLACE_WITH_ACTIVATION_SECRET"; // placeholder

    /** 16 HEX en mayúsculas, estable en un mismo equipo: hash de host, usuario, SO y MAC. */
    public static String obtenerCodigoUnico() {
        String identidad = nombreHost() + "|" + System.getProperty("user.name", "") + "|"
                + System.getProperty("os.name", "") + "|" + System.getProperty("os.arch", "") + "|" + direccionHardware();
        try {
            byte[] dig = MessageDigest.getInstance("SHA-256").digest(identidad.getBytes(StandardCharsets.UTF_8));
            return LicensingCryptoUtils.hex(dig).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 no disponible", e);
        }
    }

    /** Código de activación: HMAC-SHA256 del CUI con el secreto, 16 HEX en mayúsculas. */
    public static String generarCodigoActivacion(String cui) {
        String base = (cui == null) ? "" : cui.trim().toUpperCase(Locale.ROOT);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRETO_ACTIVACION.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return LicensingCryptoUtils.hex(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 no disponible", e);
        }
    }

    private static String nombreHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            String h = System.getenv("HOSTNAME");
            return (h != null) ? h : System.getenv().getOrDefault("COMPUTERNAME", "");
        }
    }

    /** MAC de la primera interfaz (por nombre) que no es loopback; vacío si no hay. */
    private static String direccionHardware() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .filter(ni -> { try { return !ni.isLoopback() && ni.getHardwareAddress() != null; } catch (Exception e) { return false; } })
                    .sorted((a, b) -> a.getName().compareTo(b.getName()))
                    .map(ni -> { try { return LicensingCryptoUtils.hex(ni.getHardwareAddress()); } catch (Exception e) { return ""; } })
                    .findFirst().orElse("");
        } catch (Exception e) {
            return "";
        }
    }
}
