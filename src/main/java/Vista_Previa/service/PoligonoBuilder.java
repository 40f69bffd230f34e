package Vista_Previa.service;

import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Interfaz simple para construir polígonos.
 */
public interface PoligonoBuilder {

    /**
     * Construye un polígono (contorno cerrado) en coordenadas lat/lon.
     *
     * @param lat centro latitud
     * @param lon centro longitud
     * @param azimutDeg azimut (grados)
     * @param radio distancia
     * @param aperturaDeg apertura (grados)
     * @return lista de puntos (lat/lon) lista para pintar en JXMapViewer
     */
    List<GeoPosition> construirPoligono(double lat, double lon, double azimutDeg, double radio, double aperturaDeg);
}
