package Herramientas;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class CreadorKML {
   
	
	/**
	 * Writes a single newline to a fixed path and replaces any existing file there.
	 */
	public static void crearArchivo() {
		FileWriter flwriter = null;
		try
		{
		//Crear objeto FileWriter que sera el que nos ayude a escribir sobre archivo
		flwriter = new FileWriter("C:\\archivos\\Muestra.txt");
		//crear un buffer o flujo intermedio antes de escribir directamente en el archivo
		BufferedWriter bfwriter = new BufferedWriter(flwriter); 
		
		//Escribimos en el archivo con el metodo write 
		bfwriter.write("\n");
		
		//Cerramos el flujo 
		bfwriter.close();
		System.out.println("Archivo creado satisfactoriamente..");
		}
		catch (IOException e)
		{
		e.printStackTrace();
		}
		finally
		{
		// Runs even after bfwriter.close() has already closed this writer. Closing it again is
		// allowed.
		try {
		// Cierra el flujo principal si quedó abierto
		if (flwriter != null)
		flwriter.close();
		} catch (IOException e2) {
		e2.printStackTrace();
		}
		}
		
	}
}
