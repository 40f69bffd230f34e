package Vista_Previa.model;

/**
 * Dónde se obtuvieron los datos originales del polígono.
 */
public enum FuentePoligonoVP {
	/**
	 * OTRO covers any origin not listed here.
	 */
	SELECCION_TABLA,   // seleccionó una celda
	TABLA_COMPLETA,    // dibujó todo lo que se ve en la tabla
	ARCHIVO_XLSX,      // vino de un archivo xlsx
	ARCHIVO_TXT,       // vino de un archivo txt
	OTRO
}
