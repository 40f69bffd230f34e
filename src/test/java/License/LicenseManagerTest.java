/*
 * Runs LicenseManager against a fresh ServidorDePrueba and a locally cached licence. It covers
 * online rejection, missing or revoked rows, network failure, offline grace and strikes, expiry
 * warnings and startup telemetry. A blocking outcome tries to open a dialog, which surfaces as
 * HeadlessException in a headless run, so assertThrows on it means "blocked". Each outcome is then
 * identified by the strike motive the server received. Every test starts with the local files
 * deleted and a server whose constructor repoints the licence URLs.
 */
package License;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.awt.HeadlessException;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {

    private ServidorDePrueba servidor;

    @BeforeEach
    void preparar() throws Exception {
        ServidorDePrueba.borrarArchivosLocales();
        servidor = new ServidorDePrueba();
    }

    @AfterEach
    void cerrar() {
        servidor.close();
    }

    /**
     * Licence dates are checked in the Argentina zone, so "today" is taken there and not in the
     * JVM's default zone.
     */
    private static LocalDate hoyAR() {
        return LocalDate.now(SimacelLicensingConfig.ZONE_ID_AR);
    }

    @Test
    void tokenQueNoVerificaTerminaEnElRechazoYGuardaVpMapa() {
        // The CUI_INDEX is lower-cased to show that matching ignores case. The token has three
        // dot-separated parts that cannot verify, so the row is found but rejected, yet VP_MAPA
        // "si" is still saved.
        servidor.csv = "CUI_INDEX,TOKEN,ESTADO,VP_MAPA\n"
                + ServidorDePrueba.cuiIndexLocal().toLowerCase() + ",aaa.bbb.ccc,ACTIVA,si\n";

        assertThrows(HeadlessException.class, LicenseManager::validarLicencia);

        assertTrue(servidor.recibioStrike("token_invalido_online"), servidor.strikes.toString());
        assertTrue(AjustesManager.cargar().getVpMapaHabilitado());
        assertEquals("", LicenseManager.getTextoBarraLicencia(), "un rechazo no deja estado de licencia");
    }

    @Test
    void sinFilaEsNoEncontradaYEstadoRevocadoBloquea() {
        // Only the default header is served, with no rows, so the lookup finds nothing.
        assertThrows(HeadlessException.class, LicenseManager::validarLicencia);
        assertTrue(servidor.recibioStrike("no_encontrada_online"));

        servidor.csv = "CUI_INDEX,TOKEN,ESTADO\n" + ServidorDePrueba.cuiIndexLocal() + ",aaa.bbb.ccc,revocada\n";
        assertThrows(HeadlessException.class, LicenseManager::validarLicencia);
        assertTrue(servidor.recibioStrike("revocada_remota"));
        // Two blocked validations leave one local strike, so not every rejection raises the local
        // count.
        assertEquals(1, AjustesManager.cargar().getLocalStrikes());
    }

    @Test
    void puertoCerradoSigueElCaminoOffline() throws Exception {
        int libre;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the connection is refused. Strikes still reach the server because only the CSV property
        // is overridden.
        try (ServerSocket s = new ServerSocket(0)) { libre = s.getLocalPort(); }
        System.setProperty("simacel.licencias.csv", "http://localhost:" + libre + "/licencias.csv");

        assertThrows(HeadlessException.class, LicenseManager::validarLicencia);

        assertTrue(servidor.recibioStrike("network_error:ConnectException"), servidor.strikes.toString());
        assertTrue(servidor.recibioStrike("primera_validacion_requerida"));
        assertEquals(1, AjustesManager.cargar().getLocalStrikes());
        assertFalse(AjustesManager.cargar().getVpMapaHabilitado(), "sin conexión no se toca VP_MAPA");
    }

    @Test
    void offlineConCacheBloqueaPorGraciaVencidaOPorStrikes() {
        // The server has no context for "/no-existe" and answers 404, which the client reports as
        // an IOException.
        System.setProperty("simacel.licencias.csv", servidor.url("/no-existe"));
        AjustesUsuario aj = cacheLocal(hoyAR().plusDays(30));
        aj.setGraciaOfflineDias(7);
        aj.setLocalStrikes(1); // gracia efectiva min(7, 5) = 5
        // The last online connection was six days ago, which exceeds the effective five-day grace,
        // so the cache is blocked and the strike count goes from 1 to 2.
        aj.setUltimaConexionOnlineAR(LocalDateTime.now(SimacelLicensingConfig.ZONE_ID_AR).minusDays(6));
        AjustesManager.guardar(aj);

        assertThrows(HeadlessException.class, LicenseManager::validarLicencia);
        assertTrue(servidor.recibioStrike("network_error:IOException"), servidor.strikes.toString());
        assertTrue(servidor.recibioStrike("grace_exceeded_lastOnlineOk"));
        assertEquals(2, AjustesManager.cargar().getLocalStrikes());

        // With the stored count raised to 3, the strike-threshold motive is reported instead.
        aj.setLocalStrikes(3);
        AjustesManager.guardar(aj);
        assertThrows(HeadlessException.class, LicenseManager::validarLicencia);
        assertTrue(servidor.recibioStrike("strikes>=3_offline_block"));

        // A fresh cache that expired yesterday, with no strikes or last-online time, is blocked as
        // expired.
        AjustesManager.guardar(cacheLocal(hoyAR().minusDays(1)));
        assertThrows(HeadlessException.class, LicenseManager::validarLicencia);
        assertTrue(servidor.recibioStrike("vencida"));
    }

    @Test
    void avisoDeVencimientoSoloEnLosHitos() {
        // Four days before expiry nothing is shown, while five days tries to open a warning, so
        // warnings appear only on specific day counts.
        AjustesManager.guardar(cacheLocal(hoyAR().plusDays(4)));
        assertDoesNotThrow(LicenseManager::mostrarAvisosDeVencimientoNoBloqueantes);

        AjustesManager.guardar(cacheLocal(hoyAR().plusDays(5)));
        assertThrows(HeadlessException.class, LicenseManager::mostrarAvisosDeVencimientoNoBloqueantes);
    }

    @Test
    void ajustesFaltantesCuestanUnStrikeYElRetrocesoDeFechaOtro() {
        // Two runs on the same day without a settings file give one local strike and one reported
        // strike, because that day is recorded in lastMissingAjustesStrikeAR.
        LicenseManager.initTelemetryYStrikes();
        LicenseManager.initTelemetryYStrikes();
        AjustesUsuario aj = AjustesManager.cargar();
        assertEquals(1, aj.getLocalStrikes());
        assertEquals(hoyAR(), aj.getLastMissingAjustesStrikeAR());
        assertEquals(1, servidor.strikes.stream().filter(s -> s.contains("missing_ajustes.cms")).count());
        assertEquals(0, aj.getRollbackAnomalyStrikes());

        // A last run date one day in the future counts as a clock rollback. It adds one rollback
        // strike and one local strike, and resets the run date and the run history to today only.
        aj.setLastRunDate(hoyAR().plusDays(1));
        AjustesManager.guardar(aj);
        LicenseManager.initTelemetryYStrikes();
        aj = AjustesManager.cargar();
        assertEquals(1, aj.getRollbackAnomalyStrikes());
        assertEquals(2, aj.getLocalStrikes());
        assertEquals(hoyAR(), aj.getLastRunDate());
        assertEquals(java.util.List.of(hoyAR()), aj.getFechasDeEjecucion());
        assertTrue(servidor.recibioStrike("telemetry:rollback_detected"));
    }

    /** Cache local de licencia (sin token válido: el camino offline no lo verifica). */
    private static AjustesUsuario cacheLocal(LocalDate exp) {
        AjustesUsuario aj = new AjustesUsuario();
        aj.setTokenCache("cache");
        aj.setCuiIndex(ServidorDePrueba.cuiIndexLocal());
        aj.setIdLicencia("LIC-1");
        aj.setExp(exp);
        return aj;
    }
}
