/*
 * Parses and verifies license tokens. parseAndVerify checks the three-part shape and recomputes
 * the HMAC over the first two parts, comparing it with the third. It then checks the header and
 * only after that copies payload fields into a new instance, which exposes them through getters
 * alone. Any failure along the way yields null rather than an exception. getFechaConexionMinima
 * derives a date from the issue instant and the grace days in the Argentina zone.
 */
package License;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token de licencia: base64url(header).base64url(payload).base64url(firma), firma HS256
 * (HMAC-SHA256 sobre "header.payload"). Header {"alg":"HS256","typ":"SIMACEL","ver":1}; payload
 * cui_index, id, exp (yyyy-MM-dd), grace (días), nonce, iat_utc (instante ISO).
 */
public class TokenInfo {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String cuiIndex;
    private String idLicencia;
    private LocalDate exp;
    private Integer graceDays;
    private String nonce;
    private Instant issuedAtUtc;

    /** Devuelve null si la estructura, el header o la firma no son válidos. */
    public static TokenInfo parseAndVerify(String token, String secret) {
        try {
            // A null token throws here and ends up as null; split drops trailing empty parts, so
            // "a.b." gives two parts and is rejected.
            String[] partes = token.trim().split("\\.");
            if (partes.length != 3) return null;

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The MAC covers the base64url text of header and payload, not their decoded bytes, so
            // re-encoding either part with different padding or characters breaks the signature.
            byte[] esperada = mac.doFinal((partes[0] + "." + partes[1]).getBytes(StandardCharsets.US_ASCII));
            // The signature is checked before any JSON is parsed; bad base64 throws
            // IllegalArgumentException and results in null.
            if (!MessageDigest.isEqual(esperada, Base64.getUrlDecoder().decode(partes[2]))) return null;

            JsonNode header = MAPPER.readTree(Base64.getUrlDecoder().decode(partes[0]));
            // path on a missing field gives text "" and int 0, so a header without alg, typ or ver
            // fails this check instead of throwing.
            if (!"HS256".equals(header.path("alg").asText()) || !"SIMACEL".equals(header.path("typ").asText())
                    || header.path("ver").asInt() != 1) return null;

            JsonNode p = MAPPER.readTree(Base64.getUrlDecoder().decode(partes[1]));
            TokenInfo t = new TokenInfo();
            t.cuiIndex = texto(p, "cui_index");
            t.idLicencia = texto(p, "id");
            // exp must be ISO yyyy-MM-dd; any other format throws and the whole token is rejected,
            // not just this field.
            t.exp = p.hasNonNull("exp") ? LocalDate.parse(p.get("exp").asText()) : null;
            // hasNonNull keeps an absent or JSON-null grace as null, which getFechaConexionMinima
            // treats as having no grace.
            t.graceDays = p.hasNonNull("grace") ? p.get("grace").asInt() : null;
            t.nonce = texto(p, "nonce");
            t.issuedAtUtc = p.hasNonNull("iat_utc") ? Instant.parse(p.get("iat_utc").asText()) : null;
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    private static String texto(JsonNode n, String campo) {
        return n.hasNonNull(campo) ? n.get(campo).asText() : null;
    }

    public String getCuiIndex() { return cuiIndex; }
    public String getIdLicencia() { return idLicencia; }
    public LocalDate getExp() { return exp; }
    public Integer getGraceDays() { return graceDays; }
    public String getNonce() { return nonce; }
    public Instant getIssuedAtUtc() { return issuedAtUtc; }

    /** Fecha AR de emisión más la gracia; null sin gracia o sin fecha de emisión. */
    public LocalDate getFechaConexionMinima() {
        // The issue instant is converted to a Buenos Aires date before adding days. An instant at
        // 02:00 UTC therefore falls on the previous calendar day there (UTC-3), and the grace is
        // counted from that earlier date.
        if (graceDays == null || graceDays <= 0 || issuedAtUtc == null) return null;
        return issuedAtUtc.atZone(SimacelLicensingConfig.ZONE_ID_AR).toLocalDate().plusDays(graceDays);
    }
}
