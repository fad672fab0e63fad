package es.altenor.gestorXLS.controlador.gestor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Gestor de documentos sobre la tecnologia POI
 */
public class GestorVirtualXLS {
	/**
	 * Patrón del formato de fecha para el guardado de fechas
	 */
	private static final String PATRON_FECHA = "dd/MM/yyyy";

	/** Patrón formato fecha de XLS */
	private static final String PATRON_FECHA_XLS = "m/d/yy";

	/**
	 * Holds the date style picked by the latest obtenerEstiloFecha call. insertarDatosEnCelda
	 * reads it right after that call, so the two steps must stay in that order.
	 */
	private static CellStyle estiloFecha = null;

	/**
	 * Date styles already created for libroEstilosFecha. The list is emptied when another
	 * workbook asks for a date style, since a style only serves the workbook that created it.
	 */
	private static ArrayList<CellStyle> estilosFecha = new ArrayList<CellStyle>();

	/** Libro al que pertenecen los estilos de estilosFecha */
	private static Workbook libroEstilosFecha = null;

	/**
	 * Guarda un libro Excel en la ruta y fichero indicado.
	 *
	 * @param libro
	 *            Libro que se desea guardar
	 * @param rutaYNombre
	 *            Ruta y fichero en el que guardar
	 * @throws IOException
	 *             En caso de error de E/S
	 */
	public static void guardarLibro(Workbook libro, String rutaYNombre) throws IOException {
		// Overwrites any existing file at that path.
		try (FileOutputStream archivoSalida = new FileOutputStream(rutaYNombre)) {
			libro.write(archivoSalida);
		}
	}

	/**
	 * Obtiene un array con los nombres de todas las hojas de un libro Excel
	 * ya abierto
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @return Devuelve un array del tipo ArrayList con los nombres de todas las
	 *         hojas -> indizada por la posición de la hoja
	 */
	public static ArrayList<String> obtenerListaNombreHojas(Workbook libroIn) {
		final ArrayList<String> hojas = new ArrayList<String>();

		// Positions in the list match sheet indices, so list.get(i) is the name of sheet i.
		for (int i = 0; i < obtenerNumeroHojas(libroIn); i++) {
			hojas.add(obtenerNombreHoja(libroIn, i));
		}

		return hojas;
	}

	/**
	 * Obtiene concretamente una hoja desde un libro Excel
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @param numeroHoja
	 *            Número que ocupa la hoja
	 * @return Devuelve el objeto de la hoja del libro con XLS
	 */
	public static Sheet obtenerHoja(Workbook libroIn, int numeroHoja) {
		// The sheet index is zero-based.
		return libroIn.getSheetAt(numeroHoja);
	}

	/**
	 * Obtiene una hoja desde un libro Excel y el nombre con el que se ha creado
	 * dicha hoja
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @param nombreHoja
	 *            Nombre asignado a la hoja que se desea abrir
	 * @return Devuelve el objeto de la hoja del libro con XLS
	 */
	public static Sheet obtenerHoja(Workbook libroIn, String nombreHoja) {
		// Returns null when no sheet has that name. existeHoja and insertarCeldaEnLibro rely on
		// this.
		return libroIn.getSheet(nombreHoja);
	}

	/**
	 * Obtiene el numero de hojas de un libro Excel
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @return El número de hojas que posee el libro
	 */
	public static int obtenerNumeroHojas(Workbook libroIn) {
		return libroIn.getNumberOfSheets();
	}

	/**
	 * Obtiene el nombre de una hoja concreta desde un documento Excel
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @param numeroHoja
	 *            Número que ocupa la hoja a la que se extrae el nombre
	 * @return El nombre de la hoja XLS
	 */
	public static String obtenerNombreHoja(Workbook libroIn, int numeroHoja) {
		return libroIn.getSheetName(numeroHoja);
	}

	/**
	 * Indica si existe una hoja con un nombre concreto en un libro Excel
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @param nombreHoja
	 *            Nombre de la hoja que se espera encontrar
	 * @return Indica si la hoja existe o no en el libro ya creado
	 */
	public static boolean existeHoja(Workbook libroIn, String nombreHoja) {
		final Sheet hoja = libroIn.getSheet(nombreHoja);

		if (hoja != null) {
			return true;
		}

		return false;
	}

