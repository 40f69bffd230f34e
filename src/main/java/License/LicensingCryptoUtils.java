/*
 * Turns a CUI into a 40-character uppercase SHA-1 hex index, and supplies the uppercase hex
 * encoder that GeneradorCodigo uses for digests and MAC addresses.
 */
package License;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class LicensingCryptoUtils {

    /** CUI_INDEX = SHA-1 (40 hex) del CUI recortado y en mayúsculas. */
    public static String calcularCuiIndex(String cui) {
        // Trimming and upper-casing first makes " abc " and "ABC" give the same index; a null CUI
        // hashes like an empty string.
        String base = (cui == null) ? "" : cui.trim().toUpperCase(Locale.ROOT);
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-1 no disponible", e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Each byte becomes exactly two characters; a negative byte is formatted unsigned, so
        // (byte) -1 gives "FF" and 0x0A gives "0A".
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
