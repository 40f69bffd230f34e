package Herramientas;

import License.SimacelLicensingConfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Jackson reads and writes the whole object through its getters and setters, so the setter
 * normalisation below also applies on load. Properties in the file that this class does not
 * declare are skipped instead of failing the load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AjustesUsuario {

    // Datos de activación
    private String cuiLocal16;
    private String codigoActivacion;
    private String hashVinculoActivacion;
    private LocalDateTime ultimaSincronizacionActivacionAR;

    // Getters/Setters
    public String getCuiLocal16() { return cuiLocal16; }
    public void setCuiLocal16(String cuiLocal16) { this.cuiLocal16 = cuiLocal16; }

    public String getCodigoActivacion() { return codigoActivacion; }
    public void setCodigoActivacion(String codigoActivacion) { this.codigoActivacion = codigoActivacion; }

    public String getHashVinculoActivacion() { return hashVinculoActivacion; }
    public void setHashVinculoActivacion(String hashVinculoActivacion) { this.hashVinculoActivacion = hashVinculoActivacion; }

    public LocalDateTime getUltimaSincronizacionActivacionAR() { return ultimaSincronizacionActivacionAR; }
    public void setUltimaSincronizacionActivacionAR(LocalDateTime dt) { this.ultimaSincronizacionActivacionAR = dt; }

    /** Indica si el mapa VP está habilitado (nunca null) */
	private Boolean vpMapaHabilitado = Boolean.FALSE;
    
    public Boolean getVpMapaHabilitado() { return vpMapaHabilitado; }
    public void setVpMapaHabilitado(Boolean vpMapaHabilitado) {
        // Null becomes FALSE, including when loading JSON, so the getter never returns null.
        this.vpMapaHabilitado = vpMapaHabilitado != null ? vpMapaHabilitado : Boolean.FALSE;
    }
    // Helper opcional para evitar NPE
    public boolean isVpMapaHabilitadoSafe() { return Boolean.TRUE.equals(vpMapaHabilitado); }

    // ===== Ajustes generales =====
    private boolean colorDinamico = true;                 // Seguimiento dinámico operador
    private String colorFijo = "6600ff00";                // Si dinámico = false
    private int aperturaPorDefecto = 120;                 // Valor por defecto del Radio tapa
    private boolean radioEnKilometros = true;             // true = KM, false = Millas
    /**
     * CellRender compares this value case-sensitively and TemaVisual case-insensitively. In both,
     * any unrecognised value falls back to the light scheme.
     */
    private String modoVisual = "CLARO";                  // CLARO, OSCURO, INTERMEDIO
    private String modoOperacion = "LLAMADAS";            // Modo de operación

    private boolean agruparPorAnio = true;                // Permitir segmentación anual
    private boolean agruparPorMes = true;                 // Permitir segmentación mensual
    private boolean agruparPorDia = true;                 // Permitir segmentación diaria
    private boolean agruparPorHora = true;                // Permitir segmentación horaria
    
    /**
     * Stored by constant name. Renaming or removing a constant makes files that hold the old name
     * fail to load, and cargar then resets every setting to defaults.
     */
    public enum NivelDetallePoligono { BAJO, MEDIO, ALTO }
    private NivelDetallePoligono nivelDetallePoligono = NivelDetallePoligono.MEDIO;
    private boolean incluirExtendedData = true;
    
    
    private LocalDateTime firstEverActualRunDateTime;
    private LocalDate lastRunDate; // guarda la última fecha en que se ejecutó la app
    private int rollbackAnomalyStrikes; // contador de ejecuciones anómalas
    private java.time.LocalDateTime lastRunDateTime; // guarda última ejecución completa
    /**
     * The getter returns this live list, so callers that add to it change this object directly.
     */
    private java.util.List<java.time.LocalDate> fechasDeEjecucion = new java.util.ArrayList<>();
    
    //Tolerancia para anomalia de fecha a menor:
    private LocalDate fechaMinimaPermitida;

    // ===== Snapshot de licencia (persistencia local para validación offline) =====
    // Lo que debe estar persistido localmente en ajustes.cms para re-hidratar el estado
    private String idLicencia;          // opcional
    private String cuiIndex;            // CUI con el que la licencia fue emitida
    private LocalDate exp;              // fecha máxima de uso (inclusive)
    /**
     * Kept at 0 or above by the setter and by actualizarCacheLicenciaDesdeToken.
     */
    private Integer graciaOfflineDias = 0; // red de seguridad offline
    private String nonce;               // capturado para anti-replay logging
    private Instant issuedAtUtc;        // iat del token guardado

    // === Control de conexión segura ===
    private LocalDateTime ultimaConexionOnlineAR;     // timestamp de última validación online exitosa (AR)
    /**
     * Set to the connection date plus graciaOfflineDias; see actualizarCacheLicenciaDesdeToken.
     */
    private LocalDate fechaConexionMinimaAR;          // piso de validación online calculado con gracia

    // === Cache de la última respuesta de validación (para funcionar sin internet) ===
    private String tokenCache;              // token devuelto por la validación (si lo hubiera)
    /**
     * Null means no cached validation result, which is the state limpiarLicencia leaves.
     */
    private Boolean tokenValido;            // resultado booleano de la validación
    private String estadoLocalCache;        // "ACTIVA", etc. (útil para UI)

    /**
     * The setter maps null to 0 and clamps negative values to 0.
     */
    private Integer localStrikes = 0;         // strikes locales (SIN internet), nunca negativo
    private LocalDate lastStrikesResetAR;     // referencia para el reset de strikes
    private LocalDate lastMissingAjustesStrikeAR; // evitar sumar más de un strike por ejecución

    private LocalDate ultimoAvisoFecha;
    private Integer ultimoAvisoDias;
     
    // Getters & Setters
    
    public boolean isColorDinamico() {
        return colorDinamico;
    }

    public void setColorDinamico(boolean colorDinamico) {
        this.colorDinamico = colorDinamico;
    }

    public String getColorFijo() {
        return colorFijo;
    }

    public void setColorFijo(String colorFijo) {
        this.colorFijo = colorFijo;
    }

    public int getAperturaPorDefecto() {
        return aperturaPorDefecto;
    }

    public void setAperturaPorDefecto(int aperturaPorDefecto) {
        this.aperturaPorDefecto = aperturaPorDefecto;
    }

    public boolean isRadioEnKilometros() {
        return radioEnKilometros;
    }

    public void setRadioEnKilometros(boolean radioEnKilometros) {
        this.radioEnKilometros = radioEnKilometros;
    }

    public String getModoVisual() {
        return modoVisual;
    }

    public void setModoVisual(String modoVisual) {
        this.modoVisual = modoVisual;
    }

    public String getModoOperacion() {
        return modoOperacion;
    }

    public void setModoOperacion(String modoOperacion) {
        this.modoOperacion = modoOperacion;
    }

    public boolean isAgruparPorAnio() {
        return agruparPorAnio;
    }

    public void setAgruparPorAnio(boolean agruparPorAnio) {
        this.agruparPorAnio = agruparPorAnio;
    }

    public boolean isAgruparPorMes() {
        return agruparPorMes;
    }

    public void setAgruparPorMes(boolean agruparPorMes) {
        this.agruparPorMes = agruparPorMes;
    }

    public boolean isAgruparPorDia() {
        return agruparPorDia;
    }

    public void setAgruparPorDia(boolean agruparPorDia) {
        this.agruparPorDia = agruparPorDia;
    }

    public boolean isAgruparPorHora() {
        return agruparPorHora;
    }

    public void setAgruparPorHora(boolean agruparPorHora) {
        this.agruparPorHora = agruparPorHora;
    }
    
    public NivelDetallePoligono getNivelDetallePoligono() {
        return nivelDetallePoligono;
    }
    
    public void setNivelDetallePoligono(NivelDetallePoligono nivelDetallePoligono) {
        this.nivelDetallePoligono = nivelDetallePoligono;
    }
    
    public boolean isIncluirExtendedData() {
        return incluirExtendedData;
    }
    
    public void setIncluirExtendedData(boolean incluirExtendedData) {
        this.incluirExtendedData = incluirExtendedData;
    }
	
	  /**
	   * Retorna la primera fecha/hora de ejecución registrada
	   * @return this.firstEverActualRunDateTime
	   */
	  public LocalDateTime getFirstEverActualRunDateTime() {
			return this.firstEverActualRunDateTime;
	  }
		/**
		 * Set nuevo valor para "firstEverActualRunDateTime"
		 * @param firstEverActualRunDateTime nuevo firstEverActualRunDateTime 
		 */
	  public void setFirstEverActualRunDateTime(LocalDateTime firstEverActualRunDateTime) {
	    	this.firstEverActualRunDateTime = firstEverActualRunDateTime;
	  }
	  
		/**
		 * Retorna la fecha en que se ejecutó por última vez
		 * @return this.lastRunDate
		 */
		public LocalDate getLastRunDate() {
			return this.lastRunDate;
		}

		/**
		 * Set nuevo valor para "last run date"
		 * @param lastRunDate nuevo lastRunDate
		 */
		public void setLastRunDate(LocalDate lastRunDate) {
			this.lastRunDate = lastRunDate;
		}
		
	   /**
	   * Retorna el contador de ejecuciones anómalas
	   * @return this.rollbackAnomalyStrikes
	   */
	    public int getRollbackAnomalyStrikes() {
	        return this.rollbackAnomalyStrikes;
	    }

	   /**
	   * Seteo del contador de ejecuciones anómalas
	   * @param rollbackAnomalyStrikes nuevo valor
	   */
	  public void setRollbackAnomalyStrikes(int rollbackAnomalyStrikes) {
	      this.rollbackAnomalyStrikes = rollbackAnomalyStrikes;
	  }

	    public java.time.LocalDateTime getLastRunDateTime() {
	        return lastRunDateTime;
	    }

	   public void setLastRunDateTime(java.time.LocalDateTime lastRunDateTime) {
	        this.lastRunDateTime = lastRunDateTime;
	    }
	    
	   public java.util.List<java.time.LocalDate> getFechasDeEjecucion() {
	        return fechasDeEjecucion;
	    }

	   public void setFechasDeEjecucion(java.util.List<java.time.LocalDate> fechasDeEjecucion) {
	        this.fechasDeEjecucion = (fechasDeEjecucion != null) ? fechasDeEjecucion : new java.util.ArrayList<>();
	    }
	   
	   
	   public LocalDate getFechaMinimaPermitida() { return fechaMinimaPermitida; }
	   public void setFechaMinimaPermitida(LocalDate d) { this.fechaMinimaPermitida = d; }

	   // === Getters/Setters licencia ===
	    public String getIdLicencia() { return idLicencia; }
	    public void setIdLicencia(String idLicencia) { this.idLicencia = idLicencia; }

	    public String getCuiIndex() { return cuiIndex; }
	    public void setCuiIndex(String cuiIndex) { this.cuiIndex = cuiIndex; }

	    public LocalDate getExp() { return exp; }
	    public void setExp(LocalDate exp) { this.exp = exp; }

	    public Integer getGraciaOfflineDias() { return graciaOfflineDias; }
	    public void setGraciaOfflineDias(Integer graciaOfflineDias) {
	        // Null gives 0 and negatives are clamped, so -3 becomes 0 and 5 stays 5.
	        this.graciaOfflineDias = (graciaOfflineDias != null) ? Math.max(0, graciaOfflineDias) : 0;
	    }

	    public String getNonce() { return nonce; }
	    public void setNonce(String nonce) { this.nonce = nonce; }

	    public Instant getIssuedAtUtc() { return issuedAtUtc; }
	    public void setIssuedAtUtc(Instant issuedAtUtc) { this.issuedAtUtc = issuedAtUtc; }

	    // === Getters/Setters control de conexión ===
	    public LocalDateTime getUltimaConexionOnlineAR() { return ultimaConexionOnlineAR; }
	    public void setUltimaConexionOnlineAR(LocalDateTime ultimaConexionOnlineAR) {
	        this.ultimaConexionOnlineAR = ultimaConexionOnlineAR;
	    }

	    public LocalDate getFechaConexionMinimaAR() { return fechaConexionMinimaAR; }
	    public void setFechaConexionMinimaAR(LocalDate fechaConexionMinimaAR) {
	        this.fechaConexionMinimaAR = fechaConexionMinimaAR;
	    }

	    // === Getters/Setters cache de token/respuesta ===
	    public String getTokenCache() { return tokenCache; }
	    public void setTokenCache(String tokenCache) { this.tokenCache = tokenCache; }

	    public Boolean getTokenValido() { return tokenValido; }
	    public void setTokenValido(Boolean tokenValido) { this.tokenValido = tokenValido; }

	    public String getEstadoLocalCache() { return estadoLocalCache; }
	    public void setEstadoLocalCache(String estadoLocalCache) { this.estadoLocalCache = estadoLocalCache; }


	    public Integer getLocalStrikes() { return localStrikes; }
	    /**
	     * A null or negative count is stored as 0, so later increments start from a valid base.
	     */
	    public void setLocalStrikes(Integer s) { this.localStrikes = (s == null) ? 0 : Math.max(0, s); }

	    public LocalDate getLastStrikesResetAR() { return lastStrikesResetAR; }
	    public void setLastStrikesResetAR(LocalDate d) { this.lastStrikesResetAR = d; }

	    public LocalDate getLastMissingAjustesStrikeAR() { return lastMissingAjustesStrikeAR; }
	    public void setLastMissingAjustesStrikeAR(LocalDate d) { this.lastMissingAjustesStrikeAR = d; }

	    
	    public LocalDate getUltimoAvisoFecha() { return ultimoAvisoFecha; }
	    public void setUltimoAvisoFecha(LocalDate d) { this.ultimoAvisoFecha = d; }

	    public Integer getUltimoAvisoDias() { return ultimoAvisoDias; }
	    public void setUltimoAvisoDias(Integer d) { this.ultimoAvisoDias = d; }

	    // === Helpers ===
	    /** Retorna true si hay token, CUI y fecha de expiración cacheados localmente (no verifica vencimiento). */
	    public boolean tieneCacheDeLicencia() {
	        // A blank token or CUI counts as missing. exp is only checked for presence and is
	        // never compared to today.
	        return tokenCache != null && !tokenCache.isBlank()
	                && cuiIndex != null && !cuiIndex.isBlank()
	                && exp != null;
	    }

	    /** Limpia datos de licencia (cache) dejando el equipo en “sin licencia”. */
	    public void limpiarLicencia() {
	        // Only the licence snapshot, the connection references and the token cache are
	        // cleared. Activation identifiers, run history and strike counters are kept. The
	        // change stays in memory until it is passed to AjustesManager.guardar.
	        this.idLicencia = null;
	        this.cuiIndex = null;
	        this.exp = null;
	        this.graciaOfflineDias = 0;
	        this.nonce = null;
	        this.issuedAtUtc = null;

	        this.ultimaConexionOnlineAR = null;
	        this.fechaConexionMinimaAR = null;

	        this.tokenCache = null;
	        this.tokenValido = null;
	        this.estadoLocalCache = null;

	    }
	  
	  
	// ======= SINGLETON PARA HOLDER DE AJUSTES =========
	    private static AjustesUsuario instanciaUnica = new AjustesUsuario();
	    
	    
	    /**
	     * The instance starts with defaults and nothing here fills it from disk. It is not the
	     * object that AjustesManager.cargar returns.
	     */
	    public static AjustesUsuario getInstancia() {
			return instanciaUnica;
		}   
	
	//============ UTILIDADES DE APLICACION ===========
	    
	    /** Actualiza en memoria la cache de licencia con los datos recibidos en el token. */
	    public void actualizarCacheLicenciaDesdeToken(
	            String cuiLocal16Opt,
	            String codigoActivacionOpt,
	            String idLicenciaToken,
	            String cuiIndexToken,
	            LocalDate expToken,
	            Integer graciaOfflineDiasToken,
	            String nonceToken,
	            Instant issuedAtUtcToken
	    ) {
	        // Campos de licencia “pesados”
	        this.idLicencia = (idLicenciaToken == null) ? null : idLicenciaToken.trim();
	        // cuiIndex and nonce are trimmed and upper-cased, but idLicencia is only trimmed.
	        // Values compared against them need the same normalisation.
	        this.cuiIndex   = (cuiIndexToken == null) ? null : cuiIndexToken.trim().toUpperCase();
	        this.exp        = expToken;
	        // Must be assigned before the grace calculation below, which reads this field rather
	        // than the parameter.
	        this.graciaOfflineDias = (graciaOfflineDiasToken != null) ? Math.max(0, graciaOfflineDiasToken) : 0;
	        this.nonce      = (nonceToken == null) ? null : nonceToken.trim().toUpperCase();
	        this.issuedAtUtc = issuedAtUtcToken;

	        // Inicializamos referencias de conexión segura (arranque en conectado)
	        this.ultimaConexionOnlineAR = SimacelLicensingConfig.nowAR(); // LocalDateTime en AR
	        // The connection reference is the current time from SimacelLicensingConfig.nowAR(),
	        // not issuedAtUtcToken.
	        LocalDate base = this.ultimaConexionOnlineAR.toLocalDate();
	        int grace = (graciaOfflineDias == null) ? 0 : Math.max(0, graciaOfflineDias);
	        // A connection on day D with 7 grace days gives D+7. Zero grace gives D itself.
	        this.fechaConexionMinimaAR = (grace > 0) ? base.plusDays(grace) : base;

	        // Identificadores (si también se reciben)
	        if (cuiLocal16Opt != null && !cuiLocal16Opt.isBlank()) {
	            // Null or blank optional identifiers leave the stored values unchanged instead of
	            // erasing them.
	            this.setCuiLocal16(cuiLocal16Opt.trim().toUpperCase());
	        }
	        if (codigoActivacionOpt != null && !codigoActivacionOpt.isBlank()) {
	            this.setCodigoActivacion(codigoActivacionOpt.trim().toUpperCase());
	        }

	        // Estado cache inicial
	        this.tokenValido = Boolean.TRUE;
	        // tokenCache is not set here. tieneCacheDeLicencia stays false until the caller stores
	        // a token separately.
	        this.estadoLocalCache = "ACTIVA";
	    }

}