	/**
	 * Crea una hoja con un nombre concreto en un libro Excel
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @param nombreHoja
	 *            Nuevo nombre de la hoja
	 * @return La hoja Excel una vez creada
	 */
	public static Sheet crearHojaEnLibro(Workbook libroIn, String nombreHoja) {
		return libroIn.createSheet(nombreHoja);
	}

	/**
	 * Duplica la información de una hoja Excel en otra hoja Excel
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @param numeroHoja
	 *            Número de la hoja a duplicar
	 */
	public static void duplicarHoja(Workbook libroIn, int numeroHoja) {
		libroIn.cloneSheet(numeroHoja);
	}

	/**
	 * Reemplaza una hoja por otra vacía en un libro Excel
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @param numeroHojaVieja
	 *            Número de la hoja a reemplazar
	 * @param nombreHojaNueva
	 *            Nombre de la hoja nueva
	 * @return Devuelve el objeto de la hoja del libro con XLS
	 */
	public static Sheet reemplazarHojaEnLibro(Workbook libroIn, int numeroHojaVieja, String nombreHojaNueva) {
		// Removing a sheet shifts later sheets down one index. The new sheet is appended last, so
		// it does not take the old position.
		libroIn.removeSheetAt(numeroHojaVieja);

		return crearHojaEnLibro(libroIn, nombreHojaNueva);
	}

	/**
	 * Reemplaza una hoja por otra vacía en un libro Excel
	 *
	 * @param libroIn
	 *            El libro Excel sobre el que se desea operar
	 * @param nombreHojaVieja
	 *            Nombre de la hoja vieja
	 * @param nombreHojaNueva
	 *            Nombre de la hoja nueva
	 * @return Devuelve el objeto de la hoja del libro con XLS
	 */
	public static Sheet reemplazarHojaEnLibro(Workbook libroIn, String nombreHojaVieja, String nombreHojaNueva) {
		final int posicionHoja = libroIn.getSheetIndex(nombreHojaVieja);

		// A missing old sheet is not an error; the new sheet is still created.
		if (posicionHoja >= 0) {
			libroIn.removeSheetAt(posicionHoja);
		}

		return crearHojaEnLibro(libroIn, nombreHojaNueva);
	}

	/**
	 * Añade una fila en la hoja Excel
	 *
	 * @param hojaIn
	 *            La hoja a la que se le desea añadir la fila
	 * @param numeroFila
	 *            Número de la fila a insertar
	 * @return El objeto Row con la fila ya en la hoja
	 */
	public static Row insertarFilaEnHoja(Sheet hojaIn, int numeroFila) {
		// Se busca por si existe la fila y se devuelve la fila que ya existe
		final Row fila = hojaIn.getRow(numeroFila);

		// Como no existe, se comprueba si se ha devuelto nulo. En ese caso, se
		// crea y se devuelve el objeto fila
		if (null == fila) {
			return insertarFilaNueva(hojaIn, numeroFila);
		}

		return fila;
	}

	/**
	 * Obtiene una fila de una hoja del libro con XLS
	 *
	 * @param laHoja
	 *            La hoja desde la que se pretende obtener la fila
	 * @param numFila
	 *            El número de la fila que se pretende obtener
	 * @return La fila de la hoja
	 */
	private static Row obtenerFila(Sheet laHoja, int numFila) {
		return laHoja.getRow(numFila);
	}

	/**
	 * Añade una fila en la hoja Excel
	 *
	 * @param laHoja
	 *            La hoja a la que se le desea añadir la fila
	 * @param numFila
	 *            La fila que se desea añadir a la hoja
	 * @return El objeto Row con la fila ya en la hoja
	 */
	private static Row insertarFilaNueva(Sheet laHoja, int numFila) {
		return laHoja.createRow(numFila);
	}

	/**
	 * Obtiene el número de la fila en la hoja
	 *
	 * @param filaActualTrabajo
	 *            La fila sobre la que se desea operar
	 * @return Número de la fila -> EMPIEZA EN CERO
	 */
	public static int obtenerNumeroFila(Row filaActualTrabajo) {
		return filaActualTrabajo.getRowNum();
	}

