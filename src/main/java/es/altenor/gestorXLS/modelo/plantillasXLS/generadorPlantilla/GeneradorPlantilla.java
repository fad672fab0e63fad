/*
 * Collects generator columns in the order they are added and prints them as an indented listing.
 */
package es.altenor.gestorXLS.modelo.plantillasXLS.generadorPlantilla;

import java.util.ArrayList;
import java.util.Iterator;

public class GeneradorPlantilla {
	
	private ArrayList<ColGenerador> alFinalCols = new ArrayList<ColGenerador>();
		
	public void addFinalCol(ColGenerador col) {
		alFinalCols.add(col);
	}
	
	public ArrayList<ColGenerador> getFinalCols() {
		// Returns the live list, so changes made by a caller change this generator.
		return alFinalCols;
	}
	
	public String toString() {
		String cadena = "GeneradorPlantilla ";
		Iterator<ColGenerador> colIt = alFinalCols.iterator();
		cadena += "\n\t FinalCols";
		while (colIt.hasNext()) {
			// Each column goes on its own line, two tabs in, under the FinalCols heading.
			cadena +="\n\t\t"+colIt.next().toString();
		}
		return cadena;
	}
}
