/*
 * Gathers as static constants the Spanish texts of the main window and the file selector: title,
 * labels, menus, group titles, tooltips, messages, step labels, filter type names and pattern
 * help. Widgets read them by name, so changing a value changes every place that shows it.
 */
package es.altenor.gestorXLS.vista;

public class CadenasVentanaPrincipal {

	public static final String strTituloVentanaPrincipal = "Configurar exportación excel";
	
	//LABELS
	public static final String strLabelOrdenSeleccionHojas = "Seleccione las hojas con datos válidos";
	/**
	 * Instruction labels, one per step: choosing sheets, choosing columns per sheet or adding data
	 * blocks, and building validation filters.
	 */
	public static final String strLabelOrdenSeleccionColumnas = "Seleccione para cada hoja las columnas para los datos requeridos o añada nuevos bloques";
	public static final String strLabelOrdenGeneracionFiltros = "Genere los filtros de validacion de los datos de las diferentes columnas";
	
	//MENUS
	public static final String strMenuArchivo = "Archivo";
	/**
	 * Entries of the Archivo menu: load a workbook and close.
	 */
	public static final String strOpcionMenuCargarXLS = "Cargar XLS";
	public static final String strOpcionMenuCerrar = "Cerrar";
	
	//TITULOS DE GRUPOS
	public static final String strTituloGrupoListaHojas = "Hojas del archivo XLS";
	public static final String strTituloGrupoArbolDatos = "Datos necesarios de cada columna";		
	public static final String strTituloGrupoVisualizador = "Previsualización de la hoja seleccionada";
	public static final String strTituloGrupoSeleccionColumnas = "Selección de columnas en hoja";
	public static final String strTituloGrupoVisualizadorXLSToXML = "Visualizar transformacion xls";
	public static final String strTituloGrupoVisualizadorXMLPlantilla = "Visualizador plantilla xml";

	//MENSAJES
	public static final String strMsjErrorCargarXLS = "Se ha producido un error al intentar cargar el libro xls de la ruta ";
	public static final String strMsjDialogoSeleccionFicheroXLS = "Seleccione el fichero xls para generar la plantilla";

			
	
	//TEXTO TIP
	public static final String strTextoTipBotonAnterior = "Ir al paso anterior";
	/**
	 * Tooltips for the previous, next, cancel and save buttons; SelectorXLS uses the cancel and
	 * save ones on its toolbar.
	 */
	public static final String strTextoTipBotonSiguiente = "Ir al paso siguiente";
	public static final String strTextoTipBotonCancelar = "Cancelar";
	public static final String strTextoTipBotonValidar = "Guardar plantilla";
	
	//TEXTOS
	public static final String strTextoBotonNuevoDataSet = "Añadir nueva columna de datos";
	/**
	 * Ends with a space, so text placed after it stays separated.
	 */
	public static final String strItemArbolIdDataSet = "Columna de datos ";
	public static final String strItemArbolIdFiltro = "Filtro";
	
	/**
	 * Group captions ending in a colon, for the formatting string, its preview and how the chosen
	 * columns compose one value.
	 */
	public static final String strGroupCadenaFormateoDato = "Cadena de formateo:";
	public static final String strGroupPrevisualizarDato = "Previsualización del formateo:";
	public static final String strGroupConfiguracionDato = "Configuración de composición de las columnas para el dato seleccionado:";
	public static final String strGroupAniadirEdicionDato = "Inserción de textos y separadores";
	
	public static final String strLabelInforFilaPrevisualizada = "Previsualizar fila: ";
	public static final String strTextoBotonAniadir = "Insertar";
	
	/**
	 * Tooltips for moving the selection up or down one place, adding a blank after it and deleting
	 * it.
	 */
	public static final String strTipBotonSubirEdicionDato = "Subir selección una posición";
	public static final String strTipBotonBajarEdicionDato = "Bajar seleccion una posición";
	public static final String strTipBotonAniadirEdicionDato = "Añadir espacio en blanco despues de dato seleccionado";
	public static final String strTipBotonEliminarEdicionDato = "Eliminar dato seleccionado";
	
	/**
	 * Step labels 0 to 3, numbered as the Estado constants I_ESTADO_0_SELEC_HOJAS to
	 * I_ESTADO_3_FINAL, with each step name in escaped double quotes.
	 */
	public static final String strLabelInfoEstadoInicial = "Paso 0: \"Selección de las hojas del xls\"";
	public static final String strLabelInfoEstadoSelecCols = "Paso 1: \"Selección de las columnas de la hoja\"";
	public static final String strLabelInfoEstadoGeneraFiltros = "Paso 2: \"Generación de filtros de validación de datos\"";
	public static final String strLabelInfoEstadoFinal = "Paso 3: \"Presentación de resultados\"";
	
	/**
	 * Texts of the filter tree and its panel: add and remove buttons, the column to filter,
	 * available columns, filter type and pattern.
	 */
	public static final String strTituloGrupoArbolFiltros = "Filtros de datos de las hojas";
	public static final String strTextoBotonNuevoFiltro = "Añadir filtro";
	public static final String strTextoBotonEliminarFiltro = "Eliminar filtro";
	public static final String strGroupConfiguracionFiltro = "Configuración del filtro de datos";
	public static final String strGroupAyudaGeneracionPatron = "Ayuda para el diseño de patrones";
	public static final String strLabelColumnaFiltro = "Columna de datos";
	public static final String strLabelColumnasDisponiblesFiltro = "Columnas disponibles";
	public static final String strLabelTiposFiltro = "Tipo de filtrado";
	public static final String strLabelPatronFiltro = "Patron de filtrado";
	
