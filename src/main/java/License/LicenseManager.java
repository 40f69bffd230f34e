/*
 * Runs the licence check for this machine: it looks up the machine's index in a public CSV,
 * verifies the row's token, and either caches it and resets strikes, or falls back to the locally
 * cached licence with a limited offline grace. State shared between calls lives in the settings
 * object that AjustesManager loads and saves, so each step reloads it and saves before the next
 * one loads its own copy. Blocking outcomes send a strike to StrikesClient, usually raise the
 * local strike counter, and show a dialog. Successful outcomes publish an immutable snapshot that
 * the status bar reads. Telemetry, expiry warnings and diagnostics are separate entry points that
 * read and write the same settings.
 */
package License;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.awt.Component;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Orquestador ONLINE-first con “strikes”, gracia offline limitada y bloqueos por estado/vencimiento.
 */

public class LicenseManager {


    /**
     * Thin wrapper kept so diagnosticoRapido gets the machine code the same way the other methods
     * do.
     */
    private static String obtenerCuiLocal() {
        return GeneradorCodigo.obtenerCodigoUnico();
    }
    
 // === DTO para UI ===
    public static final class UiSnapshot {
        /**
         * Immutable value built only at the end of the two successful paths of validarLicencia,
         * one online and one offline; blocked paths never replace it.
         */
        public final boolean online;
        public final String idLicencia;
        public final LocalDate exp;
        public final LocalDate conecteseAntes; // en modo OFFLINE; null si ONLINE
        public final LocalDateTime timestampAR; // cuándo se calculó

        public UiSnapshot(boolean online, String idLicencia, LocalDate exp, LocalDate conecteseAntes, LocalDateTime ts) {
            this.online = online;
            this.idLicencia = idLicencia;
            this.exp = exp;
            this.conecteseAntes = conecteseAntes;
            this.timestampAR = ts;
        }
    }

    // formateo
    private static final DateTimeFormatter FMT_LOG = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
            .withZone(SimacelLicensingConfig.ZONE_ID_AR);
    /**
     * Date-only pattern for the status bar text; FMT_LOG above adds the time and the Argentine
     * zone for console headers.
     */
    private static final DateTimeFormatter FMT_UI_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    // snapshot cacheado para la UI
    private static volatile UiSnapshot LAST_UI_SNAPSHOT = null;

    /** Snapshot compartido para la barra de estado. */
    public static UiSnapshot getLastUiSnapshot() { return LAST_UI_SNAPSHOT; }

    /** Texto listo para la barra inferior. */
    public static String getTextoBarraLicencia() {
        // Reads the volatile field once so every check below works on the same snapshot even if
        // another thread replaces it meanwhile; before the first successful validation it is null
        // and the bar text is empty.
        UiSnapshot s = LAST_UI_SNAPSHOT;
        if (s == null) return "";

        // A blank or null id shows the SIN_ID placeholder, and a missing expiry shows SIN_FECHA,
        // so the text never shows the word null.
        String id = (s.idLicencia == null || s.idLicencia.isBlank()) ? "SIN_ID" : s.idLicencia.trim();
        String vence = (s.exp == null) ? "SIN_FECHA" : s.exp.format(FMT_UI_DATE);

        if (s.online) {
            return "Licencia " + id + " activa · Vence " + vence + " · Online";
        } else {
            // The offline snapshot always carries the grace limit, so the variant without a
            // "connect before" date only appears if a snapshot is built with a null limit.
            String antes = (s.conecteseAntes == null) ? "" : s.conecteseAntes.format(FMT_UI_DATE);
            if (antes.isEmpty()) {
                return "Licencia " + id + " activa · Vence " + vence + " · Offline";
            }
            return "Licencia " + id + " activa · Vence " + vence + " · Offline · Conéctese antes del " + antes;
        }
    }


