/*
 * Converts XML documents of sheets, rows and fields into spreadsheet files and checks the result.
 * Both a new .xls and an existing .xlsx are tested, along with how row, column and coordinate
 * attributes position each field. The convertir helper writes the XML to a temporary file, runs
 * XML2XLS.xml2xls into the destination and reopens the workbook for the assertions.
 */
package es.altenor.gestorXLS.controlador.gestor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XML2XLSTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * WorkbookFactory opens the result whatever its format, so the same helper serves .xls and
	 * .xlsx destinations.
	 */
	private Workbook convertir(String destino, String xml) throws Exception {
		File documento = carpeta.newFile();
		Files.write(documento.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		XML2XLS.xml2xls(destino, documento.getPath());
		return WorkbookFactory.create(new File(destino));
	}

	@Test
	public void creaUnLibroNuevoConHojasFilasYTipos() throws Exception {
		// The layout rules under test are these. A fila without a number takes the next row.
		// fila="4" is one-based, so row index 3. columna sets the column, and a following field
		// without one continues in the next column. A coordenada places a field without moving the
		// row, because the next fila lands on row index 4, not after A6. Unnamed sheets are called
		// nueva1, nueva2 and so on, and an empty hoja still creates a sheet.
		Workbook libro = convertir(new File(carpeta.getRoot(), "nuevo.xls").getPath(), "<libro>"
				+ "<hoja nombre=\"Resumen\">"
				+ "<fila><campo valor=\"texto\" tipo=\"string\"/><campo valor=\"2.5\" tipo=\"double\"/>"
				+ "<campo valor=\"05/03/2024\" tipo=\"date\"/><campo valor=\"true\" tipo=\"bool\"/><campo valor=\"B1*2\" tipo=\"formula\"/></fila>"
				+ "<fila fila=\"4\"><campo columna=\"C\" valor=\"c4\"/><campo valor=\"d4\"/><campo coordenada=\"A6\" valor=\"a6\" tipo=\"string\"/></fila>"
				+ "<fila><campo valor=\"a5\"/></fila>"
				+ "</hoja>"
				+ "<hoja><fila><campo valor=\"x\"/></fila></hoja><hoja/>"
				+ "</libro>");
		assertEquals(3, libro.getNumberOfSheets());
		Sheet hoja = libro.getSheet("Resumen");
		assertEquals("texto", hoja.getRow(0).getCell(0).getStringCellValue());
		assertEquals(2.5, hoja.getRow(0).getCell(1).getNumericCellValue(), 0);
		// Calendar months are zero-based, so month 2 with day 5 is 5 March 2024, parsed from
		// "05/03/2024".
		assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), hoja.getRow(0).getCell(2).getDateCellValue());
		// Date fields get the dd/MM/yyyy format, so they display as dates and not as serial
		// numbers.
		assertEquals("dd/MM/yyyy", hoja.getRow(0).getCell(2).getCellStyle().getDataFormatString());
		assertTrue(hoja.getRow(0).getCell(3).getBooleanCellValue());
		assertEquals("B1*2", hoja.getRow(0).getCell(4).getCellFormula());
		assertEquals("c4", hoja.getRow(3).getCell(2).getStringCellValue());
		assertEquals("d4", hoja.getRow(3).getCell(3).getStringCellValue());
		assertEquals("a6", hoja.getRow(5).getCell(0).getStringCellValue());
		assertEquals("a5", hoja.getRow(4).getCell(0).getStringCellValue());
		assertEquals("x", libro.getSheet("nueva1").getRow(0).getCell(0).getStringCellValue());
		assertEquals(2, libro.getSheetIndex("nueva2"));
	}

	@Test
	public void actualizaUnLibroExistente() throws Exception {
		Workbook original = new XSSFWorkbook();
		original.createSheet("Vieja").createRow(0).createCell(0).setCellValue("borrar");
		original.createSheet("Otra").createRow(0).createCell(0).setCellValue("queda");
		original.createSheet("nueva3");
		File destino = new File(carpeta.getRoot(), "existente.xlsx");
		OutputStream salida = new FileOutputStream(destino);
		original.write(salida);
		salida.close();

		// reemplazar="SI" empties "Vieja" before writing; "Otra" is only added to. The hoja
		// attribute sends a field to another sheet: "2:1" is column 2, row 1, so it lands at row
		// 0, cell 1 of "Vieja", after the replacement.
		Workbook libro = convertir(destino.getPath(), "<libro>"
				+ "<hoja nombre=\"Vieja\" reemplazar=\"SI\"><fila fila=\"2\"><campo valor=\"01/01/2020\" tipo=\"date\"/></fila></hoja>"
				+ "<hoja nombre=\"Otra\"><fila fila=\"2\"><campo valor=\"nuevo\"/></fila>"
				+ "<fila><campo hoja=\"Vieja\" coordenada=\"2:1\" valor=\"3\" tipo=\"double\"/></fila></hoja>"
				+ "<hoja/>"
				+ "</libro>");
		Sheet vieja = libro.getSheet("Vieja");
		assertNull(vieja.getRow(0).getCell(0));
		assertEquals(new GregorianCalendar(2020, 0, 1).getTime(), vieja.getRow(1).getCell(0).getDateCellValue());
		assertEquals(3, vieja.getRow(0).getCell(1).getNumericCellValue(), 0);
		Sheet otra = libro.getSheet("Otra");
		assertEquals("queda", otra.getRow(0).getCell(0).getStringCellValue());
		assertEquals("nuevo", otra.getRow(1).getCell(0).getStringCellValue());
		// A field without tipo is stored as a string cell.
		assertEquals(Cell.CELL_TYPE_STRING, otra.getRow(1).getCell(0).getCellType());
		assertEquals(4, libro.getNumberOfSheets());
		// The new unnamed sheet becomes the fourth and is named nueva4, because nueva3 was taken.
		assertEquals("nueva4", libro.getSheetName(3));
	}
}
