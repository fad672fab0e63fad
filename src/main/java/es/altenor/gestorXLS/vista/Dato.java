/*
 * Pairs a text value with a flag telling whether it stands for a column, true by default.
 */
package es.altenor.gestorXLS.vista;

class Dato {
	public String strValor = null;
	public boolean bEsColumna = true;
	
	public Dato(String strValor, boolean bEsColumna) {
		super();
		this.strValor = strValor;
		this.bEsColumna = bEsColumna;
	}

	public String toString() {
		return "Dato: "+strValor+" --> ¿es columna? "+bEsColumna;
	}
}