	/**
	 * Names of the filter types: numeric, integer, date, by pattern and amount.
	 */
	public static final String strTipoNumeric = "Numerico";
	public static final String strTipoInteger = "Entero";
	public static final String strTipoDate = "Fecha";
	public static final String strTipoSegunPatron = "Según patron";
	public static final String strTipoImporte = "Importe";
	
	public static final String strTextoBotonValidarPatron = "Validar";
	/**
	 * Error shown when a pattern fails its syntax check, titled by the next line; the following
	 * pair reports a valid pattern.
	 */
	public static final String strMsjErrorPatron = "El patrón indicado no tiene una sintansis válida";	
	public static final String strTituloMsjErrorPatron = "Error en validación";
	public static final String strTituloMsjValidarPatron = "Información de validación";
	public static final String strMsjValidarPatron = "Sintansis del patrón válida";
	
	/**
	 * Buttons to undo changes and to recompute the transformation, then labels for the XML and CSV
	 * outputs.
	 */
	public static final String strTextoBotonDeshacerCambios = "Deshacer cambios";
	public static final String strTextoBotonRecalcularTransformacion = "Transformar";
	
	public static final String strTransformarXLSToXML = "XLS a XML";

	public static final String strTransformarXLSToCSV = "XLS a CSV";

	/**
	 * Like the load error, ends with a space so the file name can follow.
	 */
	public static final String strMsjErrorGuardarPlantilla = "Se producido un error al guardar la plantilla en el fichero: ";
	
	/**
	 * Leading and trailing spaces pad these captions; SelectorXLS uses them for its label, group,
	 * browse tooltip and window title.
	 */
	public static final String strLabelFichero = " Fichero: ";
	
	public static final String strLabelDocumentoXLS = " Documento XLS ";
	
	public static final String strLabelSeleccionDocumento =  " Seleccionar Documento ";
	
	public static final String strLabelSeleccionFicheroXLS =  " Seleccionar Fichero XLS ";
	
	/**
	 * Pattern help laid out as notation, tabs, meaning, following Java regular expression syntax.
	 * Each backslash is doubled in source, so "\\\\" shows as two backslashes and "\\d" as \d; tab
	 * counts vary to line up the meaning column.
	 */
	public static final String strTextoAyudaGeneracionPatrones = "Para definir un patrón debe utilizar las siguientes reglas: \n\n" + 
		     "CARACTERES:\n" + 
		     "x \t\t El caracter x\n" + 
		     "\\\\ \t\t El caracter slash\n" + 
		     "\\t \t\t La tabulación\n" + 
		     "\\n \t\t El salto de linea\n" + 
		     "\\r \t\t El retorno de linea\n\n" + 
		     "CONJUNTOS DE CARACTERES\n" + 
		     "[abc] \t\t\t\t a, b, o c \n" + 
		     "[^abc] \t\t\t cualquier caracter excepto a, b, o c \n" + 
		     "[a-zA-Z] \t\t\t de a hasta z o de A hasta Z, incluidos (rango)\n" + 
		     "[a-d[m-p]] \t\t\t de a hasta d, o desde m hasta p: [a-dm-p]\n" + 
		     "[a-z&&[def]] \t\t d, e, o f (intersecion)\n" + 
		     "[a-z&&[^bc]] \t\t de a hasta z, excepto para b y c: [ad-z] (resta)\n" + 
		     "[a-z&&[^m-p]] \t de a hasta z, pero no de m hasta p: [a-lq-z](resta)\n\n" + 
		     "CARACTERES PREDEFINIDOS:\n" + 
		     ". \t\t\t Cualquier caracter (puede coincidir o no con el finalizadores de linea)\n" + 
		     "\\d \t\t\t Un digito: [0-9]\n" + 
		     "\\D \t\t\t Un no digito: [^0-9]\n" + 
		     "\\s \t\t\t Un espacio en blanco: [ \\t\\n\\x0B\\f\\r]\n" + 
		     "\\S \t\t\t Un carácter que no sea espacio en blanco: [^\\s]\n" + 
		     "\\w \t\t\t Una letra: [a-zA-Z_0-9]\n" + 
		     "\\W \t\t\t Un caracter que no sea letra: [^\\w]\n\n" + 
		     "OPERADORES DE CUANTIFICACION\n" + 
		     "X? \t\t\t X, una o ninguna vez\n" + 
		     "X* \t\t\t X, cero o mas veces\n" + 
		     "X+ \t\t\t X, una o mas veces\n" + 
		     "X{n} \t\t X, exactamente n veces\n" + 
		     "X{n,} \t\t X, por lo menos n veces\n" + 
		     "X{n,m} \t X, por lo menos n veces pero no mas de m\n\n" + 
		     "OPERADORES LOGICOS\n" + 
		     "XY \t\t\t X seguido de Y\n" + 
		     "X|Y \t\t X o Y indistintamente\n" + 
		     "(X) \t\t\t X, como un grupo";

	/**
	 * Each option follows "\n-", so the dialog shows them as dash-led lines.
	 */
	public final static String strMsjDialogoConfirGuardarPlantilla = "Pueden haberse realizado cambios de la plantilla sobre el editor de texto.\n-"+
			" Si desea guardar la plantilla con los cambios del editor seleccione SI.\n-"+
			" Si desea guardar la plantilla descartando los cambios seleccione NO.";
}