	/**
	 * Inserta una celda en la hoja Excel
	 *
	 * @param libroIn
	 *            El libro sobre el que se desea trabajar
	 * @param nombreHoja
	 *            El nombre de la hoja para insertar la celda
	 * @param fila
	 *            Número de la fila -> EMPIEZA EN CERO
	 * @param columna
	 *            Número de la columna -> (columna-1)
	 * @param valor
	 *            Valor OBLIGATORIO que debe contener la celda (nulo si está
	 *            vacía y formato como una cadena)
	 * @param tipo
	 *            Tipo de la infomacion de la celda
	 * @return El objeto Cell con la celda creada o recuperada
	 */
	public static Cell insertarCeldaEnLibro(Workbook libroIn, String nombreHoja, int fila, int columna, String valor, String tipo) {
		// Obtenemos la hoja ya existente, si no existe se crea y luego se
		// obtiene
		Sheet laHoja = obtenerHoja(libroIn, nombreHoja);

		// Sheet, row and cell are each fetched and only created when missing. An existing cell
		// keeps its style, and only its value is replaced.
		if (laHoja == null) {
			laHoja = crearHojaEnLibro(libroIn, nombreHoja);
		}

		// Obtenemos la fila ya existente, si no existe se crea y luego se
		// obtiene
		Row laFila = obtenerFila(laHoja, fila);

		if (laFila == null) {
			laFila = insertarFilaNueva(laHoja, fila);
		}

		// Obtenemos la celda ya existente, si no existe se crea y luego se
		// obtiene
		Cell laCelda = obtenerCelda(laFila, columna);

		if (laCelda == null) {
			laCelda = insertarCeldaEnFila(laFila, columna);
		}

		// Se insertan los datos en la celda
		insertarDatosEnCelda(libroIn, laCelda, valor, tipo);

		return laCelda;
	}

	/**
	 * Insertar en una hoja una celda concreta en la posición indicada con el
	 * valor y tipo necesario
	 *
	 * @param libroIn
	 *            El libro sobre el que se desea trabajar
	 * @param laHoja
	 *            La hoja sobre el que se desea actuar
	 * @param fila
	 *            Número de la fila en la que se encuentra la celda
	 * @param columna
	 *            Número de la columna en la que se encuentra la celda
	 * @param valor
	 *            Valor OBLIGATORIO que debe contener la celda (nulo si está
	 *            vacía y formato como una cadena)
	 * @param tipo
	 *            Tipo de la infomacion de la celda
	 * @return El objeto Cell con la celda creada o recuperada
	 */
	public static Cell insertarCeldaEnHoja(Workbook libroIn, Sheet laHoja, int fila, int columna, String valor, String tipo) {
		// Obtenemos la fila ya existente, si no existe se crea y luego se
		// obtiene
		Row laFila = obtenerFila(laHoja, fila);

		if (laFila == null) {
			laFila = insertarFilaNueva(laHoja, fila);
		}

		// Obtenemos la celda ya existente, si no existe se crea y luego se
		// obtiene
		Cell laCelda = obtenerCelda(laFila, columna);

		if (laCelda == null) {
			laCelda = insertarCeldaEnFila(laFila, columna);
		}

		// Se insertan los datos en la celda
		insertarDatosEnCelda(libroIn, laCelda, valor, tipo);

		return laCelda;
	}

	/**
	 * Insertar en una fila ya existente una celda concreta en la posición
	 * indicada con el valor y tipo necesario
	 *
	 * @param libroIn
	 *            El libro sobre el que se desea trabajar
	 * @param laFila
	 *            La fila sobre el que se desea trabajar
	 * @param numColumna
	 *            Número de la columna en la que se encuentra la celda
	 * @param valor
	 *            Valor OBLIGATORIO que debe contener la celda (nulo si está
	 *            vacía y formato como una cadena)
	 * @param tipo
	 *            Tipo de la infomacion de la celda
	 * @return El objeto Cell con la celda creada o recuperada
	 */
	public static Cell insertarCeldaEnFila(Workbook libroIn, Row laFila, int numColumna, String valor, String tipo) {
		// Obtenemos la celda ya existente, si no existe se crea y luego se
		// obtiene
		Cell laCelda = obtenerCelda(laFila, numColumna);

		// Same get-or-create as insertarCeldaEnLibro, but the row must already exist.
		if (laCelda == null) {
			laCelda = insertarCeldaEnFila(laFila, numColumna);
		}

		// Se insertan los datos en la celda
		insertarDatosEnCelda(libroIn, laCelda, valor, tipo);

		return laCelda;
	}