    // ======================================================================================
    // 1) Telemetría: guarda SIEMPRE first/last run + días de ejecución (0 o 1 por día)
    // ======================================================================================
    public static void initTelemetryYStrikes() {
        // Both the date and the timestamp are taken in the Argentine zone so that day comparisons
        // match the ones validarLicencia makes.
        final LocalDate hoyAR = LocalDate.now(SimacelLicensingConfig.ZONE_ID_AR);
        final LocalDateTime ahoraAR = SimacelLicensingConfig.nowAR();

        // This single settings object collects every change in this method and is saved once,
        // either in the first-run branch or at the end.
        AjustesUsuario aj = AjustesManager.cargar();

        // --- 0) Anti-borrado de ajustes.cms --------------------------------------------
        // Si el archivo NO existe, sumamos strike solo 1 vez por día.
        boolean ajustesExiste = AjustesManager.existeArchivo();
        // The missing-file check runs before the first-run branch, so its strike and its "already
        // reported today" date are saved by whichever branch saves.
        if (!ajustesExiste) {
            LocalDate lastMissing = aj.getLastMissingAjustesStrikeAR();
            // At most one missing-file strike per calendar day: if the marker already equals
            // today, nothing is added.
            if (lastMissing == null || !lastMissing.equals(hoyAR)) {
                try {
                    String cui = GeneradorCodigo.obtenerCodigoUnico();
                    String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
                    String id = (aj.getIdLicencia() == null ? "" : aj.getIdLicencia());
                    StrikesClient.sumar(cuiIndex, id, "missing_ajustes.cms");
                } catch (Throwable ignore) {}
                // The remote strike is inside a try whose errors are ignored, so the local counter
                // still rises when the network is down; a null counter counts as 0, so the first
                // strike stores 1.
                aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
                aj.setLastMissingAjustesStrikeAR(hoyAR); // <-- Marcá “ya avisé hoy”
            }
        }

        // --- 1) Primera vez absoluta -----------------------------------------------
        if (aj.getFirstEverActualRunDateTime() == null) {
            // First ever run: it records the start timestamp and today, then returns without the
            // rollback check, because there is no earlier run date to compare.
            aj.setFirstEverActualRunDateTime(ahoraAR);
            aj.setLastRunDate(hoyAR);
            aj.setLastRunDateTime(ahoraAR);

            List<LocalDate> dias = aj.getFechasDeEjecucion();
            if (dias == null) dias = new ArrayList<>();
            // A date is only appended when it differs from the last entry, so several runs on the
            // same day add one entry; the comparison looks only at the tail.
            if (dias.isEmpty() || !hoyAR.equals(dias.get(dias.size() - 1))) {
                dias.add(hoyAR);
            }
            aj.setFechasDeEjecucion(dias);

            // Returning here keeps the normal update below from running twice on the first run.
            AjustesManager.guardar(aj);
            return;
        }

        // --- 2) Detección de retroceso de fecha (rollback anomaly) -------------------
        LocalDate last = aj.getLastRunDate();
        // A rollback means today is strictly before the last recorded run date, for example a last
        // run on day D and a clock now showing D-1; the same day does not count.
        boolean rollback = (last != null) && hoyAR.isBefore(last);
        if (rollback) {
            // The rollback counter is separate from localStrikes; validarLicencia clears it on a
            // successful online check.
            aj.setRollbackAnomalyStrikes(aj.getRollbackAnomalyStrikes() + 1);
            try {
                String cui = GeneradorCodigo.obtenerCodigoUnico();
                String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
                String id = (aj.getIdLicencia() == null ? "" : aj.getIdLicencia());
                StrikesClient.sumar(cuiIndex, id, "telemetry:rollback_detected");
            } catch (Throwable ignore) {}

            aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
        }

        // --- 3) Actualizar last run + días únicos -------------------------------------
        aj.setLastRunDate(hoyAR);
        // The last run is overwritten even after a rollback, so the earlier date becomes the new
        // reference and the next run on it is not flagged again.
        aj.setLastRunDateTime(ahoraAR);

        List<LocalDate> dias = aj.getFechasDeEjecucion();
        if (dias == null) dias = new ArrayList<>();
        // Same tail-only de-duplication as in the first-run branch; after a rollback the earlier
        // date is appended after later dates.
        if (dias.isEmpty() || !hoyAR.equals(dias.get(dias.size() - 1))) {
            dias.add(hoyAR);
        }
        aj.setFechasDeEjecucion(dias);

        // Persists the missing-file marker, the strikes, the run dates and the day list together.
        AjustesManager.guardar(aj);
    }


    // ======================================================================================
    // 2) Helpers de strikes – SIEMPRE con (cuiIndex + id + motivo)
    // ======================================================================================

