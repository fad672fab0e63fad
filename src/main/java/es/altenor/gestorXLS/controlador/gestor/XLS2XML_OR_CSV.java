/*
 * Extracts data from spreadsheet workbooks, driven by an XML template, and writes it as XML or
 * CSV, either to a file or as a returned string. Each public entry point loads the workbook
 * through GestorDocumentosXLS and parses the template with a SAX handler into an XLSTemplate. It
 * then hands both to a filter routine that walks every sheet, each DataSet the template gives for
 * that sheet, and every row. Each output column's value pattern names source cells as ${id}; those
 * cells are formatted and validated against the column's RowFilter. A row is written only when
 * every output column passes. The static debugger stream is shared by both logging helpers.
 * Separate utilities turn every sheet into CSV text and turn a CSV file into a one-sheet workbook.
 */
package es.altenor.gestorXLS.controlador.gestor;

import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLFormXLS;
import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLPlantilla;
import es.altenor.gestorXLS.modelo.plantillasXLS.Col;
import es.altenor.gestorXLS.modelo.plantillasXLS.DataSet;
import es.altenor.gestorXLS.modelo.plantillasXLS.RowFilter;
import es.altenor.gestorXLS.modelo.plantillasXLS.XLSTemplate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Clase con metodos utilizados para extraer datos de XLS. Es posible explotar los datos extraidos en forma de XML o CSV.
 */
public class XLS2XML_OR_CSV {
	/**
	 * Shared, static log target; null disables all logging. Only the overloads taking a
	 * PrintStream assign it, so the string-returning overloads keep logging to whichever stream
	 * was set last, by any caller.
	 */
	private static PrintStream debugger = null;
	
	private static void escribirMensajeDebug(String strMensaje) {
		// Imprimir mensaje unicamente si existe una salida prefijada
		if (debugger!=null) {
			Calendar calendario = Calendar.getInstance();
			int iHora = calendario.get(Calendar.HOUR_OF_DAY);
			int iMinutos = calendario.get(Calendar.MINUTE);
			int iSegundos = calendario.get(Calendar.SECOND);
			int iMilisegundos = calendario.get(Calendar.MILLISECOND);
			// Fields are not zero-padded, so 09:05:03.007 prints as "9:5:3,7".
			String strHora = iHora + ":" + iMinutos + ":" + iSegundos + "," + iMilisegundos;

			debugger.println(strHora + " Debug: " + strMensaje);
		}
	}
	
	/**
	 * Same timestamp format as the debug helper, labelled ERROR; used for failed validations and
	 * rejected rows.
	 */
	private static void escribirMensajeError(String strMensaje) {
		// Imprimir mensaje unicamente si existe una salida prefijada
		if (debugger!=null) {
			Calendar calendario = Calendar.getInstance();
			int iHora = calendario.get(Calendar.HOUR_OF_DAY);
			int iMinutos = calendario.get(Calendar.MINUTE);
			int iSegundos = calendario.get(Calendar.SECOND);
			int iMilisegundos = calendario.get(Calendar.MILLISECOND);
			String strHora = iHora + ":" + iMinutos + ":" + iSegundos + "," + iMilisegundos;

			debugger.println(strHora + " ERROR: " + strMensaje);
		}
	}
	