	/**
	 * Función específica para insertar un valor en una columna mirando el tipo
	 * del argumento valor
	 *
	 * @param libroIn
	 *            El libro sobre el que se desea trabajar
	 * @param celda
	 *            Objeto de la celda que se desea actualizar
	 * @param valor
	 *            Valor OBLIGATORIO que debe contener la celda (nulo si está
	 *            vacía y formato como una cadena)
	 * @param tipo
	 *            Tipo de la infomacion de la celda
	 */
	private static void insertarDatosEnCelda(Workbook libroIn, Cell celda, String valor, String tipo) {
		// The order of these checks matters. A null or empty tipo or valor is stored as text
		// before any parsing, so an empty "double" or "date" never throws.
		if (tipo == null || valor == null || tipo.equals("") || valor.equals("")) {
			// Se almacena como una cadena en caso nulo
			if (celda instanceof HSSFCell) {
				// The rich text class must match the cell: HSSF cells take HSSFRichTextString, and
				// any other cell takes XSSFRichTextString.
				celda.setCellValue(new HSSFRichTextString(valor));
			} else {
				celda.setCellValue(new XSSFRichTextString(valor));
			}
		} else if (valor.startsWith("*") && valor.replace("*", "").equals("")){
			//cadena basica
			if (celda instanceof HSSFCell) {
				// A value made only of asterisks, such as "***", stays text whatever tipo says, so
				// it is never parsed as a number or date.
				celda.setCellValue(new HSSFRichTextString(valor));
			} else {
				celda.setCellValue(new XSSFRichTextString(valor));
			}
		} else if (tipo.equals("bool")) {
			// Se almacena como un tipo booleano y la opción en el Excel será
			// VERDADERO y FALSO como opciones

			celda.setCellValue(Boolean.parseBoolean(valor));
		} else if (tipo.equals("date")) {
			// Se almacenará como un valor tipo fecha con el formato
			// DD/MM/YYYY

			// Obtenemos y adaptamos el estilo de la fecha
			obtenerEstiloFecha(libroIn, celda.getCellStyle());

			// Expects day/month/year: "05/03/2024" gives day 5, month index 2 (GregorianCalendar
			// months start at 0) and year 2024. A two-digit year is kept as is, so "24" means year
			// 24. Fewer than three parts, or a non-numeric part, throws.
			final String[] fechaSplit = valor.split("/");

			final int dia = Integer.parseInt(fechaSplit[0]);
			final int mes = Integer.parseInt(fechaSplit[1]) - 1;
			final int anyo = Integer.parseInt(fechaSplit[2]);

			celda.setCellValue(new GregorianCalendar(anyo, mes, dia));
			// Must follow the obtenerEstiloFecha call above, which set estiloFecha for this cell's
			// base style.
			celda.setCellStyle(estiloFecha);
		} else if (tipo.equals("double")) {
			// Se almacena el valor de la celda como un tipo numérico
			celda.setCellValue(Double.parseDouble(valor));
		} else if (tipo.equals("formula")) {
			// Se le escribe la formula
			celda.setCellFormula(valor);
		} else if (tipo.equals("string")) {
			// Se almacena el valor de la celda como una cadena
			if (celda instanceof HSSFCell) {
				celda.setCellValue(new HSSFRichTextString(valor));
			} else {
				celda.setCellValue(new XSSFRichTextString(valor));
			}
		} else {
			// Se almacena como una cadena en cualquier otro caso
			if (celda instanceof HSSFCell) {
				// Unknown tipo values fall back to text.
				celda.setCellValue(new HSSFRichTextString(valor));
			} else {
				celda.setCellValue(new XSSFRichTextString(valor));
			}
		}
	}

