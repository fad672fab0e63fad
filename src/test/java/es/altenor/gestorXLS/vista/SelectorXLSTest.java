package es.altenor.gestorXLS.vista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SelectorXLSTest {

	private static Display display;

	@BeforeClass
	public static void crearDisplay() {
		display = new Display();
	}

	@AfterClass
	public static void cerrarDisplay() {
		display.dispose();
	}

	/**
	 * Suelta la tecla sobre el selector abierto, fijando antes la ruta si se indica.
	 */
	private static void soltarTecla(int iTecla, String strRuta) {
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				SelectorXLS selector = (SelectorXLS) shell.getChildren()[0];
				if (strRuta != null)
					selector.setDocumentoXLS(strRuta);
				Event evento = new Event();
				evento.keyCode = iTecla;
				selector.notifyListeners(SWT.KeyUp, evento);
			}
		});
	}

	@Test
	public void escCierraSinDocumento() {
		soltarTecla(SWT.ESC, null);
		assertNull(SelectorXLS.open(display));
	}

	@Test
	public void f2DevuelveElDocumentoElegido() {
		soltarTecla(SWT.F2, "/datos/libro.xls");
		assertEquals("/datos/libro.xls", SelectorXLS.open(display));
	}

	@Test
	public void f2ConRutaEnBlancoNoCierra() {
		soltarTecla(SWT.F2, "  ");
		soltarTecla(SWT.ESC, "/datos/otro.xlsx");
		assertEquals("/datos/otro.xlsx", SelectorXLS.open(display));
	}
}
