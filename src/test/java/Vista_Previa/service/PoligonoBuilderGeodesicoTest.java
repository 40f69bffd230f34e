/*
 * Measures the sector polygons from PoligonoBuilderGeodesico with spherical formulas of its own:
 * haversine distance and initial bearing on a sphere of mean Earth radius. The first test checks a
 * 60-degree sector with radius 2.5 facing 350 degrees. The second checks that the (3.0, false)
 * builder takes the radius in meters and fills in defaults for zero inputs.
 */
package Vista_Previa.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.jxmapviewer.viewer.GeoPosition;

class PoligonoBuilderGeodesicoTest {

    /**
     * Mean Earth radius in meters.
     */
    private static final double R = 6_371_008.8;

    /** Distancia (haversine) en metros y rumbo inicial en grados desde el centro. */
    private static double distancia(GeoPosition a, GeoPosition b) {
        double f1 = Math.toRadians(a.getLatitude()), f2 = Math.toRadians(b.getLatitude());
        double df = f2 - f1, dl = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * R * Math.asin(Math.sqrt(h));
    }

    private static double rumbo(GeoPosition a, GeoPosition b) {
        double f1 = Math.toRadians(a.getLatitude()), f2 = Math.toRadians(b.getLatitude());
        double dl = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        // atan2 returns a value from -180 to 180; adding 360 and taking the remainder maps it to 0
        // to 360.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    @Test
    void sectorEmpiezaYTerminaEnElCentroConElArcoAlRadio() {
        GeoPosition centro = new GeoPosition(-31.4, -64.18);
        List<GeoPosition> puntos = new PoligonoBuilderGeodesico().construirPoligono(-31.4, -64.18, 350, 2.5, 60);

        // The points are the center, then 21 arc points, then the center again. Covering 60
        // degrees with 21 points gives 3-degree steps.
        assertEquals(23, puntos.size());
        assertEquals(centro, puntos.get(0));
        assertEquals(centro, puntos.get(puntos.size() - 1));
        for (GeoPosition p : puntos.subList(1, puntos.size() - 1)) {
            assertEquals(2500, distancia(centro, p), 0.5);
            // The bearing difference is wrapped into -180 to 180 before the absolute value. For
            // example, 10 against 350 gives (10 - 350 + 540) % 360 - 180 = 20, not 340.
            double desvio = Math.abs(((rumbo(centro, p) - 350) + 540) % 360 - 180);
            assertTrue(desvio <= 30.0001, "rumbo fuera de la apertura: " + desvio);
        }
        // The arc runs from 350 - 30 = 320 to 350 + 30 = 380, which wraps to 20.
        assertEquals(320, rumbo(centro, puntos.get(1)), 0.01);
        assertEquals(20, rumbo(centro, puntos.get(21)), 0.01);
    }

    @Test
    void radioEnMetrosYValoresPorDefecto() {
        GeoPosition centro = new GeoPosition(10, 20);
        // With this constructor, 800 is taken as meters, whereas 2.5 in the first test produced
        // 2500 m.
        List<GeoPosition> metros = new PoligonoBuilderGeodesico(3.0, false).construirPoligono(10, 20, 90, 800, 30);
        assertEquals(800, distancia(centro, metros.get(1)), 0.5);

        // A zero radius and a zero opening fall back to 50 m and 60 degrees, so the first arc
        // point lies at 0 - 30 = 330 degrees.
        List<GeoPosition> defecto = new PoligonoBuilderGeodesico(3.0, false).construirPoligono(10, 20, 0, 0, 0);
        assertEquals(50, distancia(centro, defecto.get(1)), 0.1);
        assertEquals(330, rumbo(centro, defecto.get(1)), 0.01, "apertura por defecto de 60 grados");
    }
}
