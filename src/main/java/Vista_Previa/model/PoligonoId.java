package Vista_Previa.model;

import java.util.UUID;

/**
 * Generador de IDs únicos para polígonos.
 */
public final class PoligonoId {

    private PoligonoId() {}

    /** ID aleatorio y único (UUID). */
    public static String nuevo() {
        // Random UUID in its 36-character text form. No registry is checked, so uniqueness is
        // probabilistic.
        return UUID.randomUUID().toString();
    }
}