	/**
	 * The SAX handler fills xlsTemplate as parse events arrive, so the object is complete only
	 * once parse returns. bEsFichero chooses whether plantilla is a file path or the template XML
	 * text itself.
	 */
	private static XLSTemplate procesarPlantilla(String plantilla, boolean bEsFichero) throws Exception {
		XLSTemplate xlsTemplate = new XLSTemplate();
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// No resolver entidades externas
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// With both entity features off, entity references in the template do not load outside
		// files or URLs.
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setContentHandler(new ManejadorSAX_XLSTemplate(xlsTemplate));
		if(bEsFichero)	reader.parse(new InputSource(new FileInputStream(plantilla)));
		else reader.parse(new InputSource(new StringReader(plantilla)));
		return xlsTemplate;
	}
	
	
	/**
	 * Sets the shared log stream before loading, so messages from filtering go to it; passing null
	 * turns logging off for later calls as well.
	 */
	public static void xls2xml(String rutaYNombreXLS, String rutaYNombrePlantilla, String rutaYNombre,PrintStream debugger) throws Exception {
		XLS2XML_OR_CSV.debugger = debugger;

		Workbook libroDatos = GestorDocumentosXLS.cargarExcel(rutaYNombreXLS);
		filtrarDatosXLS2XML(libroDatos, procesarPlantilla(rutaYNombrePlantilla, true), rutaYNombre);
	}
	
	/**
	 * A null output path makes the filter write into its StringWriter and return that text. Here
	 * the template is XML text, not a path.
	 */
	public static String xls2xml(String rutaYNombreXLS, String xmlPlantilla) throws Exception {
		Workbook libroDatos = GestorDocumentosXLS.cargarExcel(rutaYNombreXLS);
		return filtrarDatosXLS2XML(libroDatos, procesarPlantilla(xmlPlantilla, false), null);
	}
	
	/**
	 * separador is written between output columns of each CSV line.
	 */
	public static void xls2csv(String rutaYNombreXLS, String rutaYNombrePlantilla, String rutaYNombre, String separador,PrintStream debugger) throws Exception {
		XLS2XML_OR_CSV.debugger = debugger;

		Workbook libroDatos = GestorDocumentosXLS.cargarExcel(rutaYNombreXLS);
		filtrarDatosXLS2CSV(libroDatos, procesarPlantilla(rutaYNombrePlantilla, true), rutaYNombre, separador);
	}
	
	/**
	 * String-returning CSV variant; the template is XML text and the log stream is left as it was.
	 */
	public static String xls2csv(String rutaYNombreXLS, String xmlPlantilla, String separador) throws Exception {
		Workbook libroDatos = GestorDocumentosXLS.cargarExcel(rutaYNombreXLS);
		return filtrarDatosXLS2CSV(libroDatos, procesarPlantilla(xmlPlantilla, false), null, separador);
	}
	
