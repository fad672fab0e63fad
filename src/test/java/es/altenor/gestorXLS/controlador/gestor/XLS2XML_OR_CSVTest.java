/*
 * Exercises the XLS export paths: to XML and to CSV through a template, a dump of every sheet to
 * CSV, and CSV back to XLS. Each test reads one workbook that crearLibro rebuilds in a fresh
 * temporary folder. Each template comes from the plantilla helper or from the XLSTemplate model.
 * The string and file overloads of each export are checked against the same expected text. Output
 * is compared after normalising the platform line separator to "\n".
 */
package es.altenor.gestorXLS.controlador.gestor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.altenor.gestorXLS.modelo.plantillasXLS.Col;
import es.altenor.gestorXLS.modelo.plantillasXLS.DataSet;
import es.altenor.gestorXLS.modelo.plantillasXLS.RowFilter;
import es.altenor.gestorXLS.modelo.plantillasXLS.XLSTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XLS2XML_OR_CSVTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Path of the fixture workbook written by crearLibro before each test.
	 */
	private String xls;

	/**
	 * Hoja "Datos" con una cabecera y filas que incumplen un único filtro cada una; hoja "Otra"
	 * con dos filas de texto.
	 */
	@Before
	public void crearLibro() throws Exception {
		Workbook libro = new HSSFWorkbook();
		CellStyle estiloFecha = libro.createCellStyle();
		// Gives the calendar cells a date display format, so they are stored and read back as
		// formatted dates rather than bare serial numbers.
		estiloFecha.setDataFormat((short) 14);
		Sheet datos = libro.createSheet("Datos");
		// Each data row after the header breaks one filter. leche has a text price, vino a
		// fractional quantity, sal a text date, miel a code without a dash and te a non-numeric
		// weight. pan and "<a&b>" pass every filter, and the latter also tests XML escaping.
		// GregorianCalendar months are zero-based, so month 1 is February.
		Object[][] filas = {
				{ "Nombre", "Precio", "Cantidad", "Fecha", "Codigo", "Peso" },
				{ "pan", 1.25, 3.0, new GregorianCalendar(2024, 1, 1), "AB-1", "12.5" },
				{ "leche", "caro", 2.0, new GregorianCalendar(2024, 1, 2), "AB-2", "1" },
				{ "vino", 2.5, 1.5, new GregorianCalendar(2024, 1, 3), "AB-3", "1" },
				{ "sal", 0.5, 4.0, "ayer", "AB-4", "1" },
				{ "miel", 7.0, 2.0, new GregorianCalendar(2024, 1, 5), "X9", "1" },
				{ "te", 3.0, 1.0, new GregorianCalendar(2024, 1, 6), "AB-6", "doce" },
				{ "<a&b>", 4.0, 5.0, "08/02/24", "CD-7", "2" } };
		for (int f = 0; f < filas.length; f++) {
			Row fila = datos.createRow(f);
			for (int c = 0; c < filas[f].length; c++) {
				Object valor = filas[f][c];
				// Chooses the cell setter by the Java type, so numbers, dates and text become
				// different cell kinds.
				if (valor instanceof Double)
					fila.createCell(c).setCellValue((Double) valor);
				else if (valor instanceof GregorianCalendar) {
					fila.createCell(c).setCellValue((GregorianCalendar) valor);
					fila.getCell(c).setCellStyle(estiloFecha);
				} else
					fila.createCell(c).setCellValue((String) valor);
			}
		}
		Sheet otra = libro.createSheet("Otra");
		otra.createRow(0).createCell(0).setCellValue("uno");
		otra.createRow(1).createCell(0).setCellValue("dos");
		// A backslash in a cell value, used to check that it passes through unchanged.
		otra.getRow(1).createCell(1).setCellValue("c:\\b");
		xls = guardar(libro, "libro.xls");
	}

	/**
	 * Writes the workbook into the temporary folder and returns the file path that the converters
	 * expect.
	 */
	private String guardar(Workbook libro, String nombre) throws Exception {
		File fichero = new File(carpeta.getRoot(), nombre);
		OutputStream salida = new FileOutputStream(fichero);
		libro.write(salida);
		salida.close();
		return fichero.getPath();
	}

	/**
	 * Writes text as UTF-8 into the temporary folder and returns its path; used for templates and
	 * CSV input.
	 */
	private String fichero(String nombre, String contenido) throws Exception {
		File fichero = new File(carpeta.getRoot(), nombre);
		Files.write(fichero.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
		return fichero.getPath();
	}

	private static String leer(String ruta) throws Exception {
		return new String(Files.readAllBytes(new File(ruta).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Builds a one-dataset template; dataset holds the raw sheet selector attributes, filtros the
	 * raw rowfilter elements.
	 */
	private static String plantilla(String dataset, String filtros, String cols) {
		return "<xlstemplate><dataset " + dataset + ">" + filtros + "<finalcols>" + cols + "</finalcols></dataset></xlstemplate>";
	}

	@Test
	public void exportaAXMLConFiltrosComposicionYEscapado() throws Exception {
		// Only the price filter on B and the date filter on D apply, so the header, leche ("caro")
		// and sal ("ayer") are dropped. The sheet is chosen by the regex "Dat.*".
		String strPlantilla = plantilla("sheetname=\"Dat.*\"", "<rowfilter column=\"B\" type=\"price\"/><rowfilter column=\"D\" type=\"date\"/>",
				"<col order=\"1\" name=\"nombre\" value=\"${A} - ${B}\"/><col order=\"2\" name=\"fecha\" value=\"${D}\"/>");
		// Whole numbers print without decimals ("miel - 7"), real dates print as dd/MM/yy and the
		// text date "08/02/24" passes the date filter. &, < and > in values are escaped.
		String esperado = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<xlsexport>\n"
				+ "<row>\n<column name=\"nombre\" value=\"pan - 1.25\"/>\n<column name=\"fecha\" value=\"01/02/24\"/>\n</row>\n"
				+ "<row>\n<column name=\"nombre\" value=\"vino - 2.5\"/>\n<column name=\"fecha\" value=\"03/02/24\"/>\n</row>\n"
				+ "<row>\n<column name=\"nombre\" value=\"miel - 7\"/>\n<column name=\"fecha\" value=\"05/02/24\"/>\n</row>\n"
				+ "<row>\n<column name=\"nombre\" value=\"te - 3\"/>\n<column name=\"fecha\" value=\"06/02/24\"/>\n</row>\n"
				+ "<row>\n<column name=\"nombre\" value=\"&lt;a&amp;b&gt; - 4\"/>\n<column name=\"fecha\" value=\"08/02/24\"/>\n</row>\n"
				+ "</xlsexport>";
		assertEquals(esperado, XLS2XML_OR_CSV.xls2xml(xls, strPlantilla).replace(System.lineSeparator(), "\n"));

		ByteArrayOutputStream depuracion = new ByteArrayOutputStream();
		String salida = new File(carpeta.getRoot(), "salida.xml").getPath();
		// The file overload writes the same document and reports discarded rows to the given
		// stream.
		XLS2XML_OR_CSV.xls2xml(xls, fichero("plantilla.xml", strPlantilla), salida, new PrintStream(depuracion, true));
		assertEquals(esperado, leer(salida).replace(System.lineSeparator(), "\n"));
		assertTrue(depuracion.toString().contains("No se guarda la fila 3"));
	}

	@Test
	public void eligeLaHojaPorIndice() throws Exception {
		// Sheet index 1 is "Otra". Its first row has no B cell, which renders as one space ("uno/
		// "), and the backslash is kept.
		String strPlantilla = plantilla("sheetindex=\"1\"", "", "<col order=\"1\" name=\"n\" value=\"${A}/${B}\"/>");
		assertTrue(XLS2XML_OR_CSV.xls2xml(xls, strPlantilla).contains("<row>\n<column name=\"n\" value=\"uno/ \"/>\n</row>\n<row>\n<column name=\"n\" value=\"dos/c:\\b\"/>\n</row>\n</xlsexport>".replace("\n", System.lineSeparator())));
	}

	@Test
	public void cadaTipoDeFiltroAceptaYRechaza() throws Exception {
		// Each filter runs alone. The header row also fails every one of these filters, so 8 rows
		// minus the header and the one target row leave 6 CSV lines.
		String[][] casos = { // filtro, fila que solo ese filtro rechaza
				{ "column=\"B\" type=\"price\"", "leche" }, { "column=\"C\" type=\"integer\"", "vino" }, { "column=\"D\" type=\"date\"", "sal" },
				{ "column=\"E\" pattern=\"[A-Z]+-\\d\"", "miel" }, { "column=\"F\" type=\"numeric\"", "te" } };
		for (String[] caso : casos) {
			String csv = XLS2XML_OR_CSV.xls2csv(xls, plantilla("sheetindex=\"0\"", "<rowfilter " + caso[0] + "/>",
					"<col order=\"1\" name=\"n\" value=\"${A}\"/><col order=\"2\" name=\"v\" value=\"${B}${C}${D}${E}${F}\"/>"), ";");
			// The second column joins B to F of pan: "1.25" + "3" + "01/02/24" + "AB-1" + "12.5".
			assertTrue(caso[0], csv.contains("pan;1.25301/02/24AB-112.5"));
			// The rejected name followed by the separator must not start or appear in any line.
			assertTrue(caso[0], !csv.contains(caso[1] + ";"));
			assertEquals(caso[0], 6, csv.split("\n").length);
		}
	}

	@Test
	public void exportaACSVConLasColumnasPorOrden() throws Exception {
		// Columns are declared in reverse order, and output follows the order attribute. With no
		// filters the header row and every data row are exported, text dates ("ayer") included.
		String strPlantilla = plantilla("sheetname=\"Datos\"", "",
				"<col order=\"3\" name=\"fecha\" value=\"${D}\"/><col order=\"2\" name=\"precio\" value=\"${B}\"/><col order=\"1\" name=\"nombre\" value=\"${A}\"/>");
		String esperado = "Nombre|Precio|Fecha\npan|1.25|01/02/24\nleche|caro|02/02/24\nvino|2.5|03/02/24\nsal|0.5|ayer\nmiel|7|05/02/24\nte|3|06/02/24\n<a&b>|4|08/02/24\n";
		assertEquals(esperado, XLS2XML_OR_CSV.xls2csv(xls, strPlantilla, "|").replace(System.lineSeparator(), "\n"));

		String salida = new File(carpeta.getRoot(), "salida.csv").getPath();
		// The file overload, with null as its last argument, must write exactly the same text.
		XLS2XML_OR_CSV.xls2csv(xls, fichero("plantilla.xml", strPlantilla), salida, "|", null);
		assertEquals(esperado, leer(salida).replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void laPlantillaEscritaPorToXMLSeVuelveALeer() throws Exception {
		// Builds the template in code so that toXML must escape <, & and " in the sheet regex, the
		// filter pattern and the column value, and the parser must read them back. The regex
		// "Otra|<&\"" still matches "Otra" by alternation, and the pattern accepts "uno" and
		// "dos".
		XLSTemplate plantilla = new XLSTemplate();
		DataSet dataSet = new DataSet("1", "Otra|<&\"");
		dataSet.addRowFilter(new RowFilter("A", null, "[^<&\"]+"));
		dataSet.addFinalCol(new Col(1, "n", "${A}&\"<"));
		plantilla.addDataSet(dataSet);
		assertEquals("uno&\"<\ndos&\"<\n", XLS2XML_OR_CSV.xls2csv(xls, plantilla.toXML(), ";").replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void vuelcaTodasLasHojasACSV() throws Exception {
		// Una hoja vacía antes de la última, una fila sin celdas y otra que falta
		Workbook libro = new HSSFWorkbook(new FileInputStream(xls));
		libro.createSheet("Vacia");
		libro.setSheetOrder("Vacia", 1);
		Sheet otra = libro.getSheet("Otra");
		otra.createRow(2);
		otra.createRow(4).createCell(0).setCellValue("cinco");
		// The target file already holds a line; 14 lines in the result mean it is overwritten, not
		// appended to.
		String salida = fichero("volcado.csv", "contenido anterior\n");
		XLS2XML_OR_CSV.xls2csv2(guardar(libro, "huecos.xls"), salida, ";");
		// Splits on an optional carriage return so the check works whatever line separator was
		// written.
		String[] lineas = leer(salida).split("\r?\n");
		// The 14 lines are 8 "Datos" rows, 1 blank line for the empty sheet, 2 "Otra" rows, 2
		// blank lines for the empty and the missing row, and "cinco".
		assertEquals(14, lineas.length);
		assertEquals("Nombre;Precio;Cantidad;Fecha;Codigo;Peso", lineas[0]);
		// The dump uses each cell's display format, so the date shows as "2/1/24" and 3.0 as "3".
		assertEquals("pan;1.25;3;2/1/24;AB-1;12.5", lineas[1]);
		assertEquals("", lineas[8]);
		assertEquals("uno", lineas[9]);
		assertEquals("dos;c:\\b", lineas[10]);
		assertEquals("", lineas[11]);
		assertEquals("", lineas[12]);
		assertEquals("cinco", lineas[13]);
	}

	@Test
	public void convierteCSVEnXLS() throws Exception {
		String salida = new File(carpeta.getRoot(), "desdecsv.xls").getPath();
		// Rows of different widths plus 32767 "x" lines give 32769 rows, so the last row index is
		// 32768, just beyond the signed 16-bit maximum.
		XLS2XML_OR_CSV.csv2xls(fichero("datos.csv", "a;b\n1;2;3\n" + "x\n".repeat(32767)), salida, ";");
		Workbook libro = new HSSFWorkbook(new FileInputStream(salida));
		Sheet hoja = libro.getSheet("Hoja 1");
		assertEquals("b", hoja.getRow(0).getCell(1).getStringCellValue());
		// CSV fields are stored as text cells even when they look numeric.
		assertEquals("3", hoja.getRow(1).getCell(2).getStringCellValue());
		assertEquals(32768, hoja.getLastRowNum());
	}
}
