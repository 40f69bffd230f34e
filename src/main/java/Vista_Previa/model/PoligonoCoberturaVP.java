/*
 * Immutable record of one polygon drawn on the map: an internal id, a visible order number and
 * cell id, a center point, the data source, a style and the outline as lat/lon points. The point
 * list is copied when stored and again on every read.
 */
package Vista_Previa.model;

import java.util.ArrayList;
import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Modelo simple de un polígono pintado en el mapa.
 */
public final class PoligonoCoberturaVP {

    /**
     * Kept apart from the visible ord and idCelda pair, which is all that toString prints.
     */
    private final String id;

    // Identidad “visible”
    private final int ord;
    private final String idCelda;

    // Centro
    private final double lat;
    private final double lon;

    // Origen de datos
    private final FuentePoligonoVP fuente;

    // Estilo
    private final EstiloPoligonoVP estilo;

    // Geometría final lista para JXMapViewer (lat/lon)
    private final List<GeoPosition> puntos;

    public PoligonoCoberturaVP(
            String id,
            int ord,
            String idCelda,
            double lat,
            double lon,
            FuentePoligonoVP fuente,
            EstiloPoligonoVP estilo,
            List<GeoPosition> puntos
    ) {
        this.id = id;
        this.ord = ord;
        this.idCelda = idCelda;
        this.lat = lat;
        this.lon = lon;
        this.fuente = fuente;
        this.estilo = estilo;
        // A null list becomes an empty outline. Copying means later edits to the caller's list do
        // not change this polygon.
        this.puntos = (puntos == null) ? new ArrayList<>() : new ArrayList<>(puntos);
    }

    // ===== Getters =====
    public String getId() { return id; }
    public int getOrd() { return ord; }
    public String getIdCelda() { return idCelda; }
    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public FuentePoligonoVP getFuente() { return fuente; }
    public EstiloPoligonoVP getEstilo() { return estilo; }

    /** Devuelve una copia para evitar modificaciones accidentales desde afuera. */
    public List<GeoPosition> getPuntos() {
        // Each call allocates a new list, so adding or removing points in the result leaves the
        // stored outline untouched.
        return new ArrayList<>(puntos);
    }

    @Override
    public String toString() {
    	// Two polygons with the same ord and idCelda print identically even when their id, center
    	// or points differ.
    	return "ORD: " + ord + " / ID: " + idCelda;

    }
}
