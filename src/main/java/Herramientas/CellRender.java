/*
 * Swing cell renderer that stripes table rows in colors chosen by the visual mode in the saved
 * settings and centers the configured columns. Each call reloads the settings through
 * AjustesManager.cargar, so a mode saved to the file shows on the next repaint.
 */
package Herramientas;

import java.awt.Color;
import java.awt.Component;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRender extends DefaultTableCellRenderer{
	
	/**
	 * Holds column indexes that are matched against the view column index JTable passes in.
	 */
	private final Set<Integer> columnasCentradas;
	
	public CellRender(Set<Integer> columnasCentradas) {
		this.columnasCentradas = columnasCentradas;
	}
	
	 @Override
	    public Component getTableCellRendererComponent(JTable table, Object value,
	                                                   boolean isSelected, boolean hasFocus,
	                                                   int row, int column) {

	        // Reads and decrypts the settings file on every cell paint.
	        AjustesUsuario ajustes = AjustesManager.cargar();
	        String modoVisual = ajustes.getModoVisual();

	        Color colorPar, colorImpar;
	        Color texto = Color.BLACK;

	        switch (modoVisual) {
	            case "OSCURO":
	                colorPar = new Color(30, 30, 30);
	                colorImpar = new Color(50, 50, 50);
	                texto = Color.WHITE;
	                break;
	            case "INTERMEDIO":
	                colorPar = new Color(230, 230, 230);
	                colorImpar = new Color(210, 210, 210);
	                texto = Color.BLACK;
	                break;
	            default: // "CLARO" o cualquier otro valor
	                colorPar = Color.WHITE;
	                colorImpar = new Color(240, 240, 240);
	                texto = Color.BLACK;
	                break;
	        }

	        // Aplica los colores
	        if (row % 2 == 0) {
	            setBackground(colorPar);
	        } else {
	            setBackground(colorImpar);
	        }

	        setForeground(texto);
	        if (columnasCentradas.contains(column)) {
	            setHorizontalAlignment(SwingConstants.CENTER);
	        } else {
	            setHorizontalAlignment(SwingConstants.LEFT);
	        }

	        // DefaultTableCellRenderer stores the colors set above as its unselected colors, so
	        // they must be set before this call; selected cells use the table's selection colors
	        // instead.
	        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    }

}