	/**
	 * Obtiene (o crea si no existe) el estilo de fecha derivado del estilo
	 * base y lo deja como estilo de fecha actual
	 *
	 * @param libroIn
	 *            El libro sobre el que se desea trabajar
	 * @param estiloBase
	 *            Estilo de la celda que tiene que cumplir con el formato de
	 *            fecha
	 */
	private static void obtenerEstiloFecha(Workbook libroIn, CellStyle estiloBase) {
		CellStyle cellStyle = null;
		boolean existe = false;

		if (libroIn != libroEstilosFecha) {
			estilosFecha.clear();
			libroEstilosFecha = libroIn;
		}

		for (final CellStyle estilo : estilosFecha) {
			// A cached style is reused when it looks like the base style: fill, borders, font,
			// alignment and the rest that compararEstiloBase compares.
			if (compararEstiloBase(estiloBase, estilo)) {
				cellStyle = estilo;
				existe = true;
				break;
			}
		}

		if (!existe) {
			cellStyle = libroIn.createCellStyle();

			final CreationHelper creationHelper = libroIn.getCreationHelper();

			// Cloned from the base style, so the cell keeps its look and only gains the dd/MM/yyyy
			// format.
			cellStyle.cloneStyleFrom(estiloBase);
			cellStyle.setDataFormat(creationHelper.createDataFormat().getFormat(PATRON_FECHA));

			estilosFecha.add(cellStyle);
		}

		estiloFecha = cellStyle;
	}

	/**
	 * Comparación de estilos de celdas para compara si formato y bordes son
	 * similares
	 *
	 * @param base
	 *            Estilo base de comparación
	 * @param comparado
	 *            Estilo comparado
	 * @return true si son similares, false si es diferente
	 */
	private static boolean compararEstiloBase(CellStyle base, CellStyle comparado) {
		if (base.getHidden() != comparado.getHidden()) {
			return false;
		}

		if (base.getLocked() != comparado.getLocked()) {
			return false;
		}

		if (base.getWrapText() != comparado.getWrapText()) {
			return false;
		}

		if (base.getAlignment() != comparado.getAlignment()) {
			return false;
		}

		if (base.getBorderBottom() != comparado.getBorderBottom()) {
			return false;
		}

		if (base.getBorderLeft() != comparado.getBorderLeft()) {
			return false;
		}

		if (base.getBorderRight() != comparado.getBorderRight()) {
			return false;
		}

		if (base.getBorderTop() != comparado.getBorderTop()) {
			return false;
		}

		if (base.getBottomBorderColor() != comparado.getBottomBorderColor()) {
			return false;
		}

		if (base.getFillBackgroundColor() != comparado.getFillBackgroundColor()) {
			return false;
		}

		if (base.getFillForegroundColor() != comparado.getFillForegroundColor()) {
			return false;
		}

		if (base.getFillPattern() != comparado.getFillPattern()) {
			return false;
		}

		if (base.getFontIndex() != comparado.getFontIndex()) {
			return false;
		}

		if (base.getIndention() != comparado.getIndention()) {
			return false;
		}

		if (base.getLeftBorderColor() != comparado.getLeftBorderColor()) {
			return false;
		}

		if (base.getRightBorderColor() != comparado.getRightBorderColor()) {
			return false;
		}

		if (base.getRotation() != comparado.getRotation()) {
			return false;
		}

		if (base.getTopBorderColor() != comparado.getTopBorderColor()) {
			return false;
		}

		if (base.getVerticalAlignment() != comparado.getVerticalAlignment()) {
			return false;
		}

		return true;
	}

	/**
	 * Insertar una celda en posición dada de una fila indicada ya en el excel
	 *
	 * @param laFila
	 *            La fila en la que se desea insertar la celda
	 * @param columna
	 *            La columna que se indica para la celda
	 * @return El objeto celda una vez creada
	 */
	private static Cell insertarCeldaEnFila(Row laFila, int columna) {
		return laFila.createCell(columna);
	}

