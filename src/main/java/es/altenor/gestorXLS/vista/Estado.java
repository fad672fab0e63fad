package es.altenor.gestorXLS.vista;

/**
 * Describe los distintos estados en los que pueden 
 * encontrarse los datos de la ventana principal
 */
class Estado {
	
	/**
	 * The window moves through these steps in order from 0 to 3. The values match the "Paso"
	 * numbers in the CadenasVentanaPrincipal labels.
	 */
	public static final int I_ESTADO_0_SELEC_HOJAS = 0;	//El estado inicial en el el que se debe realizar la selección de las hojas donde localizar los campos de datos
	public static final int I_ESTADO_1_SELEC_FINAL_COLS = 1;	//El estado en el que se selecccionan las columnas de la hoja, para generar los campos de datos
	public static final int I_ESTADO_2_GENERA_FILTROS = 2;	//El estado en el que se generar los filtros de los datos
	public static final int I_ESTADO_3_FINAL = 3;	//El estado que indica el resultado final filtrado y el resultado del xml con el generador de plantilla 
}