	/**
	 * Output columns follow getFinalColsOrdered, and each accepted row becomes one line. With a
	 * file path nothing goes into retorno, so the returned string is empty; with a null path the
	 * CSV text is returned.
	 */
	private static String filtrarDatosXLS2CSV(Workbook libroXLS, XLSTemplate xlsTemplate, String rutaYNombre, String separador) throws Exception {
		StringWriter retorno = new StringWriter();
		// Abrir fichero de salida
		BufferedWriter writer;
		if (rutaYNombre!=null) {
			File fichero = new File(rutaYNombre);
			writer = new BufferedWriter(new FileWriter(fichero));
		} else writer = new BufferedWriter(retorno);
		
		// Se recorregan todos los DataSet de la plantilla y las hojas del XLS
		for (int i=0; i<libroXLS.getNumberOfSheets(); i++) {
			// Obtener los DataSets de la hoja
			ArrayList<DataSet> alPlantillasHoja = xlsTemplate.getDataSets(i, GestorVirtualXLS.obtenerNombreHoja(libroXLS, i));
			// Sheets for which the template returns null are skipped entirely.
			if(alPlantillasHoja!=null) {
				// Recorrer todos los dataset
				Iterator<DataSet> plantillasHojaIt = alPlantillasHoja.iterator();
				while(plantillasHojaIt.hasNext()) {
					DataSet plantillaHoja = plantillasHojaIt.next();
					escribirMensajeDebug("Analizando DataSet \n" + plantillaHoja.toString() + "\n");
					
					// The sheet is rescanned once per DataSet, so a sheet matched by two DataSets
					// yields each qualifying row once per DataSet, in DataSet order.
					Sheet hoja = libroXLS.getSheetAt(i);
					// Recorrer todas las filas
					Iterator<Row> rowIt = hoja.rowIterator();
					while(rowIt.hasNext()) {
						Row row = rowIt.next();
						// Obtener el/los datos finales
						Iterator<Col> finalColIt = plantillaHoja.getFinalColsOrdered().iterator();
						String strDatosFinalesFila = new String();
						boolean bAllColumnasFinalesCorrectas = true;
						// Stops at the first output column that fails; the remaining columns are
						// not evaluated and the row is dropped.
						while(finalColIt.hasNext() && bAllColumnasFinalesCorrectas) {
							Col finalCol = finalColIt.next();
							// Gets the ids in the order they appear in the pattern, e.g.
							// "${A}-${B}" gives ["A","B"]. alColumnasSalida is filled in that same
							// order, which obtenerValorColumna relies on.
							ArrayList<String> alFinalColumnsList = obtenerListaColumnas(finalCol.getValue());
							// Obtener todas las columnas y comprobar que cumplen con los criterios establecidos
							Iterator<String> finalColumListIt = alFinalColumnsList.iterator();
							boolean bAllIdColumnasCorrectas = true;
							ArrayList<String> alColumnasSalida = new ArrayList<String>();
							// Unlike the XML variant, this loop continues after a failure, so
							// every referenced cell is validated. Once the flag is false, the
							// error message below repeats for each remaining id.
							while(finalColumListIt.hasNext()) {
								String strNumColumna = finalColumListIt.next();
								RowFilter filtroColumna = plantillaHoja.getRowFilter(strNumColumna);
								// row.getCell returns null for a cell that was never defined,
								// which the cases below treat as missing.
								Cell columna = row.getCell(GestorVirtualXLS.getNumeroColumna(strNumColumna));
								// A missing cell with no filter becomes a blank " ". A missing
								// cell with a filter fails the column. A present cell is converted
								// and validated; a null result becomes a blank without a filter
								// and a failure with one.
								if ((filtroColumna==null && columna==null)) {
									alColumnasSalida.add(" ");
								} else if (filtroColumna!=null && columna==null) {
									bAllIdColumnasCorrectas = false;
								} else {
									String strValorColumna = getValidateStringFromCellValue(filtroColumna, columna);
									if (strValorColumna==null && filtroColumna==null) {
										alColumnasSalida.add(" ");
									} else if (strValorColumna != null) {
										alColumnasSalida.add(strValorColumna);
									} else {
										bAllIdColumnasCorrectas = false;
									}
								}
								// Imprimir los mensajes de error en caso de no ser todas correctas
								if (!bAllIdColumnasCorrectas) {
									escribirMensajeError("La columna " + strNumColumna + " de la fila " + (row.getRowNum()+1) + " no es correcta para el dato final " + finalCol);
								}
							}
							// Si la columna esta bien formada -> añadir datos de columna
							if (bAllIdColumnasCorrectas) {
								// Values are substituted positionally, e.g. pattern "${A}/${B}"
								// with values ["12","x"] gives "12/x".
								strDatosFinalesFila += obtenerValorColumna(finalCol.getValue(), alColumnasSalida);
							} else {
								// The row is discarded anyway, because the flag ends the loop and
								// skips the write.
								strDatosFinalesFila += " ";
								bAllColumnasFinalesCorrectas = false;
								escribirMensajeError("No se guarda la fila " + (row.getRowNum()+1) + " por no estar correctas todas las columnas de salida");
							}
							// Si hay que añadir separador
							if(finalColIt.hasNext()) strDatosFinalesFila += separador;
						}
						// Si todo esta correcto, añadir linea al fichero
						if (bAllColumnasFinalesCorrectas) {
							// Flushing after each line puts accepted rows into the target even if
							// a later row throws.
							writer.write(strDatosFinalesFila); writer.newLine(); writer.flush();
						}
					}
				}
			}
		}
		// Cerrar fichero destino
		writer.flush();
		// Closing the BufferedWriter also closes the FileWriter or StringWriter beneath it; a
		// closed StringWriter can still be read by toString.
		writer.close();
		return retorno.toString();
	}