    /** Registra strike de “ONLINE OK” → en este proyecto actuamos como reset total de strikes locales. */
    public static void registrarOnlineOkStrikeIfNeeded(String idLicencia) {
        // Any failure is swallowed, so validarLicencia's online success path continues even if the
        // server call or the save fails; a throw from inicializar also skips the local reset
        // below.
        try {
            AjustesUsuario aj = AjustesManager.cargar();
            String cui = GeneradorCodigo.obtenerCodigoUnico();
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            String id = (idLicencia == null ? "" : idLicencia);

            // Sends the "online_ok" reason to the server before the local counter is cleared.
            StrikesClient.inicializar(cuiIndex, id, "online_ok");

            // Reset local (gracia offline acotada)
            aj.setLocalStrikes(0);
            // Clearing localStrikes restores the largest offline grace cap, since
            // mapGraceByStrikes gives 10 days for 0 strikes.
            aj.setLastStrikesResetAR(LocalDate.now(SimacelLicensingConfig.ZONE_ID_AR));
            AjustesManager.guardar(aj);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Each blocking helper adds a remote strike and one local strike and then shows the matching
     * dialog; the dialog call is outside the try, so it is shown even when the strike or the save
     * throws.
     */
    public static void bloquearRevocadaConStrike(String idLicencia, Component parent) {
        try {
            String cui = GeneradorCodigo.obtenerCodigoUnico();
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            String id = (idLicencia == null ? "" : idLicencia);
            StrikesClient.sumar(cuiIndex, id, "revocada_remota");
            AjustesUsuario aj = AjustesManager.cargar();
            aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
            AjustesManager.guardar(aj);
        } catch (Throwable ignore) {}
        // A null id is passed to the dialog as is; only the strike call gets an empty string
        // instead.
        LicenseDialogs.showRevocada(idLicencia, parent);
    }

    /**
     * Same strike-then-dialog pattern with reason "vencida"; used for online expiry and for cached
     * expiry offline.
     */
    public static void bloquearVencidaConStrike(String idLicencia, Component parent) {
        try {
            String cui = GeneradorCodigo.obtenerCodigoUnico();
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            String id = (idLicencia == null ? "" : idLicencia);
            StrikesClient.sumar(cuiIndex, id, "vencida");
            AjustesUsuario aj = AjustesManager.cargar();
            aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
            AjustesManager.guardar(aj);
        } catch (Throwable ignore) {}
        LicenseDialogs.showVencida(idLicencia, parent);
    }

    /**
     * Same pattern with reason "suspendida_offline"; validarLicencia also calls it when the remote
     * row's state is SUSPENDIDA.
     */
    public static void bloquearSuspendidaConStrike(String idLicencia, Component parent) {
        try {
            String cui = GeneradorCodigo.obtenerCodigoUnico();
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            String id = (idLicencia == null ? "" : idLicencia);
            StrikesClient.sumar(cuiIndex, id, "suspendida_offline");
            AjustesUsuario aj = AjustesManager.cargar();
            aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
            AjustesManager.guardar(aj);
        } catch (Throwable ignore) {}
        LicenseDialogs.showSuspendida(idLicencia, parent);
    }


    // ======================================================================================
    // 3) Flujo principal ONLINE-first
    // ======================================================================================
    public static void validarLicencia() {
    	
        // The machine code and its index are computed once and reused for the lookup, the strikes,
        // and the comparison with the index inside the token.
        final String cuiLocal = GeneradorCodigo.obtenerCodigoUnico();
        final String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cuiLocal);
        

        // The console header is printed on every validation, not only in diagnostic runs.
        diagCabecera(cuiLocal, cuiIndex);

        TokenInfo tinfo = null;
        Exception onlineErr = null;
        String tokenPlano = null;
        LicensingCsvClient.PublicRecord rec = null;

        // ---------------- Intento ONLINE ----------------
        try {
            // Any exception inside this try, including one thrown by token verification, is
            // treated as a network failure and sends the flow to the offline evaluation below.
            rec = LicensingCsvClient.buscarPorCuiIndex(SimacelLicensingConfig.publicCsvUrl(), cuiIndex);
            if (rec != null && rec.token != null && !rec.token.isBlank()) {
                tokenPlano = rec.token;
                // A row without a token leaves tinfo null, which later leads to the not-found
                // branch instead of the offline one.
                tinfo = TokenInfo.parseAndVerify(rec.token, SimacelLicensingConfig.tokenSecret());
            }
        } catch (Exception ex) {
            // Keeping the error decides the branch: a non-null onlineErr skips every online branch
            // and reaches the offline cache check.
            onlineErr = ex;
            System.out.println("[LicenseManager] ONLINE falló: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
            // Strike por red; motivo específico
            try { StrikesClient.sumar(cuiIndex, "", "network_error:" + ex.getClass().getSimpleName()); } catch (Throwable __) {}
        }

        // ---------------- Estado remoto (si existe ESTADO/STATUS) ----------------
        String estadoRemoto = extraerEstadoRemoto(rec);

        // >>>>>>>>>> VP_MAPA: leer de la fila remota y persistir en ajustes.cms <<<<<<<<<<
        boolean vpMapaRemoto = extraerVpMapaRemoto(rec);
        // The flag is persisted only after a lookup that succeeded and returned a row, and before
        // the state check, so a suspended or revoked row still updates it; a missing column stores
        // false.
        if (onlineErr == null && rec != null) {
            try {
                AjustesUsuario ajVp = AjustesManager.cargar();
                ajVp.setVpMapaHabilitado(vpMapaRemoto);   // persistimos el flag en ajustes.cms
                AjustesManager.guardar(ajVp);
                System.out.println("[LicenseManager] VP_MAPA remoto=" + vpMapaRemoto);
            } catch (Throwable t) {
                System.out.println("[LicenseManager] No se pudo persistir VP_MAPA: " + t.getMessage());
            }
        }
        // >>>>>>>>>> fin VP_MAPA <<<<<<<<<<

        if (onlineErr == null && rec != null && estadoRemoto != null) {
            // The stored id is preferred; if it is blank, the id from the verified token is used
            // so the dialog and the strike still carry an id.
            AjustesUsuario aj = AjustesManager.cargar();
            String idLic = aj.getIdLicencia();
            if ((idLic == null || idLic.isBlank()) && tinfo != null && tinfo.getIdLicencia() != null) {
                idLic = tinfo.getIdLicencia();
            }
            // Estados remotos que bloquean
            if ("SUSPENDIDA".equals(estadoRemoto)) {
                // Only SUSPENDIDA and REVOCADA stop the flow here; any other state, such as ACTIVA
                // or an unknown word, continues to the token checks.
                bloquearSuspendidaConStrike(idLic, null);
                return;
            }
            if ("REVOCADA".equals(estadoRemoto)) {
                bloquearRevocadaConStrike(idLic, null);
                return;
            }
            // Otros estados desconocidos: seguimos (validamos por token / grace normalmente).
        }

        // ---------------- No encontrada / Token inválido ----------------
        if (onlineErr == null && tinfo == null) {
            // Registramos strike por no_encontrada (o token inválido si hubo filas pero sin token válido)
            AjustesUsuario aj = AjustesManager.cargar();
            // Reached when the lookup worked but no token was verified: either no row, a row with
            // a blank token, or a token that did not verify.
            try {
                String id = (aj.getIdLicencia() == null ? "" : aj.getIdLicencia());
                // The reason tells apart "a token was there but did not verify" from "no usable
                // token", without touching local strikes.
                String reason = (rec != null && rec.token != null && !rec.token.isBlank())
                        ? "token_invalido_online" : "no_encontrada_online";
                StrikesClient.sumar(cuiIndex, id, reason);
            } catch (Throwable ignore) {}
            // No snapshot is published on this path, so the status bar keeps whatever it showed
            // before.
            LicenseDialogs.showNoEncontradaORevocada(aj.getIdLicencia(), cuiLocal, /* parent */ null);
            return;
        }

        // ---------------- ONLINE OK ----------------
        if (tinfo != null) {
            // Si hay CUI_INDEX remoto y no coincide → strike cui_mismatch y el token no vale para este equipo.
            if (tinfo.getCuiIndex() != null && !tinfo.getCuiIndex().equalsIgnoreCase(cuiIndex)) {
                // The check runs only when the token carries its own index; the match ignores
                // case, so an upper-case copy of the local index is accepted.
                try { StrikesClient.sumar(cuiIndex, tinfo.getIdLicencia(), "cui_mismatch"); } catch (Throwable ignore) {}
                AjustesUsuario ajMismatch = AjustesManager.cargar();
                LicenseDialogs.showNoEncontradaORevocada(ajMismatch.getIdLicencia(), cuiLocal, /* parent */ null);
                return;
            }

            LocalDate hoyAR = LocalDate.now(SimacelLicensingConfig.ZONE_ID_AR);
            // isAfter means the expiry day itself is still valid: with exp on day D, D passes and
            // D+1 is blocked.
            if (tinfo.getExp() != null && hoyAR.isAfter(tinfo.getExp())) {
                bloquearVencidaConStrike(tinfo.getIdLicencia(), null);
                return;
            }

            AjustesUsuario aj = AjustesManager.cargar();
            // Caches the verified fields so the offline path can check expiry and grace later
            // without the network.
            aj.actualizarCacheLicenciaDesdeToken(
                    cuiLocal,
                    null,
                    tinfo.getIdLicencia(),
                    tinfo.getCuiIndex(),
                    tinfo.getExp(),
                    tinfo.getGraceDays(),
                    tinfo.getNonce(),
                    tinfo.getIssuedAtUtc()
            );
            // The raw token is cached only when it is non-blank, so a blank value never overwrites
            // an earlier cached token.
            if (tokenPlano != null && !tokenPlano.isBlank()) {
                aj.setTokenCache(tokenPlano);
            }
            // Only the two blocking states return earlier, so any other remote state is cached
            // locally as ACTIVA.
            aj.setEstadoLocalCache("ACTIVA"); // si llegamos acá, el remoto no bloqueó
            aj.setTokenValido(Boolean.TRUE);

            // ONLINE OK resetea el contador de rollback anomaly
            aj.setRollbackAnomalyStrikes(0);

            // Saving before the reset call matters: registrarOnlineOkStrikeIfNeeded loads its own
            // copy, and saving this object afterwards would write the old strike count back.
            AjustesManager.guardar(aj);

            // Reset de strikes (servidor y local)
            registrarOnlineOkStrikeIfNeeded(tinfo.getIdLicencia());

            System.out.println("[LicenseManager] OK ONLINE — id=" + tinfo.getIdLicencia()
                    + " exp=" + tinfo.getExp() + " grace=" + tinfo.getGraceDays()
                    + (estadoRemoto != null ? " estadoRemoto=" + estadoRemoto : ""));
            
            // The online snapshot has no "connect before" date, so the status bar shows plain
            // Online.
            LAST_UI_SNAPSHOT = new UiSnapshot(true, tinfo.getIdLicencia(), tinfo.getExp(), null, SimacelLicensingConfig.nowAR());
            return;
        }

        // ======================================================================================
        // 4) FALLA DE RED → evaluar OFFLINE (con cache local y gracia limitada)
        // ======================================================================================
        if (onlineErr != null) {
            System.out.println("[LicenseManager] Último error de red: " + onlineErr.getClass().getSimpleName()
                    + " - " + onlineErr.getMessage());
        }

        // Reached only after a network failure; a fresh load sees everything saved by the
        // telemetry step.
        AjustesUsuario aj = AjustesManager.cargar();

        // Si no hay cache y hay 3+ strikes, suspender sin parsear token.
        int localStrikes = (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes());
        // Without a cached licence there is no expiry or grace to evaluate, so the decision rests
        // only on the strike count.
        if (!aj.tieneCacheDeLicencia()) {
            // With 3 or more strikes and no cache, it suspends at once and leaves the local
            // counter unchanged.
            if (localStrikes >= 3) {
                try {
                    String id = (aj.getIdLicencia() == null ? "" : aj.getIdLicencia());
                    StrikesClient.sumar(cuiIndex, id, "strikes>=3_no_cache_block");
                } catch (Throwable ignore) {}
                LicenseDialogs.showSuspendida(aj.getIdLicencia(), /* parent */ null);
                return;
            }
            // Sin cache: requiere primera validación online.
            try {
                String id = (aj.getIdLicencia() == null ? "" : aj.getIdLicencia());
                StrikesClient.sumar(cuiIndex, id, "primera_validacion_requerida");
                // With fewer strikes, each offline start without a cache adds one, so the third
                // such start reaches the 3-strike suspension.
                aj.setLocalStrikes(localStrikes + 1);
                AjustesManager.guardar(aj);
            } catch (Throwable ignore) {}
            LicenseDialogs.showPrimeraValidacionRequerida(/* parent */ null);
            return;
        }

        // Con cache → evaluar bloqueos por exp y por gracia offline
        LocalDate hoy = LocalDate.now(SimacelLicensingConfig.ZONE_ID_AR);
        // The strike limit is checked before expiry, so a machine with 3 strikes sees the
        // suspension dialog even if the licence has already expired.
        LocalDate exp = aj.getExp();

        // Strikes duros primero
        if (localStrikes >= 3) {
            try { StrikesClient.sumar(cuiIndex, aj.getIdLicencia(), "strikes>=3_offline_block"); } catch (Throwable ignore) {}
            LicenseDialogs.showSuspendida(aj.getIdLicencia(), /* parent */ null);
            return;
        }

        // Vencida por exp
        if (exp != null && hoy.isAfter(exp)) {
            // Same day rule as online: the expiry day itself still passes.
            bloquearVencidaConStrike(aj.getIdLicencia(), null);
            return;
        }

        // Gracia offline (días surgidos del token/cache; restringidos por strikes)
        int tokenGrace = (aj.getGraciaOfflineDias() == null ? 0 : aj.getGraciaOfflineDias());
        // Because 3 or more strikes returned above, localStrikes here is 0, 1 or 2, giving caps of
        // 10, 5 or 1 days.
        int cap = mapGraceByStrikes(localStrikes);               // 0:10, 1:5, 2:1, 3+:0
        // The smaller value wins: a token grace of 7 with one strike gives min(7, 5) = 5 days; a
        // missing grace counts as 0.
        int effectiveGrace = Math.min(tokenGrace, cap);

        LocalDateTime lastOnlineOkAR = aj.getUltimaConexionOnlineAR();
        // Without a last successful online time there is no start day for the grace, so it adds a
        // strike and asks for an online validation again.
        if (lastOnlineOkAR == null) {
            try { StrikesClient.sumar(cuiIndex, aj.getIdLicencia(), "missing_lastOnlineOk"); } catch (Throwable ignore) {}
            localStrikes = localStrikes + 1;
            aj.setLocalStrikes(localStrikes);
            AjustesManager.guardar(aj);
            // Sin base de gracia → pedir primera validación.
            LicenseDialogs.showPrimeraValidacionRequerida(/* parent */ null);
            return;
        }

        LocalDate base = lastOnlineOkAR.toLocalDate();
        // With a zero grace the limit is the last online day itself. With 5 days and a last
        // success on day D, the limit is D+5.
        LocalDate limite = (effectiveGrace > 0) ? base.plusDays(effectiveGrace) : base;

        // The limit day still passes: with limite D+5, day D+5 is allowed and D+6 adds a strike
        // and suspends.
        if (hoy.isAfter(limite)) {
            try { StrikesClient.sumar(cuiIndex, aj.getIdLicencia(), "grace_exceeded_lastOnlineOk"); } catch (Throwable ignore) {}
            localStrikes = localStrikes + 1;
            aj.setLocalStrikes(localStrikes);
            AjustesManager.guardar(aj);
            LicenseDialogs.showSuspendida(aj.getIdLicencia(), /* parent */ null);
            return;
        }

        System.out.println("[LicenseManager] OK OFFLINE — id=" + aj.getIdLicencia() + " exp=" + aj.getExp()
                + " effGrace=" + effectiveGrace + " lastOnlineOk=" + lastOnlineOkAR + " limite=" + limite);
        
        // === Actualizar snapshot para la UI ===
        LocalDate conecteseAntes = limite;
        // The offline snapshot carries the limit, so the status bar shows the date by which the
        // machine must reconnect.
        LAST_UI_SNAPSHOT = new UiSnapshot(false, aj.getIdLicencia(), aj.getExp(), conecteseAntes, SimacelLicensingConfig.nowAR());
    }

    // ======================================================================================
    // 5) Diagnóstico (opcional) para pruebas rápidas
    // ======================================================================================
    public static void diagnosticoRapido() {
        // Read-only check: it does the same lookup and verification as validarLicencia, but sends
        // no strikes and makes no save call.
        String cui = obtenerCuiLocal();
        String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);

        System.out.println("=== SIMACEL — Diagnóstico rápido ===");
        System.out.println("Ahora (AR): " + ZonedDateTime.now(SimacelLicensingConfig.ZONE_ID_AR).format(FMT_LOG));
        System.out.println();
        System.out.println("CUI local: " + cui);
        System.out.println("CUI_INDEX local: " + cuiIndex + " (40 hex)");
        System.out.println();
        String url = SimacelLicensingConfig.publicCsvUrl();
        System.out.println("CSV público (URL actual): " + url);
        System.out.println();

        try {
            // Wall-clock milliseconds around the lookup only, printed with each lookup result.
            long t0 = System.currentTimeMillis();
            LicensingCsvClient.PublicRecord rec = LicensingCsvClient.buscarPorCuiIndex(url, cuiIndex);
            long ms = System.currentTimeMillis() - t0;

            if (rec == null) {
                System.out.println("No se encontró ninguna fila para ese CUI_INDEX en el CSV (en " + ms + " ms).");
            } else {
                if (rec.token == null || rec.token.isBlank()) {
                    System.out.println("Fila encontrada en " + ms + " ms, pero el TOKEN está vacío o nulo.");
                } else {
                    System.out.println("Fila encontrada en " + ms + " ms. TOKEN length = " + rec.token.length());

                    String estado = extraerEstadoRemoto(rec);
                    if (estado != null) System.out.println("Estado remoto: " + estado);

                    // Verification runs only when the row has a non-blank token; an exception here
                    // lands in the catch below, like a lookup failure.
                    TokenInfo tinfo = TokenInfo.parseAndVerify(rec.token, SimacelLicensingConfig.tokenSecret());
                    if (tinfo == null) {
                        System.out.println("El token NO pudo validarse (firma/estructura inválida).");
                    } else {
                        System.out.println("Token OK:");
                        System.out.println(" idLicencia: " + tinfo.getIdLicencia());
                        System.out.println(" cuiIndex: " + tinfo.getCuiIndex());
                        System.out.println(" exp: " + tinfo.getExp());
                        System.out.println(" graceDays: " + tinfo.getGraceDays());
                        System.out.println(" nonce: " + tinfo.getNonce());
                        System.out.println(" issuedAtUtc: " + tinfo.getIssuedAtUtc());
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("FALLO al consultar CSV público: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
        }

        System.out.println();
        System.out.println("Estado local (ajustes.cms):");
        // Prints the cached fields that the offline path of validarLicencia uses, so the two can
        // be compared.
        AjustesUsuario aj = AjustesManager.cargar();
        System.out.println(" idLicencia: " + aj.getIdLicencia());
        System.out.println(" exp: " + aj.getExp());
        System.out.println(" graciaOfflineDias: " + aj.getGraciaOfflineDias());
        System.out.println(" issuedAtUtc: " + aj.getIssuedAtUtc());
        System.out.println(" ultimaConexionOnlineAR: " + aj.getUltimaConexionOnlineAR());
        System.out.println(" estadoLocalCache: " + aj.getEstadoLocalCache());
        System.out.println(" tokenValido: " + aj.getTokenValido());
        System.out.println(" localStrikes: " + aj.getLocalStrikes());
        System.out.println(" rollbackAnomalyStrikes:" + aj.getRollbackAnomalyStrikes());
        System.out.println("=== FIN DIAGNÓSTICO ===");
    }
    
 // ======================================================================================
    // AVISOS DE VENCIMIENTO NO BLOQUEANTES (15/10/5/3/1 días)
    //  - Solo muestra si la licencia aún no venció (diasRestantes >= 0)
    //  - Evita repetir el mismo aviso en el mismo día intentando persistirlo en ajustes.cms.
    //  - Si tu AjustesUsuario no tiene esos campos, no rompe: muestra igual, solo que podría
    //    repetirse múltiples veces el mismo día (pero no afecta tu flujo).
    // ======================================================================================
    public static void mostrarAvisosDeVencimientoNoBloqueantes() {
        // Warnings use only the cached expiry, so they work offline; without a cache or an expiry
        // nothing is shown.
        AjustesUsuario aj = AjustesManager.cargar();
        if (!aj.tieneCacheDeLicencia()) return;

        LocalDate exp = aj.getExp();
        if (exp == null) return;

        LocalDate hoy = LocalDate.now(SimacelLicensingConfig.ZONE_ID_AR);
        // Day count from today to expiry: expiry tomorrow gives 1, expiry today gives 0, which is
        // not a warning day.
        long diasRestantesLong = ChronoUnit.DAYS.between(hoy, exp);
        if (diasRestantesLong < 0) return; // ya venció — de eso se encarga los flujos de bloqueo

        // The cast is safe for these checks, since only the values 15, 10, 5, 3 and 1 go further.
        int diasRestantes = (int) diasRestantesLong;

        // Hitos de aviso
        boolean esDiaDeAviso = (diasRestantes == 15 || diasRestantes == 10 || diasRestantes == 5 || diasRestantes == 3 || diasRestantes == 1);
        // Any other remaining count returns silently, for example 14 or 2 days.
        if (!esDiaDeAviso) return;

        // Anti-spam diario: intentamos leer/guardar dos campos: fecha y días;
        // si tu AjustesUsuario todavía NO los tiene, caemos al plan B sin persistencia.
        LocalDate ultimoAvisoFecha = null;
        Integer   ultimoAvisoDias  = null;

        // The getters and setters are looked up by name through reflection; if the settings class
        // lacks them, the values stay null and the check below never matches.
        try {
            Method getFecha = aj.getClass().getMethod("getUltimoAvisoFecha");
            Object v = getFecha.invoke(aj);
            if (v instanceof LocalDate) ultimoAvisoFecha = (LocalDate) v;
        } catch (Throwable ignore) {}

        try {
            Method getDias = aj.getClass().getMethod("getUltimoAvisoDias");
            Object v = getDias.invoke(aj);
            if (v instanceof Integer) ultimoAvisoDias = (Integer) v;
        } catch (Throwable ignore) {}

        // A warning is skipped only when both the date and the remaining-day count match today's,
        // so each milestone is shown once per day when persistence works.
        if (ultimoAvisoFecha != null && ultimoAvisoFecha.equals(hoy)
                && ultimoAvisoDias != null && ultimoAvisoDias.intValue() == diasRestantes) {
            return; // ya avisamos HOY por este hito
        }

        // Mostrar aviso
        String id = (aj.getIdLicencia() == null ? "" : aj.getIdLicencia());
        // The warning is shown before the attempt to record it, so a failed save cannot hide it.
        LicenseDialogs.showAvisoPrevio(id, diasRestantes, /* parent */ null);

        // Intentar persistir que avisamos HOY para este hito = diasRestantes
        boolean guardado = false;
        // Both setters must exist before either is invoked; diasRestantes is boxed to Integer to
        // match the setter's declared parameter.
        try {
            Method setFecha = aj.getClass().getMethod("setUltimoAvisoFecha", LocalDate.class);
            Method setDias  = aj.getClass().getMethod("setUltimoAvisoDias",  Integer.class);
            setFecha.invoke(aj, hoy);
            setDias.invoke(aj, diasRestantes);
            AjustesManager.guardar(aj);
            guardado = true;
        } catch (Throwable ignore) {
            // Plan B sin persistencia (no rompe el flujo). Nota: se puede repetir si reabrís la app en el mismo día.
        }

        // The log line says whether the warning was recorded, which shows whether same-day repeats
        // are possible.
        System.out.println("[LicenseManager] Aviso de vencimiento " + diasRestantes + " día(s) antes — "
                + (guardado ? "registrado en ajustes.cms" : "sin persistencia (setters no presentes)"));
    }

    // ======================================================================================
    // 6) Utilidades internas
    // ======================================================================================

    private static int mapGraceByStrikes(int strikes) {
        // Caps the offline grace by strikes: 0 or fewer gives 10 days, 1 gives 5, 2 gives 1, and 3
        // or more give 0.
        if (strikes <= 0) return 10;
        if (strikes == 1) return 5;
        if (strikes == 2) return 1;
        return 0;
    }

    private static void diagCabecera(String cui, String cuiIndex) {
        // Header printed by validarLicencia; diagnosticoRapido prints its own similar header.
        System.out.println("=== SIMACEL — Diagnóstico rápido (nuevo) ===");
        System.out.println("Ahora (AR): " + ZonedDateTime.now(SimacelLicensingConfig.ZONE_ID_AR).format(FMT_LOG));
        System.out.println();
        System.out.println("CUI local: " + cui);
        System.out.println("CUI_INDEX local: " + cuiIndex + " (40 hex)");
        System.out.println();
        System.out.println("CSV público (URL): " + SimacelLicensingConfig.publicCsvUrl());
    }

    private static String extraerEstadoRemoto(LicensingCsvClient.PublicRecord rec) {
        // Returns the state in upper case, or null when there is no row, no extra columns, no
        // value, or only spaces.
        if (rec == null || rec.extra == null || rec.extra.isEmpty()) return null;
        String est = rec.extra.get("ESTADO");
        if (est == null) est = rec.extra.get("STATUS");
        if (est == null) return null;
        // ESTADO wins over STATUS; " suspendida " becomes "SUSPENDIDA", so the comparisons in
        // validarLicencia ignore case and spacing.
        est = est.trim().toUpperCase(Locale.ROOT);
        return est.isEmpty() ? null : est;
    }
    
 // ======================================================================================
    // VP_MAPA — lectura del flag desde la fila remota (CSV)
    // ======================================================================================

    /**
     * Devuelve TRUE si la fila trae "VP_MAPA" en verdadero; FALSE si falta o es inválido.
     * Acepta: true/false, 1/0, "si"/"no", "sí"/"no", "yes"/"no", "y"/"n" (case-insensitive).
     */
    private static boolean extraerVpMapaRemoto(LicensingCsvClient.PublicRecord rec) {
        // Any missing row or extra columns turn the feature off, so a lookup without the column
        // disables it when validarLicencia persists the result.
        if (rec == null || rec.extra == null || rec.extra.isEmpty()) {
            System.out.println("[LicenseManager] VP_MAPA: rec.extra vacío → FALSE");
            return false;
        }
        try {
            System.out.println("[LicenseManager] CSV extra keys=" + rec.extra.keySet());
        } catch (Throwable ignore) {}

        // Four column names are tried in order, and the first non-null value wins even when a
        // later one disagrees.
        String v = rec.extra.get("VP_MAPA");
        if (v == null) v = rec.extra.get("VPMAPA");
        if (v == null) v = rec.extra.get("VISTA_PREVIA_MAPA");
        if (v == null) v = rec.extra.get("VISTA_PREVIA");

        // When no known name matches, similar keys are only logged for troubleshooting; they are
        // never used as the value.
        if (v == null) {
            try {
                for (String k : rec.extra.keySet()) {
                    String ks = (k == null ? "" : k.trim().toUpperCase(Locale.ROOT));
                    if (ks.contains("VP") || ks.contains("MAPA") || ks.contains("VISTA")) {
                        System.out.println("[LicenseManager] VP_MAPA: key parecida encontrada: '" + k + "' → valor='" + rec.extra.get(k) + "'");
                    }
                }
            } catch (Throwable ignore) {}
            System.out.println("[LicenseManager] VP_MAPA: columna no encontrada → FALSE");
            return false;
        }

        String raw = v;
        // Locale.ROOT keeps lower-casing the same on every system locale; "SÍ" becomes "sí", which
        // matches below.
        v = v.trim().toLowerCase(Locale.ROOT);
        System.out.println("[LicenseManager] VP_MAPA raw='" + raw + "' norm='" + v + "'");

        if (v.isEmpty()) return false;
        // Only these exact tokens enable the flag: "True" and " 1 " are accepted after
        // normalizing, but "enabled" is not.
        if (v.equals("true") || v.equals("1") || v.equals("si") || v.equals("sí") || v.equals("yes") || v.equals("y")) return true;
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("n")) return false;
        // Any other text, such as "maybe", counts as false, like the explicit negative values
        // above.
        return false;
    }
}
