/*
 * Holds one chosen column as an order number and a name, and turns it into a Col whose third
 * argument is null.
 */
package es.altenor.gestorXLS.modelo.plantillasXLS.generadorPlantilla;

import es.altenor.gestorXLS.modelo.plantillasXLS.Col;

public class ColGenerador {
	private int iOrder;
	private String strName;
	
	public ColGenerador(int order, String name) {
		this.iOrder = order;
		this.strName = name;
	}
	
	public ColGenerador(String order, String name) {
		// Integer.parseInt throws NumberFormatException for null or non-numeric text; "3" gives
		// order 3.
		this(Integer.parseInt(order),name);
	}

	public int getOrder() {
		return iOrder;
	}

	public String getName() {
		return strName;
	}
	
	public Col castToCol() {
		return new Col(iOrder, strName, null);
	}
	
	public String toString() {
		return "Col --> Order: "+iOrder+" Name "+strName;
	}
}
