/*
 * Holds an immutable set of polygon looks: fill color, outline color and stroke width for the
 * normal state, plus a second triple for the selected state. Callers choose which getters to read,
 * so switching looks needs no new object. porDefecto builds a preset whose fills are mostly
 * transparent and whose outlines are more opaque.
 */
package Vista_Previa.model;

import java.awt.Color;

/**
 * Estilo visual del polígono (colores y grosor).
 * Esto queda separado para poder cambiarlo sin tocar el modelo principal.
 */
public final class EstiloPoligonoVP {

    private final Color relleno;
    private final Color borde;
    private final float grosor;

    // estilo “seleccionado”
    private final Color rellenoSeleccionado;
    private final Color bordeSeleccionado;
    private final float grosorSeleccionado;

    /**
     * Nothing is checked here: null colors or zero and negative widths are stored exactly as
     * given.
     */
    public EstiloPoligonoVP(
            Color relleno,
            Color borde,
            float grosor,
            Color rellenoSeleccionado,
            Color bordeSeleccionado,
            float grosorSeleccionado
    ) {
        this.relleno = relleno;
        this.borde = borde;
        this.grosor = grosor;
        this.rellenoSeleccionado = rellenoSeleccionado;
        this.bordeSeleccionado = bordeSeleccionado;
        this.grosorSeleccionado = grosorSeleccionado;
    }

    /** Estilo por defecto (colores suaves). */
    public static EstiloPoligonoVP porDefecto() {
        // The fourth Color argument is alpha on a 0–255 scale, so the fills (70, 90) let the map
        // show through while the outlines (200, 230) stay solid. The selected stroke widens from
        // 2.0 to 3.5.
        return new EstiloPoligonoVP(
                new Color(0, 120, 215, 70),   // celeste transparente
                new Color(0, 80, 160, 200),   // azul oscuro
                2.0f,
                new Color(255, 180, 0, 90),   // amarillo suave
                new Color(255, 140, 0, 230),  // naranja
                3.5f
        );
    }

    public Color getRelleno() { return relleno; }
    public Color getBorde() { return borde; }
    public float getGrosor() { return grosor; }

    public Color getRellenoSeleccionado() { return rellenoSeleccionado; }
    public Color getBordeSeleccionado() { return bordeSeleccionado; }
    public float getGrosorSeleccionado() { return grosorSeleccionado; }
}
