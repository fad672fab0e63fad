/*
 * Sorts a cell format index into date, numeric or general by fixed sets of index values, and holds
 * shared number and date pattern strings.
 */
package es.altenor.gestorXLS.controlador.gestor;

/**
 * Funciones auxiliares para la aplicación
 */
public class FuncionesAuxiliares {
	
	// Cadenas de formateo para los numéricos
	public final static String STR_PATRON_FORMATEO_NUMERICOS = "#.##############################";
	public final static String STR_PATRON_VALIDACION_FECHAS = "dd/MM/yy";
	
	/**
	 * Only indices 14 through 22 inclusive give true; 13 or 23 give false.
	 */
	public static boolean esIndiceFormatoFechaValido(short indexFormato) {
		switch (indexFormato) {
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			
			return true;
		default:
			return false;
		}
	}
	
	public static boolean esIndiceFormatoNumericoValido(short indexFormato) {
		switch (indexFormato) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 9:
		case 10:
			
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Unboxes the argument, so a null Short throws NullPointerException; only 0 gives true.
	 */
	public static boolean esIndiceFormatoGeneral(Short indexFormato) {
		if (indexFormato.shortValue() == 0) {
			return true;
		}
		
		return false;
	}

}
