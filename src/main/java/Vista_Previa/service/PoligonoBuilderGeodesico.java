package Vista_Previa.service;

import java.util.ArrayList;
import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Construye un polígono tipo "sector" (cono) usando aproximación geodésica.
 * El resultado son puntos lat/lon sobre la superficie.
 */
public final class PoligonoBuilderGeodesico implements PoligonoBuilder {

    /** Radio medio aproximado de la Tierra (en metros). */
    private static final double R = 6_371_008.8;

    /** Paso angular para muestrear el arco (en grados). Más chico = más linda la curva, pero más puntos. */
    private final double pasoGrados;

    /** Si es true, interpreta el radio como kilómetros. Si es false, como metros. */
    private final boolean radioEnKilometros;

    /** Constructor por defecto. */
    public PoligonoBuilderGeodesico() {
        // Default is a 3° arc step, with the radius taken in kilometres.
        this(3.0, true);
    }

    /**
     * Constructor con control de muestreo.
     *
     * @param pasoGrados paso del arco (mínimo 0.5 grados)
     * @param radioEnKilometros si true, convierte radio km -> m
     */
    public PoligonoBuilderGeodesico(double pasoGrados, boolean radioEnKilometros) {
        // The minimum of 0.5° bounds the point count. A 360° aperture yields at most 720 arc
        // segments.
        this.pasoGrados = Math.max(0.5, pasoGrados);
        this.radioEnKilometros = radioEnKilometros;
    }

    @Override
    public List<GeoPosition> construirPoligono(double lat, double lon, double azimutDeg, double radio, double aperturaDeg) {
        double radioMetros = radioEnKilometros ? radio * 1000.0 : radio;
        // A radius of zero or less becomes 50 m, after any km-to-m conversion.
        if (radioMetros <= 0) radioMetros = 50; // pequeño por defecto

        if (aperturaDeg <= 0) aperturaDeg = 60; // apertura por defecto

        // Normalizo azimut
        double az = normalizar360(azimutDeg);

        double mitad = Math.abs(aperturaDeg) / 2.0;

        // izquierda can be negative or above 360. destino normalizes each bearing.
        double izquierda = az - mitad;
        double derecha = az + mitad;

        List<GeoPosition> puntos = new ArrayList<>();

        // Vértice inicial: el centro
        GeoPosition centro = new GeoPosition(lat, lon);
        puntos.add(centro);

        // Recorro el arco desde izquierda -> derecha
        int n = (int) Math.ceil((derecha - izquierda) / pasoGrados);
        // Tiny apertures give n = 1, so n is raised to 2. This keeps at least three arc points.
        if (n < 2) n = 2;

        double stepDeg = (derecha - izquierda) / n;

        // The bound is inclusive, so both edges are included: n+1 arc points plus the centre
        // twice. For 60° that is 23 points.
        for (int i = 0; i <= n; i++) {
            double bearing = izquierda + stepDeg * i;
            GeoPosition dst = destino(lat, lon, bearing, radioMetros);
            puntos.add(dst);
        }

        // Cerrar volviendo al centro (true sector)
        puntos.add(centro);

        return puntos;
    }

    /**
     * Calcula un punto destino usando fórmula geodésica esférica.
     *
     * @param latDeg latitud inicial
     * @param lonDeg longitud inicial
     * @param bearingDeg rumbo / azimut (grados)
     * @param distanceMeters distancia (m)
     */
    private GeoPosition destino(double latDeg, double lonDeg, double bearingDeg, double distanceMeters) {
        double lat1 = Math.toRadians(latDeg);
        double lon1 = Math.toRadians(lonDeg);
        double brng = Math.toRadians(normalizar360(bearingDeg));

        // This is the angular distance in radians. For example, 3000 m / R ≈ 0.000471.
        double dr = distanceMeters / R;

        double sinLat1 = Math.sin(lat1);
        double cosLat1 = Math.cos(lat1);
        double sinDr = Math.sin(dr);
        double cosDr = Math.cos(dr);

        double lat2 = Math.asin(sinLat1 * cosDr + cosLat1 * sinDr * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(
                Math.sin(brng) * sinDr * cosLat1,
                cosDr - sinLat1 * Math.sin(lat2)
        );

        double lat2Deg = Math.toDegrees(lat2);
        double lon2Deg = Math.toDegrees(lon2);

        // Normalizar longitud a [-180, 180)
        lon2Deg = (lon2Deg + 540) % 360 - 180;

        return new GeoPosition(lat2Deg, lon2Deg);
    }

    /** Normaliza un ángulo a rango [0, 360). */
    private double normalizar360(double ang) {
        // Java % keeps the sign of the dividend, so -30 % 360 = -30, which then becomes 330.
        double x = ang % 360.0;
        if (x < 0) x += 360.0;
        return x;
    }
}