	/**
	 * Converts a cell to text according to its type and checks it against the filter's type and
	 * pattern. It returns null on failure or on any exception, after logging. Only numeric and
	 * string cells get a value. Other types such as booleans or formulas yield null, which callers
	 * turn into a blank without a filter or a failure with one.
	 */
	private static String getValidateStringFromCellValue(RowFilter filtroColumna, Cell columna) {
		String strValorColumnaFormateado = null;
		boolean bEsValidacionCorrecta = true;
		try {
			if (columna!=null) {
				switch (columna.getCellType()) {
				case Cell.CELL_TYPE_NUMERIC: {
					// The style's data format index picks the built-in number format below.
					Short shFormatIndex = columna.getCellStyle().getDataFormat();
					// Es fecha
					if (DateUtil.isCellDateFormatted(columna)) {
						// Formatear con el patron de las fechas
						SimpleDateFormat sdfFormateadorFecha = new SimpleDateFormat(FuncionesAuxiliares.STR_PATRON_VALIDACION_FECHAS);
						// Date cells are always rendered with
						// FuncionesAuxiliares.STR_PATRON_VALIDACION_FECHAS, whether or not a
						// filter exists.
						strValorColumnaFormateado = sdfFormateadorFecha.format(columna.getDateCellValue());
						// Validar que cumpla los criterios de validacion
						if (filtroColumna!=null && filtroColumna.getType()!=null && !filtroColumna.getType().equals("") && filtroColumna.getType().equals(ConstantesXMLPlantilla.strTypeDate)) {
							if (filtroColumna.getPattern()!=null) {
								// Pattern.matches must match the whole string, so "[0-9]+" accepts
								// "123" but not "12a".
								bEsValidacionCorrecta = Pattern.matches(filtroColumna.getPattern(), strValorColumnaFormateado);
							} else {
								SimpleDateFormat dateFormat = new SimpleDateFormat(FuncionesAuxiliares.STR_PATRON_VALIDACION_FECHAS);
								strValorColumnaFormateado = dateFormat.format(columna.getDateCellValue());
							}
						}
						break;
					// Es numero
					} else {
						// Se validan los indices validos para celdas numericas y se establece el formato correspondiente
						if (FuncionesAuxiliares.esIndiceFormatoNumericoValido(shFormatIndex)) {
							// getBuiltinFormat turns the index into a format string that is used
							// directly as the DecimalFormat pattern.
							DecimalFormat df = new DecimalFormat(HSSFDataFormat.getBuiltinFormat(shFormatIndex));
							strValorColumnaFormateado = df.format(columna.getNumericCellValue());
						// Si no es valido se formatea para evitar notacion cientifica
						} else {
							DecimalFormat df = new DecimalFormat(FuncionesAuxiliares.STR_PATRON_FORMATEO_NUMERICOS);
							strValorColumnaFormateado = df.format(columna.getNumericCellValue());
						}
						// Validar que cumpla los criterios de validacion
						if (filtroColumna!=null && filtroColumna.getType()!=null && !filtroColumna.getType().equals("") && filtroColumna.getType().equals(ConstantesXMLPlantilla.strTypeInteger)) {
							// An integer filter requires the formatted text to parse as an int:
							// "12" passes, while "12.5" or "1,234" throws and ends in the catch,
							// giving null.
							Integer iValor = Integer.parseInt(strValorColumnaFormateado);
							strValorColumnaFormateado = iValor.toString();
						}
						break;
					}
				}
				case Cell.CELL_TYPE_STRING: {
					// Text cells are kept as written. The type checks below only parse and discard
					// the result, so only their exceptions matter, e.g. "abc" under a numeric
					// filter throws.
					strValorColumnaFormateado = columna.getRichStringCellValue().getString();
					// Validar que cumpla los criterios de validacion (un valor no convertible lanza excepcion)
					if (filtroColumna!=null && filtroColumna.getType()!=null && !filtroColumna.getType().equals("")) {
						if (filtroColumna.getType().equals(ConstantesXMLPlantilla.strTypeNumeric) || filtroColumna.getType().equals(ConstantesXMLPlantilla.strTypePrice)) {
							Double.parseDouble(strValorColumnaFormateado);
						} else if (filtroColumna.getType().equals(ConstantesXMLPlantilla.strTypeInteger)) {
							Integer.parseInt(strValorColumnaFormateado);
						} else if (filtroColumna.getType().equals(ConstantesXMLPlantilla.strTypeDate)) {
							if (filtroColumna.getPattern()!=null) {
								bEsValidacionCorrecta = Pattern.matches(filtroColumna.getPattern(), strValorColumnaFormateado);
							} else {
								SimpleDateFormat dateFormat = new SimpleDateFormat(FuncionesAuxiliares.STR_PATRON_VALIDACION_FECHAS);
								// A text that does not fit the fixed date pattern throws
								// ParseException, which is caught and gives null.
								dateFormat.parse(strValorColumnaFormateado);
							}
						}
					}
					break;
				}
				}
				// Validar con el pattern si es especificado
				if (filtroColumna!=null && filtroColumna.getPattern()!=null) bEsValidacionCorrecta = Pattern.matches(filtroColumna.getPattern(), strValorColumnaFormateado);
				// Devolver cadena si la validacion es correcta
				if (bEsValidacionCorrecta) return strValorColumnaFormateado;
			}
			// Reached when the pattern failed or the cell is null. For non-text cells the message
			// shows the column index rather than the value.
			String strTipoValidacion = null;
			if (filtroColumna!=null && filtroColumna.getType()!=null && !filtroColumna.getType().equals("")) strTipoValidacion = filtroColumna.getType();
			if (columna!=null && columna.getCellType()==Cell.CELL_TYPE_STRING) escribirMensajeError("Validacion incorrecta del valor '"+ columna.getRichStringCellValue().toString() +  (strTipoValidacion!=null?"' Para filtro tipo "+ strTipoValidacion:""));
			else if(columna!=null) escribirMensajeError("Validacion incorrecta del valor '"+ columna.getColumnIndex() +  (strTipoValidacion!=null?"' Para filtro tipo "+ strTipoValidacion:""));
			else escribirMensajeError("Validacion incorrecta, columna nula");
			return null;
		} catch (Exception e) {
			String strTipoValidacion = null;
			if (filtroColumna!=null && filtroColumna.getType()!=null && !filtroColumna.getType().equals("")) strTipoValidacion = filtroColumna.getType();
			if (columna.getCellType()==Cell.CELL_TYPE_STRING) escribirMensajeError("Validacion incorrecta del valor '"+ columna.getRichStringCellValue().toString() +  (strTipoValidacion!=null?"' Para filtro tipo "+ strTipoValidacion:""));
			else escribirMensajeError("Validacion incorrecta del valor '"+ columna.getColumnIndex() +  (strTipoValidacion!=null?"' Para filtro tipo "+ strTipoValidacion:""));
			return null;
		}
	}

