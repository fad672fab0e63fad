/*
 * Checks the conversions between column letters, zero-based column numbers and cell references,
 * including the round trip for the first 256 columns.
 */
package es.altenor.gestorXLS.controlador.gestor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GestorVirtualXLSTest {

	@Test
	public void columnasYCoordenadasDeExcel() {
		assertEquals(0, GestorVirtualXLS.getNumeroColumna("A"));
		assertEquals(25, GestorVirtualXLS.getNumeroColumna("Z"));
		assertEquals(27, GestorVirtualXLS.getNumeroColumna("AB"));
		// A plain number is read as a one-based column, so "5" gives index 4.
		assertEquals(4, GestorVirtualXLS.getNumeroColumna("5"));
		for (int i = 0; i < 256; i++) {
			assertEquals(i, GestorVirtualXLS.getNumeroColumna(GestorVirtualXLS.getTituloColumnaExcel(i)));
		}
		assertEquals("AA", GestorVirtualXLS.getTituloColumnaExcel(26));
		assertArrayEquals(new int[] { 2, 1 }, GestorVirtualXLS.getFilaYColumna("B3"));
		assertArrayEquals(new int[] { 11, 27 }, GestorVirtualXLS.getFilaYColumna("AB12"));
		// The "col:row" form is one-based column then row: "3:5" is row 5 and column 3, which
		// gives {4, 2}, the same {row, column} order as "B3".
		assertArrayEquals(new int[] { 4, 2 }, GestorVirtualXLS.getFilaYColumna("3:5"));
	}
}