	/**
	 * Obtiene una celda en posicion dada de una fila indicada en una hoja Excel
	 *
	 * @param laFila
	 *            La fila de la que se desea obtener la celda
	 * @param columna
	 *            La columna indicada del celda
	 * @return El objeto celda con el objeto pedido
	 */
	private static Cell obtenerCelda(Row laFila, int columna) {
		return laFila.getCell(columna);
	}

	/**
	 * Obtiene el número de la celda en la hoja
	 *
	 * @param celdaActualTrabajo
	 *            La celda sobre la que se desea operar
	 * @return Número de la columna de la celda seleccionada
	 */
	public static int obtenerNumeroCelda(Cell celdaActualTrabajo) {
		// Zero-based, the same scale getNumeroColumna returns.
		return celdaActualTrabajo.getColumnIndex();
	}

	/**
	 * Convierte una referencia de celda ("B3" o "columna:fila") en sus índices
	 *
	 * @param filaYcolumna
	 *            Referencia de la celda
	 * @return Array {fila, columna} empezando en cero
	 */
	public static int[] getFilaYColumna(String filaYcolumna) {

		// Accepts "B3" (column B, row 3), giving {2, 1}. Also accepts "column:row", so "3:5" gives
		// {4, 2}.
		int numColumna;
		int numFila;
		String dato;
		String fila = new String();
		String columna = new String();
		// The regex lets either side of the colon be empty, but parseInt then throws
		// NumberFormatException.
		if (filaYcolumna.matches("[0-9]*:[0-9]*")) {
			final String[] datosColFil = filaYcolumna.split(":");
			numColumna = Integer.parseInt(datosColFil[0].trim()) - 1;
			numFila = Integer.parseInt(datosColFil[1].trim()) - 1;
		} else {
			// Digits go to the row and everything else to the column, wherever they appear, so
			// "3B" reads the same as "B3".
			for (int i = 0; i < filaYcolumna.length(); i++) {
				dato = filaYcolumna.substring(i, i + 1);
				if (dato.matches("[0-9]*")) {
					fila += dato;
				} else {
					columna += dato;
				}
			}
			numColumna = GestorVirtualXLS.getNumeroColumna(columna);
			numFila = Integer.parseInt(fila) - 1;
		}

		return new int[] { numFila, numColumna };
	}

	/**
	 * Obtiene el índice (empezando en cero) de una columna dada por número o
	 * por letras (hasta dos)
	 *
	 * @param columna
	 *            Número o letras de la columna
	 * @return Índice de la columna
	 */
	public static int getNumeroColumna(String columna) {
		// A numeric string is taken as 1-based: "5" gives 4.
		try {
			return Integer.parseInt(columna) - 1;
		} catch (final NumberFormatException e) {
			// Only upper-case letters are found. Any other character counts as -1 from indexOf.
			final String posicionesLetras = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			String primera = null;
			String segunda = null;

			if (columna.length() == 1) {
				return posicionesLetras.indexOf(columna.substring(0, 1));
			} else {
				// Only the first two letters are read. "AB" gives 26 * (0 + 1) + 1 = 27.
				primera = columna.substring(0, 1);
				segunda = columna.substring(1, 2);

				return (posicionesLetras.length() * (posicionesLetras.indexOf(primera) + 1)) + posicionesLetras.indexOf(segunda);
			}
		}
	}

	/**
	 * Inverse of getNumeroColumna for zero-based indices: 25 gives "Z", 26 gives "AA" and 27 gives
	 * "AB". At most one leading letter is produced.
	 */
	public static String getTituloColumnaExcel(int iNumColumna) {
		final String letras = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int iNumVeces = 0;
		String strResultado = new String();

		if (iNumColumna >= 26) {
			// For 27, iNumVeces = 1 and the remainder is 1, which gives "A" then "B".
			iNumVeces = (iNumColumna / 26);

			iNumColumna = iNumColumna - (26 * iNumVeces);
			strResultado = letras.substring((iNumVeces - 1), iNumVeces);
			strResultado += letras.substring(iNumColumna, iNumColumna + 1);
		} else {
			strResultado = letras.substring(iNumColumna, iNumColumna + 1);
		}

		return strResultado;
	}
}