	/**
	 * Writes the header and opening export tag, then one row element per accepted row holding one
	 * column element per output column, and finally the closing tag. Columns follow getFinalCols,
	 * and the path and return rules match the CSV variant.
	 */
	private static String filtrarDatosXLS2XML(Workbook libroXLS, XLSTemplate xlsTemplate, String rutaYNombre) throws Exception {
		StringWriter retorno = new StringWriter();
		// Crear fichero si es necesario
		BufferedWriter writer;
		if (rutaYNombre!=null) {
			File fichero = new File(rutaYNombre);
			writer = new BufferedWriter(new FileWriter(fichero));
		} else writer = new BufferedWriter(retorno);
		// Agregar cabecera
		writer.write(ConstantesXMLFormXLS.strCabeceraFicheroXML); writer.newLine();
		writer.write(ConstantesXMLFormXLS.strOpenTagXMLExport); writer.newLine(); writer.flush();
		
		// Se recorregan todos los DataSet de la plantilla y las hojas del XLS
		for (int i=0; i<libroXLS.getNumberOfSheets(); i++) {
			// Obtener los DataSets de la hoja
			ArrayList<DataSet> plantillasHoja = xlsTemplate.getDataSets(i, GestorVirtualXLS.obtenerNombreHoja(libroXLS, i));
			if(plantillasHoja!=null) {
				// Recorrer todas las dataset
				Iterator<DataSet> plantillasHojaIt = plantillasHoja.iterator();
				while(plantillasHojaIt.hasNext()) {
					DataSet plantillaHoja = plantillasHojaIt.next();
					escribirMensajeDebug("Analizando DataSet \n" + plantillaHoja.toString() + "\n");
					
					Sheet hoja = libroXLS.getSheetAt(i);
					// Recorrer todas las filas
					Iterator<Row> rowIt = hoja.rowIterator();
					while(rowIt.hasNext()) {
						Row row = rowIt.next();
						// Obtener el/los datos finales
						Iterator<Col> finalColIt = plantillaHoja.getFinalCols().iterator();
						String datosFinalesFila = new String();
						boolean bAllColumnasFinalesCorrectas = true;
						while(finalColIt.hasNext() && bAllColumnasFinalesCorrectas) {
							Col finalCol = finalColIt.next();
							ArrayList<String> alFinalColumnsList = obtenerListaColumnas(finalCol.getValue());
							// Obtener todas las columnas y comprobar que cumplen con los criterios establecidos
							Iterator<String> finalColumListIt = alFinalColumnsList.iterator();
							boolean bAllIdColumnasCorrectas = true;
							ArrayList<String> alColumnasSalida = new ArrayList<String>();
							// Stops at the first failing id, so each failing output column logs a
							// single error.
							while(finalColumListIt.hasNext() && bAllIdColumnasCorrectas) {
								String strNumColumna = finalColumListIt.next();
								RowFilter filtroColumna = plantillaHoja.getRowFilter(strNumColumna);
								Cell columna = row.getCell(GestorVirtualXLS.getNumeroColumna(strNumColumna));
								if ((filtroColumna==null && columna==null)) {
									alColumnasSalida.add(" ");
								} else if (filtroColumna!=null && columna==null) {
									bAllIdColumnasCorrectas = false;
								} else {
									String strValorColumna = getValidateStringFromCellValue(filtroColumna, columna);
									if (strValorColumna==null && filtroColumna==null) {
										alColumnasSalida.add(" ");
									} else if (strValorColumna != null) {
										alColumnasSalida.add(strValorColumna);
									} else {
										bAllIdColumnasCorrectas = false;
									}
								}
								// Imprimir los mensajes de error en caso de no ser todas correctas
								if (!bAllIdColumnasCorrectas) {
									escribirMensajeError("La columna " + strNumColumna + " de la fila " + (row.getRowNum()+1) + " no es correcta para el dato final " + finalCol);
								}
							}
							// Si la columna esta bien formada -> añadir datos de columna
							if (bAllIdColumnasCorrectas) {
								// The value is escaped because it is placed inside a double-quoted
								// attribute.
								String datos = escaparAtributoXML(obtenerValorColumna(finalCol.getValue(), alColumnasSalida));
								// Builds a self-closing column element with name and value
								// attributes, tag and attribute names coming from
								// ConstantesXMLFormXLS, followed by the platform line separator.
								datosFinalesFila += "<" + ConstantesXMLFormXLS.strTagColumn + " " + ConstantesXMLFormXLS.strAtributoName + "=\"" + finalCol.getName() + "\" " + ConstantesXMLFormXLS.strAtributoValue + "=\"" + datos + "\"/>";
								datosFinalesFila += System.getProperty("line.separator");
							} else {
								bAllColumnasFinalesCorrectas = false;
								escribirMensajeError("No se guarda la fila " + (row.getRowNum() + 1) + " por no estar correctas todas las columnas de salida");
							}
						}
						// Si todo esta correcto, añadir linea al fichero
						if (bAllColumnasFinalesCorrectas) {
							// A rejected row writes nothing at all, not even an empty row element.
							writer.write(ConstantesXMLFormXLS.strOpenTagRow); writer.newLine();
							writer.write(datosFinalesFila);
							writer.write(ConstantesXMLFormXLS.strCloseTagRow); writer.newLine(); writer.flush();
						}
					}
				}
			}
		}
		// Cerrar fichero destino
		writer.write(ConstantesXMLFormXLS.strCloseTagXMLExport); writer.flush();
		// With no accepted rows the result is the header plus an empty export element.
		writer.close();
		return retorno.toString();
	}
	
