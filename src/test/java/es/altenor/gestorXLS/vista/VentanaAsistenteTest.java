/*
 * Runs the template wizard VentanaAsistente end to end with synthetic SWT events. It builds a
 * template (choose a sheet, compose each output field from column headers and literal text, add a
 * pattern filter), then checks the previews and the saved XML. The second test loads that same XML
 * in import mode and checks that the format text and filter survive a save unchanged. Widgets are
 * located by type and label with a depth-first search, and every click is a Selection event sent
 * directly to the widget.
 */
package es.altenor.gestorXLS.vista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VentanaAsistenteTest {

	/**
	 * The exact text the wizard must save and show in its XML preview. Both tests compare against
	 * it, so a change in serialisation breaks both.
	 */
	private static final String PLANTILLA = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<xlstemplate>\n<dataset sheetname=\"Datos\">"
			+ "\n\t<rowfilter column=\"B\" type=\"price\"/>\n\t<rowfilter column=\"C\" pattern=\"\\d\\d/\\d\\d/\\d\\d\"/>\n\t<finalcols>"
			+ "\n\t\t<col order=\"1\" name=\"producto\" value=\"${A}\"/>\n\t\t<col order=\"2\" name=\"importe\" value=\"${B} EUR x ${D}\"/>"
			+ "\n\t</finalcols>\n</dataset>\n</xlstemplate>";

	private static Display display;

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	private String xls;
	private String campos;
	private File plantilla;
	private Shell shell;

	@BeforeClass
	public static void crearDisplay() {
		display = new Display();
	}

	@AfterClass
	public static void cerrarDisplay() {
		display.dispose();
	}

	@Before
	public void crearFicheros() throws Exception {
		Workbook libro = new HSSFWorkbook();
		Sheet hoja = libro.createSheet("Datos");
		// Besides the header, only vino fails a filter: price "caro" and date "x". So the
		// transformation preview shows pan and leche only.
		Object[][] filas = { { "Nombre", "Precio", "Fecha", "Ciudad" }, { "pan", 1.25, "01/02/24", "Sevilla" },
				{ "leche", 0.99, "03/02/24", "Cadiz" }, { "vino", "caro", "x", "Jerez" } };
		for (int f = 0; f < filas.length; f++) {
			Row fila = hoja.createRow(f);
			for (int c = 0; c < filas[f].length; c++) {
				if (filas[f][c] instanceof Double)
					fila.createCell(c).setCellValue((Double) filas[f][c]);
				else
					fila.createCell(c).setCellValue((String) filas[f][c]);
			}
		}
		libro.createSheet("Otra").createRow(0).createCell(0).setCellValue("nada");
		File fichero = carpeta.newFile("libro.xls");
		OutputStream salida = new FileOutputStream(fichero);
		libro.write(salida);
		salida.close();
		xls = fichero.getPath();

		File ficheroCampos = carpeta.newFile("campos.xml");
		// Field definitions with only order and name; the wizard fills in their values and
		// filters.
		Files.write(ficheroCampos.toPath(), "<campos><finalcols><col order=\"1\" name=\"producto\"/><col order=\"2\" name=\"importe\"/></finalcols></campos>".getBytes(StandardCharsets.UTF_8));
		campos = ficheroCampos.getPath();
		// Only a path: the wizard creates this file when it saves, and the import test writes it
		// first.
		plantilla = new File(carpeta.getRoot(), "plantilla.xml");
	}

	@Test
	public void creaLaPlantillaPasoAPaso() throws Exception {
		// The last argument false starts a new template; true, in the import test, loads the
		// existing file.
		shell = new VentanaAsistente().open(display, xls, campos, plantilla.getPath(), false);
		marcarHoja("Datos");
		siguiente();

		seleccionar("Datos", "Columna de datos 1", "producto");
		pulsar(cabecera("A"));
		// Quitar A conserva la columna y el texto que la siguen
		pulsar(cabecera("C"));
		insertar("!");
		pulsar(cabecera("A"));
		assertEquals("${C}!", cadenaDeFormateo());
		pulsar(cabecera("C"));
		pulsar(cabecera("A"));
		seleccionar("Datos", "Columna de datos 1", "importe");
		pulsar(cabecera("B"));
		insertar(" EUR x ");
		pulsar(cabecera("D"));
		assertEquals("${B} EUR x ${D}", cadenaDeFormateo());
		// Tras volver al paso, pulsar una cabecera antes de elegir un campo no falla
		siguiente();
		pulsar(herramienta("Ir al paso anterior"));
		pulsar(cabecera("A"));
		siguiente();

		seleccionar("Datos", "Columna de datos 1");
		pulsar(buscar(shell, Button.class, b -> b.getText().equals("Añadir filtro")));
		// The new filter appears as a "Filtro" child of the field; after import its label includes
		// the column ("Filtro C").
		seleccionar("Datos", "Columna de datos 1", "Filtro");
		elegir(comboColumnas(), "C");
		elegir(comboTipos(), "Según patron");
		buscar(shell, StyledText.class, t -> true).setText("\\d\\d/\\d\\d/\\d\\d");
		siguiente();

		assertEquals(PLANTILLA, textoDelGrupo("Visualizador plantilla xml"));
		// The preview uses ";" between fields and drops the header and vino rows.
		assertEquals("pan;1.25 EUR x Sevilla\nleche;0.99 EUR x Cadiz\n", textoDelGrupo("Visualizar transformacion xls"));
		guardar();
	}

	@Test
	public void importaLaPlantillaGuardadaSinPerderTextoNiFiltros() throws Exception {
		Files.write(plantilla.toPath(), PLANTILLA.getBytes(StandardCharsets.UTF_8));
		shell = new VentanaAsistente().open(display, xls, campos, plantilla.getPath(), true);
		marcarHoja("Datos");
		siguiente();

		seleccionar("Datos", "Columna de datos 1", "importe");
		assertEquals("${B} EUR x ${D}", cadenaDeFormateo());
		siguiente();

		seleccionar("Datos", "Columna de datos 1", "Filtro C");
		assertEquals("Según patron", comboTipos().getText());
		assertEquals("\\d\\d/\\d\\d/\\d\\d", buscar(shell, StyledText.class, t -> true).getText());
		siguiente();
		guardar();
	}

	/**
	 * Saving must close the window and write exactly PLANTILLA.
	 */
	private void guardar() throws Exception {
		pulsar(herramienta("Guardar plantilla"));
		assertTrue(shell.isDisposed());
		assertEquals(PLANTILLA, new String(Files.readAllBytes(plantilla.toPath()), StandardCharsets.UTF_8));
	}

	private void siguiente() {
		pulsar(herramienta("Ir al paso siguiente"));
	}

	/**
	 * Finds a toolbar button by its tooltip; null if none matches.
	 */
	private ToolItem herramienta(String strTip) {
		for (ToolItem herramienta : buscar(shell, ToolBar.class, t -> true).getItems()) {
			if (herramienta.getToolTipText().equals(strTip))
				return herramienta;
		}
		return null;
	}

	/**
	 * setChecked alone sends no event, so a Selection with detail CHECK is sent to mimic the user
	 * ticking the sheet.
	 */
	private void marcarHoja(String strHoja) {
		Table tabla = buscar(shell, Table.class, t -> (t.getStyle() & SWT.CHECK) != 0);
		for (TableItem item : tabla.getItems()) {
			if (item.getText().equals(strHoja)) {
				item.setChecked(true);
				Event evento = new Event();
				evento.detail = SWT.CHECK;
				evento.item = item;
				tabla.notifyListeners(SWT.Selection, evento);
			}
		}
	}

	/**
	 * Walks the tree one label per level. If a level has several items with the same label the
	 * last wins, and every label must exist or the walk cannot go on. Selection is then notified
	 * to make the wizard react.
	 */
	private void seleccionar(String... ruta) {
		Tree arbol = buscar(shell, Tree.class, t -> true);
		TreeItem[] items = arbol.getItems();
		TreeItem elegido = null;
		for (String texto : ruta) {
			for (TreeItem item : items) {
				if (item.getText().equals(texto))
					elegido = item;
			}
			items = elegido.getItems();
		}
		arbol.setSelection(elegido);
		pulsar(arbol);
	}

	private TableColumn cabecera(String strLetra) {
		// The sheet preview is taken to be the first table with more than one column, which tells
		// it apart from the single-column check list of sheets.
		for (TableColumn columna : buscar(shell, Table.class, t -> t.getColumnCount() > 1).getColumns()) {
			if (columna.getText().equals(strLetra))
				return columna;
		}
		return null;
	}

	/**
	 * Puts the literal text in the text box and presses Insertar, which appends it to the current
	 * format.
	 */
	private void insertar(String strTexto) {
		buscar(shell, StyledText.class, t -> true).setText(strTexto);
		pulsar(buscar(shell, Button.class, b -> b.getText().equals("Insertar")));
	}

	private String cadenaDeFormateo() {
		return buscar(buscar(shell, Group.class, g -> g.getText().equals("Cadena de formateo:")), Label.class, l -> true).getText();
	}

	private Combo comboColumnas() {
		// The column combo is recognised by its 256 items, one per column title.
		return buscar(shell, Combo.class, c -> c.getItemCount() == 256);
	}

	private Combo comboTipos() {
		return buscar(shell, Combo.class, c -> c.indexOf("Según patron") != -1);
	}

	private String textoDelGrupo(String strGrupo) {
		return buscar(buscar(shell, Group.class, g -> g.getText().equals(strGrupo)), Text.class, t -> true).getText();
	}

	private static void elegir(Combo combo, String strItem) {
		// select does not notify, so a Selection event follows to run the wizard's handler.
		combo.select(combo.indexOf(strItem));
		pulsar(combo);
	}

	private static void pulsar(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth-first search in child order that returns the first control of the type that passes the
	 * condition, or null.
	 */
	private static <T extends Control> T buscar(Composite raiz, Class<T> tipo, Predicate<T> condicion) {
		for (Control hijo : raiz.getChildren()) {
			if (tipo.isInstance(hijo) && condicion.test(tipo.cast(hijo)))
				return tipo.cast(hijo);
			if (hijo instanceof Composite) {
				T encontrado = buscar((Composite) hijo, tipo, condicion);
				if (encontrado != null)
					return encontrado;
			}
		}
		return null;
	}
}
