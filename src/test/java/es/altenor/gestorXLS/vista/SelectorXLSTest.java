/*
 * Drives the SelectorXLS dialog by queuing key-release events on the display before calling the
 * blocking open. Each runnable runs inside the dialog's own event loop, once its shell exists, and
 * can set a path first. The tests check that ESC returns null and that F2 returns the chosen or
 * typed path only when it is not blank.
 */
package es.altenor.gestorXLS.vista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SelectorXLSTest {

	/**
	 * One display is shared by every test in the class and disposed after the last.
	 */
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
		// asyncExec defers the work until open is spinning the event loop, so the dialog shell
		// exists. The selector is taken to be the first child of each open shell.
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
		soltarTecla(SWT.ESC, "/datos/libro.xls");
		assertNull(SelectorXLS.open(display));
	}

	@Test
	public void f2DevuelveElDocumentoElegido() {
		soltarTecla(SWT.F2, "/datos/libro.xls");
		assertEquals("/datos/libro.xls", SelectorXLS.open(display));
	}

	/**
	 * F2 with a blank path must leave the dialog open; only the second queued runnable, with a
	 * real path, closes it.
	 */
	@Test
	public void f2ConRutaEnBlancoNoCierra() {
		soltarTecla(SWT.F2, "  ");
		soltarTecla(SWT.F2, "/datos/otro.xlsx");
		assertEquals("/datos/otro.xlsx", SelectorXLS.open(display));
	}

	@Test
	public void f2ValidaLaRutaEscrita() {
		// Types into the path field itself rather than calling setDocumentoXLS. The field is the
		// second child of the second child of the selector.
		display.asyncExec(() -> ((StyledText) ((Composite) ((Composite) display.getShells()[0].getChildren()[0]).getChildren()[1]).getChildren()[1])
				.setText("/datos/escrito.xls"));
		soltarTecla(SWT.F2, null);
		// If F2 failed to close the dialog, ESC closes it so that open returns and the assertion
		// can report the failure.
		soltarTecla(SWT.ESC, null); // cierra si F2 no lo hace; no debe quedar para la prueba siguiente
		String strRuta = SelectorXLS.open(display);
		// Runs any runnable still queued so it cannot act on the next test's dialog.
		while (display.readAndDispatch()) {
		}
		assertEquals("/datos/escrito.xls", strRuta);
	}
}