	// Escapar los caracteres especiales para usar el valor dentro de un atributo XML
	public static String escaparAtributoXML(String valor) {
		// Null stays null. For example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. Single
		// quotes are left as they are.
		if (valor == null) return null;
		// '&' is replaced first; otherwise the '&' of entities added later would be escaped again,
		// and "<" would end up as "&amp;lt;".
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Collects the text between each "${" and the next "}". For "${A} x ${B}" the result is
	 * ["A","B"]. A "}" reached while not collecting still adds an empty id.
	 */
	private static ArrayList<String> obtenerListaColumnas(String value) {
		ArrayList<String> alListaColumnas = new ArrayList<String>();
		String strColumna = new String();
		boolean bAniadir = false;
		for (int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			if (c=='}') {
				alListaColumnas.add(strColumna); // Añadir columna formada
				strColumna = new String(); // Reiniciar
				bAniadir = false;
			}
			if(bAniadir) {
				strColumna += c;
			}
			// The extra increment skips only the '{', so collection starts right after it:
			// "${#ID}" yields "#ID".
			if (c=='$') { i++; bAniadir=true; } // Si es $ en el siguiente caracter sera el id de la columna ${#ID} -> (i+2)
		}
		return alListaColumnas;
	}
	
	/**
	 * A pattern without "$" is a constant and is returned as is. Otherwise each placeholder is
	 * replaced by the value at the same position. Any exception, such as fewer values than
	 * placeholders, gives null.
	 */
	private static String obtenerValorColumna(String strPatronValor, ArrayList<String> alDatos) {
		try {
			if (!strPatronValor.contains("$")) return strPatronValor; // Salir si no contiene ninguna columna
			ArrayList<String> alListaColumnas = obtenerListaColumnas(strPatronValor);
			// Reemplazar todas las columnas en el patron
			for (int i=0; i<alListaColumnas.size(); i++) {
				String strColumna = alListaColumnas.get(i);
				String valor = alDatos.get(i);
				// In a replacement string '\' escapes and '$' means a group reference, so both are
				// escaped to keep the cell value literal.
				valor = valor.replace("\\", "\\\\").replace("$", "\\$");
				// Only the first remaining occurrence is replaced. A repeated "${A}${A}" therefore
				// consumes two list entries, which exist because obtenerListaColumnas lists every
				// occurrence.
				strPatronValor = strPatronValor.replaceFirst("\\$\\{"+strColumna+"\\}", valor);
			}
			return strPatronValor;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The check is case-sensitive, so the caller passes the lowercased os.name.
	 */
	public static boolean isWindows(String OS) {
	    return (OS.indexOf("win") >= 0);
	}
	
	/**
	 * Converts every sheet with echoAsCSV into one file: the first sheet replaces any existing
	 * file, and later sheets are appended after it. getBytes uses the platform default charset.
	 */
	public static void xls2csv2(String rutaFicheroXLS,String rutaFicheroResultados,String separador) throws IOException{
		FileInputStream inp=null;
		try {
			inp = new FileInputStream(rutaFicheroXLS);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Error leyendo el fichero "+rutaFicheroXLS);
		}
		
		Workbook wb;
		try {
			// WorkbookFactory detects from the stream content whether it is a binary or an OOXML
			// workbook.
			wb = WorkbookFactory.create(inp);
			for(int i=0;i<wb.getNumberOfSheets();i++){
				String ficheroCsv=echoAsCSV(wb.getSheetAt(i), separador);
				byte[] bloque=ficheroCsv.getBytes();
				// La primera hoja sustituye al fichero anterior y las demás se añaden detrás
				FileUtils.writeByteArrayToFile(new File(rutaFicheroResultados),bloque,i>0);
			}
			wb.close();
		} catch (InvalidFormatException | IOException e) {
			throw new IOException("Error contruyendo el Workbook");
		} finally {
			// Runs even when workbook creation fails, so the input stream is closed in every case.
			inp.close();
		}


		
	}
	
	/**
	 * Each line becomes one row of text cells in a new binary-format workbook. String.split treats
	 * separador as a regular expression and drops trailing empty fields, so "a;b;;" gives two
	 * cells.
	 */
	public static void csv2xls(String rutaFicheroCSV, String rutaFicheroResultados, String separador) throws IOException{
		String line;
		BufferedReader br = new BufferedReader( new FileReader(rutaFicheroCSV));
		
		int fila=0;
		
		Workbook wb = new HSSFWorkbook();
        CreationHelper helper = wb.getCreationHelper();
        Sheet sheet = wb.createSheet("Hoja 1");
		
		while(( line = br.readLine()) != null ){
			// Rows are numbered from 0 in line order. An empty line gives a row with one empty
			// text cell, since "".split returns one empty element.
			Row row = sheet.createRow(fila++);
			String linea[]=line.split(separador);
			for(int i=0;i<linea.length;i++){
				row.createCell(i).setCellValue(helper.createRichTextString(linea[i]));
			}
			
		}
		
		 // Write the output to a file
        FileOutputStream fileOut = new FileOutputStream(rutaFicheroResultados);
        wb.write(fileOut);
        fileOut.close();
		br.close();
		wb.close();
	}
	
	/**
	 * Builds the sheet's CSV text using DataFormatter, which renders each cell as it is displayed.
	 * Every row index from 0 to getLastRowNum is emitted, so missing rows become empty lines and
	 * line positions match row numbers.
	 */
	public static String echoAsCSV(Sheet sheet,String separador){
	  
		  String resultado="";
		 
		  Row row=null;
		  DataFormatter formatter = new DataFormatter();
		  for(int i=0;i<=sheet.getLastRowNum();i++){
			  row=sheet.getRow(i);
			  // Una fila que falta o no tiene celdas se escribe como una línea vacía
			  int celdas=row==null ? 0 : row.getLastCellNum();
			  for(int j=0;j<celdas;j++){
				  Cell valor=row.getCell(j);
				  if(valor != null){
					  String valorC=formatter.formatCellValue(valor);
					  resultado=resultado+valorC+separador;
				  }else{
					  resultado=resultado+separador;
				  }			  
			  }
			
			  // Drops the last character, which is the separator after the final cell when
			  // separador is one character long.
			  if(celdas>0)
				  resultado=resultado.substring(0, resultado.length()-1);
			  // The line ending follows the running system: "\r\n" when the name contains "win",
			  // "\n" otherwise.
			  if(isWindows(System.getProperty("os.name").toLowerCase()))
				  resultado=resultado+"\r\n";
			  else
				  resultado=resultado+"\n";
		  }
		  

		 return resultado;
	}

}
