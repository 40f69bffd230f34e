package License;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Configuración del licenciamiento. Las URLs del servidor de licencias se leen de propiedades del
 * sistema (-Dsimacel.licencias.csv=..., -Dsimacel.licencias.strikes=...); sin ellas quedan los
 * valores de ejemplo.
 */
public class SimacelLicensingConfig {

    public static final ZoneId ZONE_ID_AR = ZoneId.of("America/Argentina/Buenos_Aires");

    private static final String TOKEN_SECRET = "REPLACE_WITH_TOKEN_SECRET"; // placeholder, igual que AjustesManager.CLAVE

    public static LocalDateTime nowAR() {
        return LocalDateTime.now(ZONE_ID_AR);
    }

    public static String publicCsvUrl() {
        return System.getProperty("simacel.licencias.csv", "https://licencias-app.example/licencias.csv");
    }

    public static String strikesUrl() {
        return System.getProperty("simacel.licencias.strikes", "https://licencias-app.example/strikes");
    }

    public static String tokenSecret() {
        return TOKEN_SECRET;
    }
}
