package es.altenor.gestorXLS.vista;

import es.altenor.gestorXLS.controlador.gestor.FuncionesAuxiliares;
import es.altenor.gestorXLS.controlador.gestor.FuncionesGraficas;
import es.altenor.gestorXLS.controlador.gestor.GestorDocumentosXLS;
import es.altenor.gestorXLS.controlador.gestor.GestorVirtualXLS;
import es.altenor.gestorXLS.controlador.gestor.ManejadorSAX_DatosRequeridosTemplate;
import es.altenor.gestorXLS.controlador.gestor.XLS2XML_OR_CSV;
import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLFormXLS;
import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLPlantilla;
import es.altenor.gestorXLS.modelo.plantillasXLS.Col;
import es.altenor.gestorXLS.modelo.plantillasXLS.DataSet;
import es.altenor.gestorXLS.modelo.plantillasXLS.RowFilter;
import es.altenor.gestorXLS.modelo.plantillasXLS.generadorPlantilla.ColGenerador;
import es.altenor.gestorXLS.modelo.plantillasXLS.generadorPlantilla.GeneradorPlantilla;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Widgets are kept in fields because every step disposes and recreates the children of
 * group_izquierda and group_derecha, and the listeners reach whatever widgets are current through
 * these fields rather than through captured locals.
 */
public class VentanaAsistente {

	/**
	 * Current wizard step, one of the Estado constants. It is static, so every instance shares it,
	 * and open resets it to step 0. Next and Back move it with ++ and --, which presumes the
	 * Estado step constants are consecutive integers in step order.
	 */
	private static int I_ESTADO = 0;

	/**
	 * Keys for TreeItem.setData: a sheet item holds that sheet's ArrayList<DataSet>, a dataset
	 * item its DataSet, a field item in step 1 its Col and its Dato list, and a filter item in
	 * step 2 its RowFilter. Each item's depth in the tree tells which of these keys it carries.
	 */
	private final String STR_ID_ARRAY_DATASETS_HOJA = "dataSetsHoja";
	private final String STR_ID_DATASET = "dataset";
	private final String STR_ID_FINAL_COL_DATASET = "finalCol";
	private final String STR_ID_ROWFILTER = "rowFilter";
	private final String STR_ID_COLUMNAS_SELECCIONADAS = "columnasSeleccionadas";

	/**
	 * Size of the preview grid: 256 spreadsheet columns are shown after a row-number column at
	 * index 0, which is why spreadsheet column i always appears at table column i + 1.
	 */
	private final int I_NUM_COLUMNAS = 256;
	/**
	 * Number of preview rows; the same bound sets the choices in the example-row combo, the rows
	 * coloured when a column is highlighted and, roughly, the rows the price-column guess scans.
	 */
	public static final int I_NUM_MAX_FILAS_VISUALIZADAS = 100;
	private final int I_ANCHO_COLUMNAS = 100;

	// WIDGET PRINCIPALES
	private Shell shell_ventana;

	// WIGETS TOOLBAR
	private ToolBar toolbar_botonera;
	private ToolItem toolItem_botonCancelar;
	private ToolItem toolItem_botonValidar;
	private ToolItem toolItem_botonAnterior;
	private ToolItem toolItem_botonSiguiente;

	private Composite composite_contenedor;
	private Label label_Orden;

	private Group group_izquierda;
	private Group group_derecha;

	// WIDGETS ESTADO INICIAL
	private Table table_listaSeleccionesHojas;

	// WIDGETS VISUALIZACION GENERAL
	private Tree tree_seleccionesDatos;
	private Button button_insertarDataSet;

	/**
	 * Recreated by crearTablaPrevisualizacion on entering steps 0, 1 and 2, so any reference to an
	 * earlier table is disposed after a step change.
	 */
	private Table table_visualizadorDatos;
	private Label label_info_estado;
	/**
	 * Loaded once in cargarArchivoXLS; every preview and the price-column guess read sheets from
	 * it, while the final conversion rereads the file from strRutaFicheroXLS.
	 */
	private Workbook libroDatos;

	/**
	 * Filled by the SAX handler in open before any dataset exists; crearDataSetPorDefecto copies
	 * its final columns into each new DataSet, so every dataset offers the same fields.
	 */
	private GeneradorPlantilla datosRequeridosEnPlantilla = null;
	/**
	 * Name of the sheet now shown in the preview table, or null after the table is cleared or
	 * recreated; callers compare against it to avoid reloading the sheet already displayed.
	 */
	private String strNombreHojaCargadaVisualizacion = null;

	/**
	 * Field item selected in the step 1 tree. Header clicks, the add-text button and both previews
	 * act only while it is non-null, and only selecting a leaf of the tree sets it.
	 */
	private TreeItem treeItem_datoFinalSeleccionado = null;

	// WIDGETS SELECCION DE COLUMNAS
	private StyledText styledText_datoAniadirAFormato;
	private Label label_previsualizarFormatoDato;
	private Label label_previsualizacionEjemploFormateoDato;
	private Combo combo_seleccFilaPrevisualizada;
	/**
	 * Sheet name to datasets, in the order the sheets were first listed; a null value marks a
	 * sheet that is not checked. The tree in steps 1 and 2 and the final XML are both built by
	 * walking it in this order.
	 */
	private LinkedHashMap<String, ArrayList<DataSet>> hmListadoPlantillaGenerada = null;

	// WIDGETS SELECCION DE FILTROS
	private TreeItem treeItem_rowFilterSeleccionado = null;
	private Button button_insertarFiltro;
	private Button button_eliminarFiltro;
	private Combo combo_columnasDisponiblesFiltro;
	private Combo combo_tiposFiltro;
	private StyledText styledText_patronFiltro;
	private Text text_ayudaGeneracionPatrones;
	private Button button_validarPatron;

	/**
	 * Display.getCurrent() is null away from the UI thread, so instances must be created on the
	 * display thread; both colours are released by the shell's Dispose listener.
	 */
	private Color COLOR_AYUDA = new Color(Display.getCurrent(), 255, 255, 160);
	private Color COLOR_DISABLED = new Color(Display.getCurrent(), 211, 211, 211);

	// WIDGETS VISUALIZACION TRANSFORMACION XLS
	private Text text_visualizadorXML;
	private Text text_visualizadorXLSToXML;
	/**
	 * Workbook path kept for the final conversion, which reads the file again instead of using
	 * libroDatos.
	 */
	private String strRutaFicheroXLS;
	/**
	 * The file the template is written to, and also the file values are imported from when import
	 * is on.
	 */
	private String strRutaFicheroXMLSalidaPlantilla;
	private Combo combo_seleccionTransformacionXLS;
	private Button button_recalcularTransformacion;

	/**
	 * importar and importarFiltros start equal to the import argument and are each cleared after
	 * their one application, so going back and forward again does not reapply imported data over
	 * the user's edits.
	 */
	private boolean importar = false;
	private boolean importarFiltros = false;
	/**
	 * Decides whether step 2 adds the guessed price filter to a dataset with no filters; it is off
	 * while importing so imported filters are not joined by a guessed one.
	 */
	private boolean importarFiltroPorDefecto = true;
	/**
	 * Gate for applying imported data: both import branches in the Next handler need it true.
	 */
	private boolean hojaSeleccionada = false;
	/**
	 * Field name to saved value in the ${X} form, as read by obtenerCols.
	 */
	private HashMap<String, String> colsImportadas;
	/**
	 * Filters read from the saved template, applied to the first dataset on the first arrival at
	 * step 2.
	 */
	private ArrayList<RowFilter> rowFiltersImportadas;

	/**
	 * Order matters: the SAX parse must fill datosRequeridosEnPlantilla before any dataset is
	 * created from it, the shell and widgets must exist before cargarArchivoXLS fills the sheet
	 * table, and the template file is read only once the window is open. Parse, missing-file and
	 * read errors are rethrown as plain Exceptions carrying a message, while workbook loading
	 * errors are shown in a message box instead.
	 */
	public Shell open(Display display, String strRutaFicheroXLS, String strRutaFichXMLCamposPosibles, String strRutaFicheroXMLCamposAsignados,
			boolean importarCampos) throws Exception {
		// The step counter is static, so it is reset here in case an earlier instance left it
		// elsewhere.
		I_ESTADO = Estado.I_ESTADO_0_SELEC_HOJAS;
		this.strRutaFicheroXLS = strRutaFicheroXLS;
		// The same path is both the import source and the output of grabarPlantilla, so saving
		// overwrites the file that was imported.
		this.strRutaFicheroXMLSalidaPlantilla = strRutaFicheroXMLCamposAsignados;
		this.importar = importarCampos;
		importarFiltros = importarCampos;

		// With import on, the automatic price filter is kept out; cargarFicheroConfiguracion turns
		// it back on if the file turns out to be missing.
		if(importarCampos)
			importarFiltroPorDefecto = false;

		// Carga de la información de los datos usados en la plantilla
		datosRequeridosEnPlantilla = new GeneradorPlantilla();
		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// Turning off external general and parameter entities keeps the parser from loading
			// entity content from outside the file.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(new ManejadorSAX_DatosRequeridosTemplate(datosRequeridosEnPlantilla));
			// try-with-resources closes the input stream whether the parse ends normally or with
			// an exception.
			try (FileInputStream entrada = new FileInputStream(strRutaFichXMLCamposPosibles)) {
				reader.parse(new InputSource(entrada));
			}
		} catch (SAXException e) {
			throw new Exception("No se puede crear el parseador de xlm");
		} catch (FileNotFoundException e) {
			throw new Exception("No se encuentra el archivo " + strRutaFichXMLCamposPosibles);
		} catch (IOException e) {
			throw new Exception("Error al leer el archivo " + strRutaFichXMLCamposPosibles);
		}

		createShell(display);
		createToolBar();
		createComponents();
		// Must run after createComponents, which creates table_listaSeleccionesHojas and the
		// preview table this method fills.
		cargarArchivoXLS(strRutaFicheroXLS);

		shell_ventana.open();
		FuncionesGraficas.centraVentana(shell_ventana);

		// The saved template is read only after the window is shown, so it is applied later by the
		// Next handler and not by open itself.
		if(importar)
			cargarFicheroConfiguracion(strRutaFicheroXMLCamposAsignados);

		return shell_ventana;
	}

	private void cargarFicheroConfiguracion(String strRutaFicheroXMLCamposAsignados) throws Exception{

		File f = new File(strRutaFicheroXMLCamposAsignados);
		// A missing path or a directory turns both import flags off, so Next never tries to apply
		// imported data, and the automatic price filter is added again.
		if(!(f.exists() && !f.isDirectory())) {
			importar = false;
			importarFiltros = false;
			importarFiltroPorDefecto = true;
		}
		else {
			// Both readers print parse errors and return what they collected, so a malformed file
			// gives an empty or partial import rather than an exception.
			obtenerRowAndColsDeXML(strRutaFicheroXMLCamposAsignados);
			rowFiltersImportadas = obtenerRowFilters(strRutaFicheroXMLCamposAsignados);
		}
	}

	private void obtenerRowAndColsDeXML(String strRutaFicheroXMLCamposAsignados) throws Exception {

			colsImportadas = obtenerCols(strRutaFicheroXMLCamposAsignados);

	}

	/**
	 * Maps each <col> name to its value, skipping blank values. A parse error is printed and
	 * whatever was read so far is returned, possibly an empty map.
	 */
	private static HashMap<String, String> obtenerCols(String ficheroXML) {

		HashMap<String, String> results = new HashMap<String, String>();

		try {
			File fXmlFile = new File(ficheroXML);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// The DOM readers switch off external entities and entity expansion for the same
			// reason as the SAX reader in open.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			//optional, but recommended
			doc.getDocumentElement().normalize();

			// getElementsByTagName searches the whole document, so col elements of every dataset
			// land in one map; a name repeated in several datasets keeps the value found last in
			// document order.
			NodeList nList = doc.getElementsByTagName(ConstantesXMLPlantilla.strTagCol);

			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					String aux = eElement.getAttribute(ConstantesXMLPlantilla.strAtributoValue);

					if (!aux.trim().isEmpty()) {

						results.put(eElement.getAttribute(ConstantesXMLPlantilla.strAtributoName), aux);
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}

	private static List<String> readFile(String filename)
	{
	  List<String> records = new ArrayList<String>();
	  try
	  {
	    BufferedReader reader = new BufferedReader(new FileReader(filename));
	    String line;
	    while ((line = reader.readLine()) != null)
	    {
	      records.add(line);
	    }
	    reader.close();
	    return records;
	  }
	  catch (Exception e)
	  {
	    System.err.format("Exception occurred trying to read '%s'.", filename);
	    e.printStackTrace();
	    return null;
	  }
	}

	private void createShell(Display display) {
		shell_ventana = new Shell(display);
		shell_ventana.setText(CadenasVentanaPrincipal.strTituloVentanaPrincipal);
		shell_ventana.setLayout(new GridLayout(1, true));
		// The two colours created in the field initialisers belong to this instance and are
		// released when the shell is disposed, however it is closed.
		shell_ventana.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				COLOR_DISABLED.dispose();
				COLOR_AYUDA.dispose();
			}
		});
	}

	/**
	 * Each Next or Back handler switches on the current step, moves I_ESTADO, saves whatever the
	 * leaving step holds only in its widgets, and then rebuilds both groups for the new step.
	 */
	private void createToolBar() {
		toolbar_botonera = new ToolBar(shell_ventana, SWT.HORIZONTAL);

		toolItem_botonCancelar = new ToolItem(toolbar_botonera, SWT.PUSH);
		toolItem_botonCancelar.setToolTipText(CadenasVentanaPrincipal.strTextoTipBotonCancelar);
		toolItem_botonCancelar.setImage(RegistroImagenes.getImagen(RegistroImagenes.CERRAR));
		toolItem_botonCancelar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				close();
			}
		});

		// Validate stays disabled until the final step, where Next disables itself and enables
		// this item.
		toolItem_botonValidar = new ToolItem(toolbar_botonera, SWT.PUSH);
		toolItem_botonValidar.setToolTipText(CadenasVentanaPrincipal.strTextoTipBotonValidar);
		toolItem_botonValidar.setImage(RegistroImagenes.getImagen(RegistroImagenes.VALIDAR));
		toolItem_botonValidar.setEnabled(false);
		toolItem_botonValidar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The step is checked again, so a stray selection event before the final step
				// writes nothing.
				if (I_ESTADO == Estado.I_ESTADO_3_FINAL) {
					// Saving must come before close, since closing disposes the text area that
					// grabarPlantilla reads.
					grabarPlantilla();
					close();
				}

			}
		});

		toolItem_botonAnterior = new ToolItem(toolbar_botonera, SWT.PUSH);
		toolItem_botonAnterior.setToolTipText(CadenasVentanaPrincipal.strTextoTipBotonAnterior);
		toolItem_botonAnterior.setEnabled(false);
		toolItem_botonAnterior.setImage(RegistroImagenes.getImagen(RegistroImagenes.PASOANT));
		toolItem_botonAnterior.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				switch (I_ESTADO) {
				// Field mappings live only on the step 1 tree items, so they are written into the
				// Col values before the tree is disposed. establecerEstadoInicial then creates an
				// empty sheet table, which cargarNombresHojasGroupIzqEstadoInicial fills from the
				// map keys with the sheets that still have datasets checked.
				case Estado.I_ESTADO_1_SELEC_FINAL_COLS: {
					I_ESTADO--;
					toolItem_botonAnterior.setEnabled(false);
					grabarDatosColumnasEstadoSelecColumnas();
					establecerEstadoInicial();
					cargarNombresHojasGroupIzqEstadoInicial();
				}
					break;
				// Filters are stored in the DataSet objects as they are edited, so nothing needs
				// saving when leaving step 2.
				case Estado.I_ESTADO_2_GENERA_FILTROS: {
					I_ESTADO--;
					establecerEstadoSeleccionColumnas();
				}
					break;
				// The final step regenerates its XML text from the wizard data each time it is
				// entered, so hand edits made there do not survive going back.
				case Estado.I_ESTADO_3_FINAL: {
					I_ESTADO--;
					toolItem_botonValidar.setEnabled(false);
					toolItem_botonSiguiente.setEnabled(true);
					establecerEstadoGeneracionFiltros();
				}
					break;
				default:
					break;
				}
			}
		});

		toolItem_botonSiguiente = new ToolItem(toolbar_botonera, SWT.PUSH);
		toolItem_botonSiguiente.setToolTipText(CadenasVentanaPrincipal.strTextoTipBotonSiguiente);
		toolItem_botonSiguiente.setImage(RegistroImagenes.getImagen(RegistroImagenes.PASOSIG));
		toolItem_botonSiguiente.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				switch (I_ESTADO) {
				// Checked sheets are recorded into the map before the step 1 tree is built from
				// it, and imported values are applied after that tree exists because importaDatos
				// writes onto its items.
				case Estado.I_ESTADO_0_SELEC_HOJAS: {
					I_ESTADO++;
					toolItem_botonAnterior.setEnabled(true);
					grabarHojasSeleccionadasEstadoInicial();
					establecerEstadoSeleccionColumnas();

					// Imported columns are applied once; clearing importar means later passes
					// through this branch keep whatever the user changed.
					if(importar && hojaSeleccionada) {
						importaDatos();
						importar = false;
					}
				}
					break;
				// The step 1 mappings are saved before establecerEstadoGeneracionFiltros disposes
				// the tree that holds them.
				case Estado.I_ESTADO_1_SELEC_FINAL_COLS: {
					I_ESTADO++;
					grabarDatosColumnasEstadoSelecColumnas();
					establecerEstadoGeneracionFiltros();

					// Imported filters are applied after the filter tree is built, because
					// importarFiltros replaces the filter items of the first dataset item in it.
					if(importarFiltros && hojaSeleccionada) {
						importarFiltros();
						importarFiltros = false;
					}
				}
					break;
				case Estado.I_ESTADO_2_GENERA_FILTROS: {
					I_ESTADO++;
					// Next is disabled in the final step, so the counter never moves past
					// I_ESTADO_3_FINAL.
					toolItem_botonSiguiente.setEnabled(false);
					toolItem_botonValidar.setEnabled(true);

					List<TreeItem> allItems = new ArrayList<TreeItem>();

					getAllItems(tree_seleccionesDatos, allItems);

					establecerEstadoFinal();
				}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Works on the first dataset item of the first sheet item only: its filter items are removed,
	 * and each imported RowFilter is appended to that DataSet and given an item labelled by its
	 * column. On the first arrival at step 2 the DataSet has no filters, since datasets are
	 * created without them and importarFiltroPorDefecto kept the price guess out.
	 */
	private void importarFiltros() {

		tree_seleccionesDatos.getItems()[0].getItems()[0].removeAll();

		TreeItem treeItem_seleccionado = tree_seleccionesDatos.getItems()[0].getItems()[0];
		DataSet dataSetSeleccionado = (DataSet) treeItem_seleccionado.getData(STR_ID_DATASET);

		for (int i=0; i<rowFiltersImportadas.size(); i++) {
			dataSetSeleccionado.addRowFilter(rowFiltersImportadas.get(i));
			TreeItem treeItem_filtro = new TreeItem(treeItem_seleccionado, SWT.NONE);
			treeItem_filtro.setText("Filtro " + rowFiltersImportadas.get(i).getColumn());
			treeItem_filtro.setData(STR_ID_ROWFILTER, rowFiltersImportadas.get(i));
		}
	}

	/**
	 * Creates one RowFilter per <rowfilter> element, in document order. A missing attribute is
	 * given as null, as the SAX template reader does. Errors are printed and the partial list is
	 * returned.
	 */
	private static ArrayList<RowFilter> obtenerRowFilters(String ficheroXML) {

		ArrayList<RowFilter> results = new ArrayList<RowFilter>();

		try {

			File fXmlFile = new File(ficheroXML);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			//optional, but recommended
			doc.getDocumentElement().normalize();

			// Every rowfilter element in the document is collected into one list, whatever dataset
			// it belonged to, and importarFiltros later puts them all on the first dataset.
			NodeList nList = doc.getElementsByTagName(ConstantesXMLPlantilla.strTagRowfilter);

			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);


				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					RowFilter rf = new RowFilter(obtenerAtributo(eElement, ConstantesXMLPlantilla.strAtributoColumn), obtenerAtributo(eElement, ConstantesXMLPlantilla.strAtributoType), obtenerAtributo(eElement, ConstantesXMLPlantilla.strAtributoPattern));

					results.add(rf);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * DOM getAttribute gives an empty string for an absent attribute, so hasAttribute is checked
	 * to return null instead; a null type is what the filter step treats as a pattern filter.
	 */
	private static String obtenerAtributo(Element eElement, String strNombre) {
		return eElement.hasAttribute(strNombre) ? eElement.getAttribute(strNombre) : null;
	}

	/**
	 * Writes the template, as UTF-8 bytes, to strRutaFicheroXMLSalidaPlantilla, replacing whatever
	 * the file held. The user is asked to choose only when the text area differs from the XML
	 * rebuilt from the wizard data.
	 */
	private void grabarPlantilla() {
		// Obtención de la estructura de la plantilla
		String strPlantillaEstructura = getXMLPlantilla();

		try {
			boolean bGuardarEstructura = true;

			// En el caso de que se haya modificado directamente la estructura desde el editor de
			// texto preguntamos si se quiere guardar estos cambios o la estrutura obtenida por la interfaz
			if (!(strPlantillaEstructura.equals(text_visualizadorXML.getText()))) {
				MessageBox messageBox = new MessageBox(shell_ventana, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				messageBox.setMessage(CadenasVentanaPrincipal.strMsjDialogoConfirGuardarPlantilla);
				// YES keeps the hand-edited text from the final step; NO keeps the XML built from
				// the wizard's data.
				if (messageBox.open() == SWT.YES)
					bGuardarEstructura = false;
				else
					bGuardarEstructura = true;
			}

			// Salida de la información al archivo de configuración
			OutputStream outputStream = new FileOutputStream(strRutaFicheroXMLSalidaPlantilla);
			// The output stream has already truncated the file by this point, whichever text is
			// then written.
			if (bGuardarEstructura)
				outputStream.write(strPlantillaEstructura.getBytes("UTF8"));
			else
				outputStream.write(text_visualizadorXML.getText().getBytes("UTF8"));
			outputStream.close();

		} catch (IOException e) {
			// Any IOException, including failure to open the output file, is reported in a message
			// box carrying the output path, and the window still closes afterwards.
			MessageBox messageBox_errorCarga = new MessageBox(shell_ventana, SWT.ICON_ERROR);
			messageBox_errorCarga.setMessage(CadenasVentanaPrincipal.strMsjErrorGuardarPlantilla + strRutaFicheroXMLSalidaPlantilla);
			messageBox_errorCarga.open();
		}

	}

	/**
	 * Each establecer method sets the two status labels, rebuilds both groups for one step, and
	 * then lays out the container so the new children get sizes.
	 */
	private void establecerEstadoInicial() {
		label_info_estado.setText(CadenasVentanaPrincipal.strLabelInfoEstadoInicial);
		label_Orden.setText(CadenasVentanaPrincipal.strLabelOrdenSeleccionHojas);
		crearComponentesGroupIzqEstadoInicial();
		crearComponentesGroupDchEstadoInicial();
		composite_contenedor.layout(true);
	}

	private void establecerEstadoSeleccionColumnas() {
		label_info_estado.setText(CadenasVentanaPrincipal.strLabelInfoEstadoSelecCols);
		label_Orden.setText(CadenasVentanaPrincipal.strLabelOrdenSeleccionColumnas);
		crearComponentesGroupIzqEstadoSeleccionFinalCols();
		crearComponentesGroupDchEstadoSeleccionFinalCols();
		composite_contenedor.layout(true);
	}

	private void establecerEstadoGeneracionFiltros() {
		label_info_estado.setText(CadenasVentanaPrincipal.strLabelInfoEstadoGeneraFiltros);
		label_Orden.setText(CadenasVentanaPrincipal.strLabelOrdenGeneracionFiltros);
		crearComponentesGroupIzqEstadoGeneracionFiltros();
		crearComponentesGroupDchEstadoGeneracionFiltros();
		composite_contenedor.layout(true);
	}

	private void establecerEstadoFinal() {
		label_info_estado.setText(CadenasVentanaPrincipal.strLabelInfoEstadoFinal);

		crearComponentesGrupoIzqEstadoFinal();
		crearComponentesGrupoDchEstadoFinal();
		// The CSV conversion runs as soon as the final step opens, after both text areas exist,
		// because it reads the template from text_visualizadorXML and writes into
		// text_visualizadorXLSToXML.
		transformarXLSSegunPlantilla(true);

		composite_contenedor.layout(true);
	}

	private void createComponents() {
		composite_contenedor = new Composite(shell_ventana, SWT.NONE);
		// Four equal columns: the top label and bottom status row span all four, while steps 0 to
		// 2 give the left group one column and the right group three, and the final step splits
		// them two and two.
		composite_contenedor.setLayout(new GridLayout(4, true));
		composite_contenedor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		Composite composite_contenedorLabel = new Composite(composite_contenedor, SWT.NONE);
		composite_contenedorLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
		composite_contenedorLabel.setLayout(new GridLayout(1, true));

		label_Orden = new Label(composite_contenedorLabel, SWT.NO_BACKGROUND);
		label_Orden.setText(CadenasVentanaPrincipal.strLabelOrdenSeleccionHojas);
		label_Orden.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		// Both groups are created once and only their children are replaced at each step, which
		// keeps their place in the layout.
		group_izquierda = new Group(composite_contenedor, SWT.SHADOW_ETCHED_IN);
		crearComponentesGroupIzqEstadoInicial();

		group_derecha = new Group(composite_contenedor, SWT.SHADOW_ETCHED_IN);
		crearComponentesGroupDchEstadoInicial();

		Composite composite_contenedorBotones = new Composite(composite_contenedor, SWT.NONE);
		composite_contenedorBotones.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
		composite_contenedorBotones.setLayout(new GridLayout(1, true));

		label_info_estado = new Label(composite_contenedorBotones, SWT.NO_BACKGROUND);
		label_info_estado.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		label_info_estado.setText(CadenasVentanaPrincipal.strLabelInfoEstadoInicial);

	}

	private void close() {
		shell_ventana.close();
	}

	/**
	 * Lists every sheet name in the sheet table and previews the first sheet. Any exception during
	 * loading shows an error box and leaves the table empty, and a null path does nothing.
	 */
	private void cargarArchivoXLS(String strRutaYNombreXLS) {
		if (strRutaYNombreXLS != null) {
			try {
				// Clearing first means a failed load leaves no names from a previous workbook
				// behind.
				table_listaSeleccionesHojas.removeAll();
				limpiarFilasVisualizador();

				libroDatos = GestorDocumentosXLS.cargarExcel(strRutaYNombreXLS);
				ArrayList<String> alNombresHojas = GestorVirtualXLS.obtenerListaNombreHojas(libroDatos);

				if (alNombresHojas != null) {
					Iterator<String> nombresHojasIt = alNombresHojas.iterator();
					while (nombresHojasIt.hasNext()) {
						TableItem item = new TableItem(table_listaSeleccionesHojas, SWT.NONE);
						item.setText(nombresHojasIt.next());
					}
					// The first sheet is selected and previewed by hand, because a programmatic
					// select raises no Selection event that would do it.
					table_listaSeleccionesHojas.select(0);
					cargarDatosHojaPrevisualizacion(table_listaSeleccionesHojas.getItem(0).getText());
				}
			} catch (Exception e) {
				MessageBox messageBox_errorCarga = new MessageBox(shell_ventana, SWT.ICON_ERROR);
				messageBox_errorCarga.setMessage(CadenasVentanaPrincipal.strMsjErrorCargarXLS + strRutaYNombreXLS);
				messageBox_errorCarga.open();
			}
		}
	}

	/**
	 * Disposing the children also disposes any tree or table items that fields still point to, so
	 * code that may run later checks isDisposed or waits for the group to be rebuilt.
	 */
	private void eliminarComponentesGroup(Group grupo) {
		Control[] hijos = grupo.getChildren();
		if (hijos != null) {
			for (int i = 0; i < hijos.length; i++) {
				hijos[i].dispose();
			}
		}
	}

	private void crearTablaPrevisualizacion(Composite composite_contenedor) {
		// VIRTUAL together with setItemCount creates exactly 100 rows up front; every later access
		// by row index assumes those rows exist.
		table_visualizadorDatos = new Table(composite_contenedor, SWT.VIRTUAL | SWT.BORDER);
		table_visualizadorDatos.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		table_visualizadorDatos.setLinesVisible(true);
		table_visualizadorDatos.setHeaderVisible(true);
		table_visualizadorDatos.setItemCount(I_NUM_MAX_FILAS_VISUALIZADAS);

		TableColumn tableColumn_columnNumLinea = new TableColumn(table_visualizadorDatos, SWT.NORMAL);
		tableColumn_columnNumLinea.setText(" ");
		tableColumn_columnNumLinea.setWidth(30);

		for (int i = 0; i < I_NUM_COLUMNAS; i++) {
			// The header text of each column is its spreadsheet letter, and header click listeners
			// read that text back as the column name stored in Dato and RowFilter objects.
			new TableColumn(table_visualizadorDatos, SWT.NORMAL).setText(GestorVirtualXLS.getTituloColumnaExcel(i));
		}

		for (int i = 0; i < I_NUM_COLUMNAS; i++) {
			table_visualizadorDatos.getColumn(i + 1).setWidth(I_ANCHO_COLUMNAS);
		}

		for (int i = 0; i < I_NUM_MAX_FILAS_VISUALIZADAS; i++) {
			table_visualizadorDatos.getItem(i).setText(0, Integer.toString(i + 1));
			table_visualizadorDatos.getItem(i).setBackground(0, shell_ventana.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
		// A new table holds no sheet, so the next preview request must load one even if the name
		// matches the earlier table.
		strNombreHojaCargadaVisualizacion = null;
	}

	/**
	 * Cargamos previsualización de los datos de la hoja seleccionada
	 * 
	 * @param nombreHoja
	 */
	private void cargarDatosHojaPrevisualizacion(String nombreHoja) {
		// Clearing first removes the cells of any sheet shown before, since only non-empty cells
		// are written below.
		limpiarFilasVisualizador();
		strNombreHojaCargadaVisualizacion = nombreHoja;

		Sheet hoja = GestorVirtualXLS.obtenerHoja(libroDatos, nombreHoja);
		if (hoja != null) {
			Iterator<Row> rowIt = hoja.rowIterator();

			int iFilaActual = 0;
			// Bucle de filas - limitado hasta el numero máximo de filas que se visualizan
			while (rowIt.hasNext() && iFilaActual < I_NUM_MAX_FILAS_VISUALIZADAS) {
				Row row = rowIt.next();

				// Rows are placed by their sheet row number, not by iteration order, so empty
				// sheet rows stay blank; for example, cells in sheet rows 0 and 5 fill table rows
				// 1 and 6.
				int iNumFila = row.getRowNum();

				// Rows numbered 100 or more are skipped without ending the loop, because
				// iFilaActual only changes for shown rows.
				if (iNumFila < I_NUM_MAX_FILAS_VISUALIZADAS) {
					iFilaActual = iNumFila;

					Iterator<Cell> cellIt = row.cellIterator();
					int iCeldaActual = 0;
					// Bucle de columnas - limitado hasta el numero máximo de columnas que se visualizan
					while (cellIt.hasNext() && iCeldaActual < I_NUM_COLUMNAS) {
						Cell celda = cellIt.next();
						int iNumColumna = celda.getColumnIndex();

						if (iNumColumna < I_NUM_COLUMNAS) {
							iCeldaActual = iNumColumna;

							// Only numeric and string cells are written; formula, boolean and
							// blank cells leave their preview cell empty.
							switch (celda.getCellType()) {
							case Cell.CELL_TYPE_NUMERIC: {
								Short shFormatIndex = celda.getCellStyle().getDataFormat();
								String strValorMostrar = null;
								// A numeric cell with a date format is shown with the
								// application's date pattern, so its text in the preview matches
								// what filters and examples are built from.
								if (DateUtil.isCellDateFormatted(celda)) {
									SimpleDateFormat sdfFormateadorFecha = new SimpleDateFormat(FuncionesAuxiliares.STR_PATRON_VALIDACION_FECHAS);
									strValorMostrar = sdfFormateadorFecha.format(celda.getDateCellValue());
								} else {
									strValorMostrar = Double.toString(celda.getNumericCellValue());

									// En el caso de que exista un formato asociado a la celda comprobamos si pertenece a uno de los formatos
									// generales o algunos de los predefinidos en la aplicacion. Para aplicar el formato utilizamos el
									// formateador DecimalFormat adecuado.
									if (FuncionesAuxiliares.esIndiceFormatoNumericoValido(shFormatIndex)) {
										DecimalFormat df_formateadorNumero = new DecimalFormat(HSSFDataFormat.getBuiltinFormat(shFormatIndex));
										strValorMostrar = df_formateadorNumero.format(celda.getNumericCellValue());
									} else if (FuncionesAuxiliares.esIndiceFormatoGeneral(shFormatIndex)) {
										DecimalFormat dfFormateadorNumero = new DecimalFormat(FuncionesAuxiliares.STR_PATRON_FORMATEO_NUMERICOS);
										strValorMostrar = dfFormateadorNumero.format(celda.getNumericCellValue());
									}
								}
								// The + 1 skips the row-number column at index 0.
								table_visualizadorDatos.getItem(iFilaActual).setText(iCeldaActual + 1, strValorMostrar);
							}
								break;
							case Cell.CELL_TYPE_STRING: {
								table_visualizadorDatos.getItem(iFilaActual).setText(iCeldaActual + 1, celda.getRichStringCellValue().getString());
							}
								break;
							}
						}
					}
				}
			}
		}
	}

	private void limpiarFilasVisualizador() {
		// clearAll wipes the row numbers too, so they are written back into column 0 with the
		// widget background.
		table_visualizadorDatos.clearAll();
		strNombreHojaCargadaVisualizacion = null;
		for (int i = 0; i < I_NUM_MAX_FILAS_VISUALIZADAS; i++) {
			table_visualizadorDatos.getItem(i).setText(0, Integer.toString(i + 1));
			table_visualizadorDatos.getItem(i).setBackground(0, shell_ventana.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
	}

	// ******************************************************
	// ******** GROUP IZQUIERDA ESTADO INICIAL *********
	// ******************************************************
	private void crearComponentesGroupIzqEstadoInicial() {
		// The new sheet table starts empty; cargarArchivoXLS fills it when opening, and
		// cargarNombresHojasGroupIzqEstadoInicial fills it on Back.
		eliminarComponentesGroup(group_izquierda);
		group_izquierda.setText(CadenasVentanaPrincipal.strTituloGrupoListaHojas);
		group_izquierda.setLayout(new GridLayout(1, true));
		group_izquierda.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));

		// CHECK makes the check box the record of which sheets become datasets; the selected row
		// only decides what is previewed.
		table_listaSeleccionesHojas = new Table(group_izquierda, SWT.CHECK | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		table_listaSeleccionesHojas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table_listaSeleccionesHojas.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				int iIndexSeleccionado = table_listaSeleccionesHojas.getSelectionIndex();
				// A plain row selection also checks the row and previews that sheet, unless it is
				// already the one displayed.
				if (event.detail != SWT.CHECK) {
					if (iIndexSeleccionado != -1) {
						String strHojaSeleccionada = table_listaSeleccionesHojas.getSelection()[0].getText();
						table_listaSeleccionesHojas.getSelection()[0].setChecked(true);
						if (!strHojaSeleccionada.equals(strNombreHojaCargadaVisualizacion)) {
							System.out.println(" Estoy en el checkbox " + strHojaSeleccionada);
							cargarDatosHojaPrevisualizacion(strHojaSeleccionada);
						}
					}

				}
				// hojaSeleccionada is what later allows imported data to be applied. A check box
				// click sets it while some sheet is checked.
				if (event.detail == SWT.CHECK) {
					if (iIndexSeleccionado != -1) {
						hojaSeleccionada = false;
						for (TableItem item : table_listaSeleccionesHojas.getItems())
							hojaSeleccionada = hojaSeleccionada || item.getChecked();
					}
				}

			}
		});

		group_izquierda.layout(true);

	}

	private void crearComponentesGroupDchEstadoInicial() {
		eliminarComponentesGroup(group_derecha);
		group_derecha.setText(CadenasVentanaPrincipal.strTituloGrupoVisualizador);
		group_derecha.setLayout(new GridLayout(1, true));
		group_derecha.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		crearTablaPrevisualizacion(group_derecha);

		group_derecha.layout(true);
	}

	/**
	 * Lists the map keys in their stored order and checks the sheets that still have datasets,
	 * then previews the first sheet. With a null map, which happens only before the first Next,
	 * nothing is listed.
	 */
	protected void cargarNombresHojasGroupIzqEstadoInicial() {
		if (hmListadoPlantillaGenerada != null) {
			Set<String> claves = hmListadoPlantillaGenerada.keySet();
			Iterator<String> clavesIterator = claves.iterator();
			while (clavesIterator.hasNext()) {
				String nombreHoja = clavesIterator.next();
				ArrayList<DataSet> alDataSets = hmListadoPlantillaGenerada.get(nombreHoja);
				TableItem item = new TableItem(table_listaSeleccionesHojas, SWT.NONE);
				item.setText(nombreHoja);
				if (alDataSets != null) {
					item.setChecked(true);
				}
			}
			// Selection and preview are done by hand for the same reason as in cargarArchivoXLS.
			table_listaSeleccionesHojas.select(0);
			cargarDatosHojaPrevisualizacion(table_listaSeleccionesHojas.getItem(0).getText());
		}
	}

	/**
	 * On the first call every sheet gets an entry: a list with one default dataset if checked,
	 * null if not. Later calls keep the datasets of sheets still checked, create a default dataset
	 * for newly checked ones and drop the datasets of unchecked ones by storing null, so a sheet
	 * unchecked and checked again starts over.
	 */
	@SuppressWarnings("unchecked")
	private void grabarHojasSeleccionadasEstadoInicial() {
		TableItem[] tableItem_items = table_listaSeleccionesHojas.getItems();
		// Primera carga en el listado
		if (hmListadoPlantillaGenerada == null) {
			// A LinkedHashMap keeps the sheets in table order, which then fixes the order of the
			// tree and of the datasets in the final XML.
			hmListadoPlantillaGenerada = new LinkedHashMap<String, ArrayList<DataSet>>();
			for (int i = 0; i < tableItem_items.length; i++) {
				ArrayList<DataSet> alDataSets = null;
				if (tableItem_items[i].getChecked()) {
					alDataSets = new ArrayList<DataSet>();
					alDataSets.add(crearDataSetPorDefecto(tableItem_items[i].getText()));
				}
				hmListadoPlantillaGenerada.put(tableItem_items[i].getText(), alDataSets);
			}
		} else {
			// The table holds the same sheet names as the map's keys, so this branch only updates
			// existing entries.
			for (int i = 0; i < tableItem_items.length; i++) {
				ArrayList<DataSet> alDataSets = null;
				String strNombreHoja = tableItem_items[i].getText();
				if (tableItem_items[i].getChecked()) {

					// Si está chequeado
					if (hmListadoPlantillaGenerada.get(strNombreHoja) == null) {
						alDataSets = new ArrayList<DataSet>();
						alDataSets.add(crearDataSetPorDefecto(strNombreHoja));
						hmListadoPlantillaGenerada.put(tableItem_items[i].getText(), alDataSets);
					}
				} else {
					// Storing null rather than removing the key keeps the sheet listed when going
					// back to step 0.
					if (hmListadoPlantillaGenerada.get(strNombreHoja) != null) {
						hmListadoPlantillaGenerada.put(strNombreHoja, null);
					}
				}
			}
		}

	}

	// ******************************************************
	// ******** GROUP IZQUIERDA ESTADO SELECCION COLUMNAS
	// ******************************************************
	private void crearComponentesGroupIzqEstadoSeleccionFinalCols() {
		// Builds a three-level tree: sheets with datasets, then numbered datasets, then one item
		// per required field. A field item carries its Col and, when the Col already has a value,
		// a Dato list parsed from it.
		eliminarComponentesGroup(group_izquierda);

		group_izquierda.setLayout(new GridLayout(1, false));
		group_izquierda.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));

		group_izquierda.setText(CadenasVentanaPrincipal.strTituloGrupoArbolDatos);

		// The tree replaces the one from the previous step, so references to its old items are no
		// longer valid.
		tree_seleccionesDatos = new Tree(group_izquierda, SWT.BORDER);
		// The items of the previous tree are gone, so no final column is selected yet.
		treeItem_datoFinalSeleccionado = null;
		tree_seleccionesDatos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree_seleccionesDatos.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				activacionBotonNuevoDataSet();
				// Cleared on every selection; previsualizarHojaSeleccionadaEnTree sets it again
				// only when a leaf is selected, so header clicks and the add button act only while
				// a field is selected.
				treeItem_datoFinalSeleccionado = null;
				previsualizarHojaSeleccionadaEnTree();
			}
		});

		// Enabled by activacionBotonNuevoDataSet only while a sheet item is selected.
		button_insertarDataSet = new Button(group_izquierda, SWT.PUSH);
		button_insertarDataSet.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));
		button_insertarDataSet.setText(CadenasVentanaPrincipal.strTextoBotonNuevoDataSet);
		button_insertarDataSet.setEnabled(false);

		button_insertarDataSet.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				// Only a top-level sheet item can receive a new dataset.
				if (tree_seleccionesDatos.getSelectionCount() != 0) {
					if (tree_seleccionesDatos.getSelection()[0].getParentItem() == null) {
						TreeItem treeItem_seleccionado = tree_seleccionesDatos.getSelection()[0];

						if (treeItem_seleccionado.getParentItem() == null) {
							DataSet nuevoDataSet;

							@SuppressWarnings("unchecked")
							ArrayList<DataSet> alDataSetsHojaSeleccionada = (ArrayList<DataSet>) treeItem_seleccionado
									.getData(STR_ID_ARRAY_DATASETS_HOJA);

							TreeItem treeItem_dataset = new TreeItem(treeItem_seleccionado, SWT.NONE);
							// The count is read after the new item exists, so a sheet with two
							// datasets gets a third labelled with 3.
							treeItem_dataset.setText(CadenasVentanaPrincipal.strItemArbolIdDataSet + treeItem_seleccionado.getItemCount());
							nuevoDataSet = crearDataSetPorDefecto(treeItem_seleccionado.getText());
							// The list comes from the sheet item's data and is the same list held
							// in the map, so the new dataset reaches the template without any
							// further copy.
							alDataSetsHojaSeleccionada.add(nuevoDataSet);

							Iterator<Col> colDataSetIt = nuevoDataSet.getFinalCols().iterator();
							while (colDataSetIt.hasNext()) {
								TreeItem treeItem_datoFinal = new TreeItem(treeItem_dataset, SWT.NONE);
								Col columnaFinal = colDataSetIt.next();
								treeItem_datoFinal.setText(columnaFinal.getName());
								treeItem_datoFinal.setData(STR_ID_FINAL_COL_DATASET, columnaFinal);
							}
							treeItem_dataset.setData(STR_ID_DATASET, nuevoDataSet);
						}
					}
				}
			}
		});

		// The map is never null here, because grabarHojasSeleccionadasEstadoInicial has always run
		// before this step is entered.
		if (!hmListadoPlantillaGenerada.isEmpty()) {
			Set<String> claves = hmListadoPlantillaGenerada.keySet();
			Iterator<String> clavesIterator = claves.iterator();
			while (clavesIterator.hasNext()) {
				String nombreHoja = clavesIterator.next();
				ArrayList<DataSet> alDataSets = hmListadoPlantillaGenerada.get(nombreHoja);
				// Unchecked sheets, stored as null, get no tree item.
				if (alDataSets != null) {
					TreeItem treeItem_hoja = new TreeItem(tree_seleccionesDatos, SWT.NONE);
					treeItem_hoja.setText(nombreHoja);
					treeItem_hoja.setData(STR_ID_ARRAY_DATASETS_HOJA, alDataSets);
					int iIdDataSet = 1;
					Iterator<DataSet> dataSetsIt = alDataSets.iterator();
					while (dataSetsIt.hasNext()) {
						TreeItem treeItem_dataset = new TreeItem(treeItem_hoja, SWT.NONE);
						treeItem_dataset.setText(CadenasVentanaPrincipal.strItemArbolIdDataSet + iIdDataSet++);
						DataSet dataSet = dataSetsIt.next();
						treeItem_dataset.setData(STR_ID_DATASET, dataSet);

						Iterator<Col> colDataSetIt = dataSet.getFinalCols().iterator();
						while (colDataSetIt.hasNext()) {
							Col colColumnaFinal = colDataSetIt.next();
							TreeItem treeItem_finalCol = new TreeItem(treeItem_dataset, SWT.NONE);
							treeItem_finalCol.setText(colColumnaFinal.getName());
							treeItem_finalCol.setData(STR_ID_FINAL_COL_DATASET, colColumnaFinal);

							// Parsing the stored ${X} value back into Dato items brings back
							// earlier mappings for the highlighting and previews when the step is
							// entered again.
							if (colColumnaFinal.getValue() != null)
								treeItem_finalCol.setData(STR_ID_COLUMNAS_SELECCIONADAS, obtenerDatosColumna(colColumnaFinal.getValue()));
						}

					}
				}
			}
		}

		group_izquierda.layout(true);
	}



	/**
	 * For each imported field name, searches the field items of the first dataset of the first
	 * sheet for one whose text is that name and gives it the parsed Dato list. Names with no
	 * matching field are ignored; the Col values themselves change only when step 1 is left.
	 */
	private void importaDatos() {

		for (Map.Entry<String, String> entry : this.colsImportadas.entrySet()) {

			boolean encontrado = false;
			int count = 0;

			// The loop stops at the first matching field, so a name is applied once even if it
			// appears on several items.
			while(!encontrado && count<tree_seleccionesDatos.getItems()[0].getItems()[0].getItemCount()) {

				if (tree_seleccionesDatos.getItems()[0].getItems()[0].getItems()[count].getText().equals(entry.getKey())) {
					ArrayList<Dato> alData = obtenerDatosColumna(entry.getValue());
					tree_seleccionesDatos.getItems()[0].getItems()[0].getItems()[count].setData(this.STR_ID_COLUMNAS_SELECCIONADAS, alData);
					encontrado = true;
				}

				count++;
			}
		}
	}

	/**
	 * Obtenemos la lista para el dato indicado
	 * 
	 * @param valor
	 */
	private ArrayList<Dato> obtenerDatosColumna(String valor) {
		// Splits a stored value into literal text and ${X} column references in order. For
		// example, "x${A}y" gives text "x", column "A" and text "y".
		ArrayList<Dato> alListaColumnas = new ArrayList<Dato>();

		String strColumna = new String();
		boolean bAniadirColumna = false;
		boolean bAniadirTexto = true;
		String strCadena = new String();

		// Order inside the loop matters: '}' closes a column before the character could be
		// appended to it, and '$' starts a column only after any pending text has been stored.
		for (int i = 0; i < valor.length(); i++) {
			char c = valor.charAt(i);

			// Se añade la columna al array cuando se detecta la llave de cierre
			if (c == '}') {
				alListaColumnas.add(new Dato(strColumna, true));
				strColumna = new String();
				bAniadirColumna = false;
				bAniadirTexto = true;
			}

			// Si se debe añadir la columna vamos caracter por caracter construyendo el identificador
			if (bAniadirColumna) {
				strColumna = strColumna + c;
			}

			// Si se detecta el comienzo del identificador de columna
			if (c == '$') {
				// Añadimos la cadena construida hasta el momento si no esta vacia como texto libre
				if (strCadena.length() != 0) {
					alListaColumnas.add(new Dato(strCadena, false));
					strCadena = new String();
				}
				// The extra i++ skips the character right after '$', which the ${X} form expects
				// to be '{'.
				i++;

				bAniadirColumna = true;
				bAniadirTexto = false;

			}

			if (bAniadirTexto) {
				if (c != '}')
					strCadena = strCadena + c;
			}
		}

		// Trailing text is kept only when no column is still open, so "a${B" gives only the text
		// "a" and the unfinished name is dropped.
		if (strCadena.length() != 0 && bAniadirTexto) {
			alListaColumnas.add(new Dato(strCadena, false));
		}

		return alListaColumnas;
	}

	/**
	 * Builds the preview table plus a configuration area: a label with the field's value in ${X}
	 * form, a box to add literal text, and an example of the value computed from one chosen
	 * preview row. Clicking a column header toggles that column in the selected field's Dato list
	 * and refreshes the highlighting and both labels.
	 */
	@SuppressWarnings("unchecked")
	private void crearComponentesGroupDchEstadoSeleccionFinalCols() {
		eliminarComponentesGroup(group_derecha);
		group_derecha.setText(CadenasVentanaPrincipal.strTituloGrupoVisualizador);
		group_derecha.setLayout(new GridLayout(1, true));
		group_derecha.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		crearTablaPrevisualizacion(group_derecha);

		Group group_configuracionDato = new Group(group_derecha, SWT.NONE);
		group_configuracionDato.setText(CadenasVentanaPrincipal.strGroupConfiguracionDato);
		group_configuracionDato.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		group_configuracionDato.setLayout(new GridLayout(2, false));

		Group group_previsualizaCadenaFormato = new Group(group_configuracionDato, SWT.NONE);
		group_previsualizaCadenaFormato.setText(CadenasVentanaPrincipal.strGroupCadenaFormateoDato);
		group_previsualizaCadenaFormato.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group_previsualizaCadenaFormato.setLayout(new GridLayout(1, false));
		label_previsualizarFormatoDato = new Label(group_previsualizaCadenaFormato, SWT.NO_BACKGROUND | SWT.WRAP);
		label_previsualizarFormatoDato.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Group group_aniadir_edicion_dato = new Group(group_configuracionDato, SWT.NONE);
		group_aniadir_edicion_dato.setText(CadenasVentanaPrincipal.strGroupAniadirEdicionDato);
		group_aniadir_edicion_dato.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group_aniadir_edicion_dato.setLayout(new GridLayout(2, false));

		styledText_datoAniadirAFormato = new StyledText(group_aniadir_edicion_dato, SWT.BORDER);
		styledText_datoAniadirAFormato.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Button button_aniadir_edicion_dato = new Button(group_aniadir_edicion_dato, SWT.PUSH);
		button_aniadir_edicion_dato.setText(CadenasVentanaPrincipal.strTextoBotonAniadir);
		button_aniadir_edicion_dato.setToolTipText(CadenasVentanaPrincipal.strTipBotonAniadirEdicionDato);
		button_aniadir_edicion_dato.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));

		button_aniadir_edicion_dato.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (treeItem_datoFinalSeleccionado != null) {
					ArrayList<Dato> alData = null;
					if (treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS) != null)
						alData = (ArrayList<Dato>) treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS);

					if (alData == null)
						alData = new ArrayList<Dato>();
					// Empty input adds a single space, so pressing Add without text still records
					// a separator.
					if (!styledText_datoAniadirAFormato.getText().equals(""))
						alData.add(new Dato(styledText_datoAniadirAFormato.getText(), false));
					else
						alData.add(new Dato(" ", false));

					treeItem_datoFinalSeleccionado.setData(STR_ID_COLUMNAS_SELECCIONADAS, alData);
					mostrarPrevisualizacionFormato(alData);
					// The combo holds "1" to "100", so subtracting 1 gives the table row index
					// from 0 to 99.
					previsualizarEjemploFormateoDato(Integer.parseInt(combo_seleccFilaPrevisualizada.getText()) - 1);
					styledText_datoAniadirAFormato.setText("");

				}
			}
		});

		Group group_previsualizaEjemploDato = new Group(group_configuracionDato, SWT.NONE);
		group_previsualizaEjemploDato.setText(CadenasVentanaPrincipal.strGroupPrevisualizarDato);
		group_previsualizaEjemploDato.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout gridLayoutPrevisualizaEjemploDato = new GridLayout(3, false);
		gridLayoutPrevisualizaEjemploDato.marginWidth = 20;
		gridLayoutPrevisualizaEjemploDato.horizontalSpacing = 15;
		group_previsualizaEjemploDato.setLayout(gridLayoutPrevisualizaEjemploDato);

		Label label_inforFilaPrevisualizada = new Label(group_previsualizaEjemploDato, SWT.NO_BACKGROUND);
		label_inforFilaPrevisualizada.setText(CadenasVentanaPrincipal.strLabelInforFilaPrevisualizada);
		label_inforFilaPrevisualizada.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		combo_seleccFilaPrevisualizada = new Combo(group_previsualizaEjemploDato, SWT.BORDER | SWT.READ_ONLY);
		combo_seleccFilaPrevisualizada.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		for (int i = 1; i <= I_NUM_MAX_FILAS_VISUALIZADAS; i++) {
			combo_seleccFilaPrevisualizada.add(Integer.toString(i));
		}
		combo_seleccFilaPrevisualizada.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				previsualizarEjemploFormateoDato(Integer.parseInt(combo_seleccFilaPrevisualizada.getText()) - 1);
			}
		});
		// Selecting the first entry means the combo text is always a number, which the parseInt
		// calls rely on.
		combo_seleccFilaPrevisualizada.select(0);

		label_previsualizacionEjemploFormateoDato = new Label(group_previsualizaEjemploDato, SWT.BORDER | SWT.LEFT | SWT.CENTER | SWT.NO_BACKGROUND);
		label_previsualizacionEjemploFormateoDato.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		label_previsualizacionEjemploFormateoDato.setBackground(COLOR_DISABLED);

		group_derecha.layout(true);
		// Selecting the first sheet programmatically raises no Selection event, so the button
		// state and the preview are updated by hand here.
		if (tree_seleccionesDatos.getItemCount() != 0) {
			TreeItem raiz = tree_seleccionesDatos.getItem(0);
			tree_seleccionesDatos.setSelection(raiz);
			tree_seleccionesDatos.setFocus();
			activacionBotonNuevoDataSet();
			cargarDatosHojaPrevisualizacion(tree_seleccionesDatos.getItem(0).getText());

		}

		TableColumn[] tableColumn_header = table_visualizadorDatos.getColumns();
		for (int i = 0; i < tableColumn_header.length; i++) {
			if (i != 0) {
				// Column 0 holds row numbers and gets no listener.
				tableColumn_header[i].addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						if (treeItem_datoFinalSeleccionado != null) {
							TableColumn tableColumn_column = (TableColumn) event.widget;
							String letra = tableColumn_column.getText();
							// The first click on a field with no mapping starts a list holding
							// just that column.
							if (treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS) == null) {
								ArrayList<Dato> alData = new ArrayList<Dato>();
								alData.add(new Dato(letra, true));

								for (int i = 0; i < alData.size(); i++) {
									System.out.println(alData.get(i));
								}

								treeItem_datoFinalSeleccionado.setData(STR_ID_COLUMNAS_SELECCIONADAS, alData);
							} else {
								ArrayList<Dato> alData = (ArrayList<Dato>) treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS);
								// Later clicks go through modificacionColumna, which adds the
								// column if absent and removes it if present.
								treeItem_datoFinalSeleccionado.setData(STR_ID_COLUMNAS_SELECCIONADAS, modificacionColumna(letra, alData));
							}
						}
						// Repainting and refreshing run even with no field selected, which just
						// clears the highlighting and the labels.
						paintSelectedColumns();
						actualizarAreaConfiguracionFormato();
					}
				});
			}
		}
	}

	/**
	 * Builds the example by replacing each column Dato with the text that the preview table shows
	 * for that column in the chosen row. For example, [column A, text " - ", column B] over a row
	 * showing "12" and "kg" gives "12 - kg".
	 */
	@SuppressWarnings("unchecked")
	private void previsualizarEjemploFormateoDato(int iNumFila) {
		String strPrevisualizacion = new String();
		// The selected item may belong to a tree already disposed by a step change, so it is
		// checked before use.
		if (treeItem_datoFinalSeleccionado != null && !treeItem_datoFinalSeleccionado.isDisposed()) {
			if (treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS) != null) {
				ArrayList<Dato> alData = (ArrayList<Dato>) treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS);
				if (alData != null) {
					Iterator<Dato> alDataIt = alData.iterator();
					while (alDataIt.hasNext()) {
						Dato dato = alDataIt.next();
						if (dato.bEsColumna) {
							TableItem tableItem_fila = table_visualizadorDatos.getItem(iNumFila);
							int iNumColumna = GestorVirtualXLS.getNumeroColumna(dato.strValor);
							// The preview table is read instead of the workbook, so the example
							// uses the same formatted text the user sees.
							strPrevisualizacion += tableItem_fila.getText(iNumColumna + 1);
						} else {
							strPrevisualizacion += dato.strValor;
						}
					}
				}
			}
		}
		label_previsualizacionEjemploFormateoDato.setText(strPrevisualizacion);
	}

	/**
	 * Toggles a column in a field's Dato list: an absent column is appended, and a present one is
	 * removed. When no column then follows the removed one, the trailing run of text is removed
	 * too. For example, clicking B on [A, " - ", B] removes B and then the " - " left at the end,
	 * giving [A].
	 */
	private ArrayList<Dato> modificacionColumna(String strLetraColumna, ArrayList<Dato> alListaDatos) {
		if (alListaDatos != null) {
			Iterator<Dato> alDataIt = alListaDatos.iterator();
			boolean bContieneColumna = false;
			int iIndexColumna = -1;
			while (alDataIt.hasNext()) {
				Dato dato = alDataIt.next();
				if (dato.bEsColumna && dato.strValor.equals(strLetraColumna)) {
					bContieneColumna = true;
				}
			}
			// Si no contiene la columna se añade
			if (!bContieneColumna) {
				// The same list object is changed and returned, and the caller stores it on the
				// tree item again.
				alListaDatos.add(new Dato(strLetraColumna, true));
				return alListaDatos;
			} else {
				// Tells whether any column still follows the removed one; only then is the text
				// before it kept.
				boolean bContieneColumnasDetras = false;
				for (int i = 0; i < alListaDatos.size(); i++) {
					Dato dato = alListaDatos.get(i);
					if (dato.bEsColumna && dato.strValor.equals(strLetraColumna)) {
						iIndexColumna = i;
						alListaDatos.remove(i);
						// The element shifted into slot i is checked here, as the loop goes on at i + 1
						if ((alListaDatos.size() > i) && alListaDatos.get(i).bEsColumna)
							bContieneColumnasDetras = true;
					} else {
						if (iIndexColumna != -1 && dato.bEsColumna) {
							bContieneColumnasDetras = true;
						}
					}
				}

				// En el caso de que no tenga columnas detras las borramos
				if (!bContieneColumnasDetras) {
					for (int i = iIndexColumna; i < alListaDatos.size(); i++) {
						alListaDatos.remove(i);
					}
				}

				// Si no tiene columnas detras y hay un bloque de elementos final que no son columnas los borramos
				if (iIndexColumna != -1 && !bContieneColumnasDetras) {
					boolean bFinalizar = false;
					for (int i = alListaDatos.size() - 1; i >= 0 && !bFinalizar; i--) {
						if (!alListaDatos.get(i).bEsColumna) {
							alListaDatos.remove(i);
						} else
							bFinalizar = true;
					}
				}
			}
		}
		return alListaDatos;
	}

	private void previsualizarHojaSeleccionadaEnTree() {

		if (tree_seleccionesDatos != null) {
			if (tree_seleccionesDatos.getSelectionCount() != 0) {
				// A top-level item is a sheet, so only the preview may change.
				if (tree_seleccionesDatos.getSelection()[0].getParentItem() == null) {
					String strHojaSeleccionada = tree_seleccionesDatos.getSelection()[0].getText();
					if (!strHojaSeleccionada.equals(strNombreHojaCargadaVisualizacion)) {
						cargarDatosHojaPrevisualizacion(strHojaSeleccionada);
					}
				} else if (tree_seleccionesDatos.getSelection()[0].getParentItem() != null && tree_seleccionesDatos.getSelection()[0].getItems().length != 0) {
					// A non-sheet item with children is treated as a dataset, whose sheet is its
					// parent.
					String strHojaSeleccionada = tree_seleccionesDatos.getSelection()[0].getParentItem().getText();
					if (!strHojaSeleccionada.equals(strNombreHojaCargadaVisualizacion)) {
						cargarDatosHojaPrevisualizacion(strHojaSeleccionada);
					}
				} else if (tree_seleccionesDatos.getSelection()[0].getItems().length == 0) {
					// A childless item is treated as a field, two levels below its sheet.
					String strHojaSeleccionada = tree_seleccionesDatos.getSelection()[0].getParentItem().getParentItem().getText();
					if (!strHojaSeleccionada.equals(strNombreHojaCargadaVisualizacion)) {
						cargarDatosHojaPrevisualizacion(strHojaSeleccionada);
					}

					// Only here does the selection become the field that header clicks and the add
					// button work on.
					treeItem_datoFinalSeleccionado = tree_seleccionesDatos.getSelection()[0];

				}
				// Highlighting and labels are refreshed for any selection, so they clear when a
				// sheet or dataset is chosen.
				paintSelectedColumns();
				actualizarAreaConfiguracionFormato();
			}
		}
	}

	/**
	 * The new-dataset button is enabled only while a top-level sheet item is selected.
	 */
	private void activacionBotonNuevoDataSet() {
		if (tree_seleccionesDatos.getSelectionCount() != 0) {
			if (tree_seleccionesDatos.getSelection()[0].getParentItem() == null)
				button_insertarDataSet.setEnabled(true);
			else
				button_insertarDataSet.setEnabled(false);
		} else {
			button_insertarDataSet.setEnabled(false);
		}

	}

	private void mostrarPrevisualizacionFormato(ArrayList<Dato> alDatos) {

		label_previsualizarFormatoDato.setText("");
		if (alDatos != null) {
			Iterator<Dato> alDataIt = alDatos.iterator();
			while (alDataIt.hasNext()) {
				Dato dato = alDataIt.next();
				String strNuevoValor = dato.strValor;
				if (dato.bEsColumna) {
					// Columns are shown in the same ${X} form that is written into the Col value
					// and the XML.
					strNuevoValor = "${" + dato.strValor + "}";
				}
				label_previsualizarFormatoDato.setText(label_previsualizarFormatoDato.getText() + strNuevoValor);
			}
		}
	}

	/**
	 * Clears all colours, then colours the cells of every column mapped to the selected field in
	 * all 100 rows.
	 */
	private void paintSelectedColumns() {
		resetTableItemsColor();

		if (treeItem_datoFinalSeleccionado != null) {

			for (int f = 0; f < I_NUM_MAX_FILAS_VISUALIZADAS; f++) {
				// Row f gets the starting colour plus f times each channel increment, so shading
				// changes down the table. Every channel must stay between 0 and 255 up to row 99,
				// or the Color constructor throws.
				Color colorCelda = new Color(table_visualizadorDatos.getShell().getDisplay(), ColoresVideoInversa.COLOR_CELDA_INICIAL.getRed() + f
						* ColoresVideoInversa.I_INCREMENTO_RED, ColoresVideoInversa.COLOR_CELDA_INICIAL.getGreen() + f * ColoresVideoInversa.I_INCREMENTO_GREEN,
						ColoresVideoInversa.COLOR_CELDA_INICIAL.getBlue() + f * ColoresVideoInversa.I_INCREMENTO_BLUE);

				TableItem tableItem_item = table_visualizadorDatos.getItem(f);

				@SuppressWarnings("unchecked")
				ArrayList<Dato> alData = (ArrayList<Dato>) treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS);
				if (alData != null) {
					Iterator<Dato> alDataIt = alData.iterator();
					while (alDataIt.hasNext()) {
						Dato datoLetraColumna = alDataIt.next();
						if (datoLetraColumna.bEsColumna) {
							int iNumColumna = GestorVirtualXLS.getNumeroColumna(datoLetraColumna.strValor);
							if (iNumColumna != -1) {
								tableItem_item.setBackground(iNumColumna + 1, colorCelda);
							}
						}
					}
				}
				colorCelda.dispose();
			}
		}
	}

	private void resetTableItemsColor() {
		for (int f = 0; f < I_NUM_MAX_FILAS_VISUALIZADAS; f++) {
			TableItem tableItem_item = table_visualizadorDatos.getItem(f);
			for (int c = 0; c < table_visualizadorDatos.getColumnCount(); c++) {
				tableItem_item.setBackground(c, table_visualizadorDatos.getBackground());
			}
			// Column 0 is set back to the widget background after the loop, so row numbers stay
			// apart from the data.
			tableItem_item.setBackground(0, table_visualizadorDatos.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
	}

	/**
	 * Creates a DataSet for the given sheet with one Col for each required field, in the order
	 * datosRequeridosEnPlantilla lists them.
	 */
	private DataSet crearDataSetPorDefecto(String strNombreHoja) {
		DataSet dataSet = new DataSet(null, strNombreHoja);
		Iterator<ColGenerador> colGeneradorIt = datosRequeridosEnPlantilla.getFinalCols().iterator();
		while (colGeneradorIt.hasNext()) {
			// castToCol is called for every field on every new dataset, so datasets do not share
			// Col objects unless that method returns a shared one.
			dataSet.addFinalCol(colGeneradorIt.next().castToCol());
		}
		return dataSet;
	}

	/**
	 * Turns each field item's Dato list into a ${X} string on its Col, the inverse of
	 * obtenerDatosColumna. For example, [column A, text " - ", column B] becomes "${A} - ${B}".
	 * The Col is the same object the DataSet holds, so the value reaches getXMLPlantilla directly.
	 */
	private void grabarDatosColumnasEstadoSelecColumnas() {
		TreeItem[] treeItem_hojas = tree_seleccionesDatos.getItems();
		for (int hoj = 0; hoj < treeItem_hojas.length; hoj++) {
			TreeItem[] treeItem_dataSets = treeItem_hojas[hoj].getItems();
			for (int dts = 0; dts < treeItem_dataSets.length; dts++) {
				TreeItem[] treeItem_columnas = treeItem_dataSets[dts].getItems();
				for (int col = 0; col < treeItem_columnas.length; col++) {
					TreeItem treeItem_columna = treeItem_columnas[col];

					@SuppressWarnings("unchecked")
					ArrayList<Dato> alData = (ArrayList<Dato>) treeItem_columna.getData(STR_ID_COLUMNAS_SELECCIONADAS);
					Col finalCol = (Col) treeItem_columna.getData(STR_ID_FINAL_COL_DATASET);

					if (alData != null) {
						Iterator<Dato> alDataIt = alData.iterator();
						String strValorColumna = new String();

						while (alDataIt.hasNext()) {
							Dato dato = alDataIt.next();
							if (dato.bEsColumna) {
								strValorColumna += "${" + dato.strValor + "}";
							} else {
								strValorColumna += dato.strValor;
							}
						}

						// An empty result leaves the Col's current value as it was.
						if (strValorColumna.length() != 0) {
							finalCol.setValue(strValorColumna);
						}
					}

					treeItem_columna.setData(STR_ID_FINAL_COL_DATASET, finalCol);
				}
			}
		}
	}

	/**
	 * Clears both labels, shows the selected field's value in ${X} form, and recomputes the
	 * example for the row chosen in the combo.
	 */
	@SuppressWarnings("unchecked")
	private void actualizarAreaConfiguracionFormato() {
		label_previsualizacionEjemploFormateoDato.setText("");
		label_previsualizarFormatoDato.setText("");
		if (treeItem_datoFinalSeleccionado != null && treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS) != null) {
			ArrayList<Dato> alData = (ArrayList<Dato>) treeItem_datoFinalSeleccionado.getData(STR_ID_COLUMNAS_SELECCIONADAS);
			if (alData != null) {
				mostrarPrevisualizacionFormato(alData);
			}
		}
		previsualizarEjemploFormateoDato(Integer.parseInt(combo_seleccFilaPrevisualizada.getText()) - 1);
	}

	// ******************************************************
	// ******** GROUP IZQUIERDA ESTADO FILTROS
	// ******************************************************
	private void crearComponentesGroupIzqEstadoGeneracionFiltros() {
		// Builds the filter tree: sheets, numbered datasets and one item per RowFilter, with
		// Insert and Delete buttons below it. A dataset with no filters may first receive a
		// guessed price filter.
		eliminarComponentesGroup(group_izquierda);

		group_izquierda.setLayout(new GridLayout(2, false));
		group_izquierda.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));

		group_izquierda.setText(CadenasVentanaPrincipal.strTituloGrupoArbolFiltros);

		// Replaces the step 1 tree, whose mappings were saved into the Col values before leaving.
		tree_seleccionesDatos = new Tree(group_izquierda, SWT.BORDER);
		tree_seleccionesDatos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tree_seleccionesDatos.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				activacionBotonInsertarEliminarFiltro();
				previsualizarHojaSeleccionadaEnTreeFiltros();
			}
		});

		button_insertarFiltro = new Button(group_izquierda, SWT.PUSH);
		button_insertarFiltro.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 1, 1));
		button_insertarFiltro.setText(CadenasVentanaPrincipal.strTextoBotonNuevoFiltro);
		button_insertarFiltro.setEnabled(false);

		button_insertarFiltro.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (tree_seleccionesDatos.getSelectionCount() != 0) {

					// A new filter can be added only to a dataset item, that is one with a parent
					// that is itself top level.
					if (tree_seleccionesDatos.getSelection()[0].getParentItem() != null && tree_seleccionesDatos.getSelection()[0].getParentItem().getParentItem() == null) {

						TreeItem treeItem_seleccionado = tree_seleccionesDatos.getSelection()[0];
						DataSet dataSetSeleccionado = (DataSet) treeItem_seleccionado.getData(STR_ID_DATASET);
						// A new filter has no column, type or pattern; its item shows the generic
						// label until a column is chosen, and the null type puts it in pattern
						// mode.
						RowFilter filtro = new RowFilter(null, null, null);
						dataSetSeleccionado.addRowFilter(filtro);
						TreeItem treeItem_filtro = new TreeItem(treeItem_seleccionado, SWT.NONE);
						treeItem_filtro.setText(CadenasVentanaPrincipal.strItemArbolIdFiltro);
						treeItem_filtro.setData(STR_ID_ROWFILTER, filtro);
					}
				}
			}
		});

		// Enabled only while a filter item is selected, as set by
		// activacionBotonInsertarEliminarFiltro.
		button_eliminarFiltro = new Button(group_izquierda, SWT.PUSH);
		button_eliminarFiltro.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
		button_eliminarFiltro.setText(CadenasVentanaPrincipal.strTextoBotonEliminarFiltro);
		button_eliminarFiltro.setEnabled(false);
		button_eliminarFiltro.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (tree_seleccionesDatos.getSelectionCount() != 0) {
					if (tree_seleccionesDatos.getSelection()[0].getParentItem() != null && tree_seleccionesDatos.getSelection()[0].getParentItem().getParent() != null) {
						TreeItem treeItem_seleccionado = tree_seleccionesDatos.getSelection()[0];
						RowFilter filtro = (RowFilter) treeItem_seleccionado.getData(STR_ID_ROWFILTER);
						TreeItem treeItem_nodoDataSetPadre = treeItem_seleccionado.getParentItem();
						DataSet dataSetSeleccionado = (DataSet) treeItem_nodoDataSetPadre.getData(STR_ID_DATASET);
						// The filter is removed from the DataSet first; the dataset's items are
						// then rebuilt from that list so the tree matches the model.
						dataSetSeleccionado.deleteRowFilter(filtro);

						// Redefinición de nodos
						treeItem_seleccionado.getParentItem().removeAll();

						// The selected item is gone after removeAll, so the dataset item obtained
						// earlier is used as the parent.
						Iterator<RowFilter> filtrosIt = dataSetSeleccionado.getRowFilters().iterator();
						while (filtrosIt.hasNext()) {
							TreeItem treeItem_rowFilter = new TreeItem(treeItem_nodoDataSetPadre, SWT.NONE);
							RowFilter rowFilter = filtrosIt.next();
							if (rowFilter.getColumn() != null) {
								treeItem_rowFilter.setText("Filtro " + rowFilter.getColumn());
							} else {
								treeItem_rowFilter.setText(CadenasVentanaPrincipal.strItemArbolIdFiltro);
							}

							treeItem_rowFilter.setData(STR_ID_ROWFILTER, rowFilter);
						}
					}
				}
			}
		});

		if (!hmListadoPlantillaGenerada.isEmpty()) {
			Set<String> claves = hmListadoPlantillaGenerada.keySet();
			Iterator<String> clavesIterator = claves.iterator();
			while (clavesIterator.hasNext()) {
				String nombreHoja = clavesIterator.next();
				ArrayList<DataSet> alDataSets = hmListadoPlantillaGenerada.get(nombreHoja);
				if (alDataSets != null) {
					TreeItem treeItem_hoja = new TreeItem(tree_seleccionesDatos, SWT.NONE);
					treeItem_hoja.setText(nombreHoja);
					treeItem_hoja.setData(STR_ID_ARRAY_DATASETS_HOJA, alDataSets);
					int iIdDataSet = 1;

					Iterator<DataSet> dataSetsIt = alDataSets.iterator();
					while (dataSetsIt.hasNext()) {
						TreeItem treeItem_dataset = new TreeItem(treeItem_hoja, SWT.NONE);
						treeItem_dataset.setText(CadenasVentanaPrincipal.strItemArbolIdDataSet + iIdDataSet++);
						DataSet dataSet = dataSetsIt.next();
						treeItem_dataset.setData(STR_ID_DATASET, dataSet);

						// The price guess runs only for datasets without filters. The guessed
						// filter is added to the DataSet itself, so returning to this step later
						// finds it and adds no second one.
						if(dataSet.getRowFilters().size() == 0) {

							// The guess reads the sheet again for every dataset without filters,
							// even several on the same sheet.
							String strColumnaPrecio = getColumnaParaFiltroPrecio(nombreHoja);
							if(strColumnaPrecio != null && importarFiltroPorDefecto) {
								dataSet.addRowFilter(new RowFilter(strColumnaPrecio, ConstantesXMLPlantilla.strTypePrice, null));
							}
						}

						Iterator<RowFilter> filtrosIt = dataSet.getRowFilters().iterator();
						while (filtrosIt.hasNext()) {
							TreeItem treeItem_rowFilter = new TreeItem(treeItem_dataset, SWT.NONE);
							RowFilter rowFilter = filtrosIt.next();
							treeItem_rowFilter.setText(rowFilter.getColumn() != null ? "Filtro " + rowFilter.getColumn() : CadenasVentanaPrincipal.strItemArbolIdFiltro);
							treeItem_rowFilter.setData(STR_ID_ROWFILTER, rowFilter);
						}


					}
				}
			}
		}

		group_izquierda.layout(true);
	}

	/**
	 * Loads the selected filter into the column and type combos and the pattern box, then
	 * highlights its column. A filter with no column leaves the combos unselected and the pattern
	 * box disabled.
	 */
	private void actualizarVisualizacionDatosFiltro() {
		if (treeItem_rowFilterSeleccionado != null) {
			RowFilter filtro = (RowFilter) treeItem_rowFilterSeleccionado.getData(STR_ID_ROWFILTER);
			if (filtro.getColumn() != null) {

				// The combo items are the same letters as the table headers, so indexOf finds the
				// filter's column.
				combo_columnasDisponiblesFiltro.select(combo_columnasDisponiblesFiltro.indexOf(filtro.getColumn()));
				if (filtro.getType() != null) {
					combo_tiposFiltro.select(combo_tiposFiltro.indexOf(getComboTypeFromRowFilterType(filtro.getType())));
					activarStyledTextPatronFiltro(false);
				} else {
					// A null type means a pattern filter, so the pattern box is enabled and
					// filled.
					combo_tiposFiltro.select(combo_tiposFiltro.indexOf(CadenasVentanaPrincipal.strTipoSegunPatron));
					activarStyledTextPatronFiltro(true);
					if (filtro.getPattern() != null) {
						styledText_patronFiltro.setText(filtro.getPattern());
					}
				}
			} else {
				activarStyledTextPatronFiltro(false);
			}

			paintColumnaFiltroEnTabla();
		} else {
			activarStyledTextPatronFiltro(false);
		}

	}

	/**
	 * @param bActivar
	 */
	private void activarStyledTextPatronFiltro(boolean bActivar) {
		// Enabled boxes use the system list background and disabled ones the grey COLOR_DISABLED,
		// so the state can be seen even without focus.
		if (bActivar) {
			styledText_patronFiltro.setEnabled(true);
			styledText_patronFiltro.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		} else {
			styledText_patronFiltro.setEnabled(false);
			styledText_patronFiltro.setBackground(COLOR_DISABLED);

		}
	}

	/**
	 * Clears all colours and, when the selected filter has a column, shades that column down all
	 * 100 rows with the same gradient as paintSelectedColumns.
	 */
	private void paintColumnaFiltroEnTabla() {
		resetTableItemsColor();
		if (treeItem_rowFilterSeleccionado != null) {

			RowFilter filtro = (RowFilter) treeItem_rowFilterSeleccionado.getData(STR_ID_ROWFILTER);

			if (filtro.getColumn() != null) {
				for (int f = 0; f < I_NUM_MAX_FILAS_VISUALIZADAS; f++) {
					Color colorCelda = new Color(table_visualizadorDatos.getShell().getDisplay(), ColoresVideoInversa.COLOR_CELDA_INICIAL.getRed() + f
							* ColoresVideoInversa.I_INCREMENTO_RED, ColoresVideoInversa.COLOR_CELDA_INICIAL.getGreen() + f * ColoresVideoInversa.I_INCREMENTO_GREEN,
							ColoresVideoInversa.COLOR_CELDA_INICIAL.getBlue() + f * ColoresVideoInversa.I_INCREMENTO_BLUE);

					TableItem tableItem_item = table_visualizadorDatos.getItem(f);
					// getNumeroColumna gives -1 for a name it cannot map, and then no cell is
					// coloured.
					int iNumColumna = GestorVirtualXLS.getNumeroColumna(filtro.getColumn());
					if (iNumColumna != -1) {
						tableItem_item.setBackground(iNumColumna + 1, colorCelda);
					}
					colorCelda.dispose();
				}
			}
		}
	}

	/**
	 * Lists the same 256 column titles as the table headers, so a header letter and a combo entry
	 * always match.
	 */
	private void rellenarComboColumnasFiltros() {
		combo_columnasDisponiblesFiltro.removeAll();
		for (int i = 0; i < I_NUM_COLUMNAS; i++) {
			combo_columnasDisponiblesFiltro.add(GestorVirtualXLS.getTituloColumnaExcel(i));
		}
	}

	/**
	 * The order of the entries does not matter, because types are mapped by label text in both
	 * directions.
	 */
	private void rellenarComboTiposFiltros() {
		combo_tiposFiltro.removeAll();
		combo_tiposFiltro.add(CadenasVentanaPrincipal.strTipoImporte);
		combo_tiposFiltro.add(CadenasVentanaPrincipal.strTipoNumeric);
		combo_tiposFiltro.add(CadenasVentanaPrincipal.strTipoInteger);
		combo_tiposFiltro.add(CadenasVentanaPrincipal.strTipoDate);
		combo_tiposFiltro.add(CadenasVentanaPrincipal.strTipoSegunPatron);
	}

	/**
	 * Builds the preview table with header clicks that set the selected filter's column, plus a
	 * panel with the column and type combos, the pattern box with a check button, and a help text.
	 */
	private void crearComponentesGroupDchEstadoGeneracionFiltros() {
		eliminarComponentesGroup(group_derecha);
		group_derecha.setText(CadenasVentanaPrincipal.strTituloGrupoVisualizador);
		group_derecha.setLayout(new GridLayout(1, false));
		group_derecha.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		crearTablaPrevisualizacion(group_derecha);

		// Column 0 holds row numbers and gets no listener.
		TableColumn[] tableColumn_header = table_visualizadorDatos.getColumns();
		for (int i = 0; i < tableColumn_header.length; i++) {
			if (i != 0) {
				tableColumn_header[i].addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {

						if (treeItem_rowFilterSeleccionado != null) {
							TableColumn tableColumn_column = (TableColumn) event.widget;
							String strLetraColumna = tableColumn_column.getText();
							RowFilter filtro = (RowFilter) treeItem_rowFilterSeleccionado.getData(STR_ID_ROWFILTER);
							filtro.setColumn(strLetraColumna);
							// The tree selection is the filter item here, because
							// treeItem_rowFilterSeleccionado is cleared on every selection and set
							// again only for a filter item.
							tree_seleccionesDatos.getSelection()[0].setText("Filtro " + filtro.getColumn());
							combo_columnasDisponiblesFiltro.select(combo_columnasDisponiblesFiltro.indexOf(strLetraColumna));
						}
						paintColumnaFiltroEnTabla();
					}
				});
			}
		}

		// Creación de las propiedades de los filtros
		Group group_configuracionFiltro = new Group(group_derecha, SWT.NONE);
		group_configuracionFiltro.setText(CadenasVentanaPrincipal.strGroupConfiguracionFiltro);
		group_configuracionFiltro.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		group_configuracionFiltro.setLayout(new GridLayout(2, false));

		Composite composite_contenedor = new Composite(group_configuracionFiltro, SWT.NONE);
		composite_contenedor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		composite_contenedor.setLayout(new GridLayout(3, false));

		Label label_columnaDisponiblesFiltro = new Label(composite_contenedor, SWT.NO_BACKGROUND);
		label_columnaDisponiblesFiltro.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		label_columnaDisponiblesFiltro.setText(CadenasVentanaPrincipal.strLabelColumnasDisponiblesFiltro);

		// Only Selection events update the filter, so text typed into the combo is not stored.
		combo_columnasDisponiblesFiltro = new Combo(composite_contenedor, SWT.BORDER);
		combo_columnasDisponiblesFiltro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		rellenarComboColumnasFiltros();
		combo_columnasDisponiblesFiltro.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (treeItem_rowFilterSeleccionado != null) {
					RowFilter filtro = (RowFilter) treeItem_rowFilterSeleccionado.getData(STR_ID_ROWFILTER);
					// The item is read by index, so the column stored is always one of the listed
					// letters.
					filtro.setColumn(combo_columnasDisponiblesFiltro.getItem(combo_columnasDisponiblesFiltro.getSelectionIndex()));
					tree_seleccionesDatos.getSelection()[0].setText("Filtro " + filtro.getColumn());
					paintColumnaFiltroEnTabla();
				}
			}
		});

		Label label_tiposFiltro = new Label(composite_contenedor, SWT.NO_BACKGROUND | SWT.WRAP);
		label_tiposFiltro.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		label_tiposFiltro.setText(CadenasVentanaPrincipal.strLabelTiposFiltro);
		combo_tiposFiltro = new Combo(composite_contenedor, SWT.BORDER);
		combo_tiposFiltro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		rellenarComboTiposFiltros();
		combo_tiposFiltro.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (treeItem_rowFilterSeleccionado != null) {
					RowFilter filtro = (RowFilter) treeItem_rowFilterSeleccionado.getData(STR_ID_ROWFILTER);
					String strTipoSeleccionado = combo_tiposFiltro.getItem(combo_tiposFiltro.getSelectionIndex());
					// The pattern entry maps to a null type, which is how pattern filters are
					// recognised later.
					filtro.setType(getRowFilterTypeFromComboType(strTipoSeleccionado));
					// A non-pattern type clears the pattern box.
					if (!strTipoSeleccionado.equals(CadenasVentanaPrincipal.strTipoSegunPatron))
						styledText_patronFiltro.setText("");
				}

				// The pattern box is enabled from the combo text even with no filter selected.
				if (combo_tiposFiltro.getText().equals(CadenasVentanaPrincipal.strTipoSegunPatron)) {
					activarStyledTextPatronFiltro(true);
				} else {
					activarStyledTextPatronFiltro(false);
				}

			}
		});

		Label label_patronFiltro = new Label(composite_contenedor, SWT.NO_BACKGROUND | SWT.WRAP);
		label_patronFiltro.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		label_patronFiltro.setText(CadenasVentanaPrincipal.strLabelPatronFiltro);
		styledText_patronFiltro = new StyledText(composite_contenedor, SWT.BORDER);
		styledText_patronFiltro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		activarStyledTextPatronFiltro(false);

		// Every edit is written straight into the selected filter, so no separate save step is
		// needed before leaving.
		styledText_patronFiltro.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				if (treeItem_rowFilterSeleccionado != null) {
					RowFilter filtro = (RowFilter) treeItem_rowFilterSeleccionado.getData(STR_ID_ROWFILTER);
					filtro.setPattern(styledText_patronFiltro.getText());
				}
			}
		});

		// Checks only that the pattern compiles as a Java regular expression.
		button_validarPatron = new Button(composite_contenedor, SWT.PUSH);
		button_validarPatron.setText(CadenasVentanaPrincipal.strTextoBotonValidarPatron);
		button_validarPatron.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		button_validarPatron.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (styledText_patronFiltro.getText() != null && !styledText_patronFiltro.getText().equals("")) {
					try {
						// The match result against "tester" is discarded; only a
						// PatternSyntaxException, caught below, reports an invalid pattern.
						Pattern.matches(styledText_patronFiltro.getText(), "tester");
						MessageBox messageBox_error = new MessageBox(shell_ventana, SWT.ICON_INFORMATION);
						messageBox_error.setText(CadenasVentanaPrincipal.strTituloMsjValidarPatron);
						messageBox_error.setMessage(CadenasVentanaPrincipal.strMsjValidarPatron);
						messageBox_error.open();
					} catch (Exception e) {
						MessageBox messageBox_error = new MessageBox(shell_ventana, SWT.ICON_ERROR);
						messageBox_error.setText(CadenasVentanaPrincipal.strTituloMsjErrorPatron);
						messageBox_error.setMessage(CadenasVentanaPrincipal.strMsjErrorPatron);
						messageBox_error.open();
					}
				}
			}
		});

		Group group_ayudaGeneracionPatron = new Group(group_configuracionFiltro, SWT.NONE);
		group_ayudaGeneracionPatron.setText(CadenasVentanaPrincipal.strGroupAyudaGeneracionPatron);
		group_ayudaGeneracionPatron.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		group_ayudaGeneracionPatron.setLayout(new GridLayout(1, true));

		text_ayudaGeneracionPatrones = new Text(group_ayudaGeneracionPatron, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		text_ayudaGeneracionPatrones.setBackground(COLOR_AYUDA);
		text_ayudaGeneracionPatrones.setEditable(false);
		text_ayudaGeneracionPatrones.setText(CadenasVentanaPrincipal.strTextoAyudaGeneracionPatrones);

		// The GC is used only to read font metrics and is released right away.
		GC gc = new GC(text_ayudaGeneracionPatrones);
		FontMetrics fm = gc.getFontMetrics();
		gc.dispose();
		int rows = 5;
		// Five text lines high, so a 16-pixel font height gives an 80-pixel height hint.
		int height = rows * fm.getHeight();
		GridData gridDataText = new GridData();
		gridDataText.heightHint = height;
		gridDataText.grabExcessHorizontalSpace = true;
		gridDataText.grabExcessVerticalSpace = false;
		gridDataText.horizontalAlignment = GridData.FILL;
		gridDataText.verticalAlignment = GridData.FILL;
		text_ayudaGeneracionPatrones.setLayoutData(gridDataText);

		group_derecha.layout(true);
	}

	/**
	 * El botón insertar solo está activado cuando se selecciona algún elemento columna de datos; el de eliminar, cuando se selecciona un filtro
	 */
	private void activacionBotonInsertarEliminarFiltro() {
		if (tree_seleccionesDatos.getSelectionCount() != 0) {
			if (tree_seleccionesDatos.getSelection()[0].getParentItem() != null && tree_seleccionesDatos.getSelection()[0].getParentItem().getParentItem() == null) {
				button_insertarFiltro.setEnabled(true);
				button_eliminarFiltro.setEnabled(false);
			} else if (tree_seleccionesDatos.getSelection()[0].getParentItem() != null && tree_seleccionesDatos.getSelection()[0].getParentItem().getParentItem() != null) {
				button_insertarFiltro.setEnabled(false);
				button_eliminarFiltro.setEnabled(true);
			} else {
				button_insertarFiltro.setEnabled(false);
				button_eliminarFiltro.setEnabled(false);
			}
		} else {
			button_insertarFiltro.setEnabled(false);
			button_eliminarFiltro.setEnabled(false);
		}
	}

	private void previsualizarHojaSeleccionadaEnTreeFiltros() {
		// The selected filter is cleared before the pattern box is emptied, so any Modify event
		// raised by emptying it finds no filter to write into.
		treeItem_rowFilterSeleccionado = null;
		resetTableItemsColor();
		combo_columnasDisponiblesFiltro.deselectAll();
		combo_tiposFiltro.deselectAll();
		styledText_patronFiltro.setText("");

		if (tree_seleccionesDatos != null) {
			if (tree_seleccionesDatos.getSelectionCount() != 0) {
				if (tree_seleccionesDatos.getSelection()[0].getParentItem() == null) {
					String strHojaSeleccionada = tree_seleccionesDatos.getSelection()[0].getText();
					if (!strHojaSeleccionada.equals(strNombreHojaCargadaVisualizacion)) {
						cargarDatosHojaPrevisualizacion(strHojaSeleccionada);
					}
				} else if (tree_seleccionesDatos.getSelection()[0].getParentItem().getParentItem() == null) {
					// A dataset item shows its parent sheet.
					String strHojaSeleccionada = tree_seleccionesDatos.getSelection()[0].getParentItem().getText();
					if (!strHojaSeleccionada.equals(strNombreHojaCargadaVisualizacion)) {
						cargarDatosHojaPrevisualizacion(strHojaSeleccionada);
					}
				} else {
					// Anything deeper is a filter item, two levels below its sheet.
					TreeItem treeItem_filtroSeleccionado = tree_seleccionesDatos.getSelection()[0];
					String strHojaSeleccionada = treeItem_filtroSeleccionado.getParentItem().getParentItem().getText();
					if (!strHojaSeleccionada.equals(strNombreHojaCargadaVisualizacion)) {
						cargarDatosHojaPrevisualizacion(strHojaSeleccionada);
					}

					// The selected filter is set last, after the preview is loaded and the combos
					// are cleared, and actualizarVisualizacionDatosFiltro then fills them from it.
					treeItem_rowFilterSeleccionado = treeItem_filtroSeleccionado;
					actualizarVisualizacionDatosFiltro();

				}
			}
		}
	}

	/**
	 * Counts of each kind of cell found in one spreadsheet column, used to guess which column
	 * holds prices.
	 */
	class DatosCalculados {
		int iNumCamposTipoNumeric = 0;
		int iNumCamposTipoInteger = 0;
		int iNumCamposTipoString = 0;
		int iNumCamposTipoDate = 0;

		/**
		 * A column counts as having data when any of the four counters is non-zero.
		 */
		public boolean columnaConDatos() {
			if (iNumCamposTipoNumeric == 0 && iNumCamposTipoString == 0 && iNumCamposTipoDate == 0 && iNumCamposTipoInteger == 0)
				return false;
			return true;
		}

		/**
		 * A column is treated as text when strings outnumber numeric and integer cells together;
		 * for example, 5 strings against 3 numeric and 1 integer gives true.
		 */
		public boolean columnaOfString() {
			if (iNumCamposTipoString > iNumCamposTipoNumeric + iNumCamposTipoInteger)
				return true;
			return false;
		}

		@Override
		public String toString() {
			return "Num: " + iNumCamposTipoNumeric + "Int: " + iNumCamposTipoInteger + "String: " + iNumCamposTipoString + "Date: " + iNumCamposTipoDate;
		}
	}

	/**
	 * Guesses the price column of a sheet: numeric cells in the first rows are formatted as in the
	 * preview and counted as decimal or integer, and the winner is the non-text column with the
	 * most decimal values. It returns null when no such column has any decimal value, and then no
	 * filter is added.
	 */
	private String getColumnaParaFiltroPrecio(String strNombreHoja) {

		ArrayList<DatosCalculados> alDatosCalculadosPorColumnas = new ArrayList<DatosCalculados>();
		// One counter per spreadsheet column, as many as the preview table has.
		for (int i = 0; i < I_NUM_COLUMNAS; i++) {
			alDatosCalculadosPorColumnas.add(new DatosCalculados());
		}

		// A missing sheet leaves all counters at zero, so the result is null.
		Sheet hoja = GestorVirtualXLS.obtenerHoja(libroDatos, strNombreHoja);
		if (hoja != null) {
			Iterator<Row> rowIt = hoja.rowIterator();

			int iFilaActual = 0;
			// Bucle de filas - limitado hasta el numero máximo de filas que se visualizan
			while (rowIt.hasNext() && iFilaActual < I_NUM_MAX_FILAS_VISUALIZADAS) {
				Row row = rowIt.next();
				// The bound is tested before a row is read, so scanning stops after the first row
				// numbered 100 or more.
				iFilaActual = row.getRowNum();

				Iterator<Cell> cellIt = row.cellIterator();
				while (cellIt.hasNext()) {
					Cell celda = cellIt.next();
					int iNumColumn = celda.getColumnIndex();

					// Analizamos el tipo de la celda
					switch (celda.getCellType()) {
					case Cell.CELL_TYPE_NUMERIC: {
						Short shFormatIndex = celda.getCellStyle().getDataFormat();
						String strValorMostrar = null;
						if (DateUtil.isCellDateFormatted(celda)) {
							SimpleDateFormat sdfFormateadorFecha = new SimpleDateFormat(FuncionesAuxiliares.STR_PATRON_VALIDACION_FECHAS);
							strValorMostrar = sdfFormateadorFecha.format(celda.getDateCellValue());
						} else {
							strValorMostrar = Double.toString(celda.getNumericCellValue());

							// En el caso de que exista un formato asociado a la celda comprobamos si pertenece a uno de los formatos
							// generales o algunos de los predefinidos en la aplicacion. Para aplicar el formato utilizamos el
							// formateador DecimalFormat adecuado.
							if (FuncionesAuxiliares.esIndiceFormatoNumericoValido(shFormatIndex)) {
								DecimalFormat df_formateadorNumero = new DecimalFormat(HSSFDataFormat.getBuiltinFormat(shFormatIndex));
								strValorMostrar = df_formateadorNumero.format(celda.getNumericCellValue());
							} else if (FuncionesAuxiliares.esIndiceFormatoGeneral(shFormatIndex)) {
								DecimalFormat dfFormateadorNumero = new DecimalFormat(FuncionesAuxiliares.STR_PATRON_FORMATEO_NUMERICOS);
								strValorMostrar = dfFormateadorNumero.format(celda.getNumericCellValue());
							}
						}
						// The formatted text decides the kind: "12.50" or "12,50" counts as
						// decimal, while "12" counts as integer.
						if (strValorMostrar.contains(".") || strValorMostrar.contains(","))
							alDatosCalculadosPorColumnas.get(iNumColumn).iNumCamposTipoNumeric++;
						else
							alDatosCalculadosPorColumnas.get(iNumColumn).iNumCamposTipoInteger++;
					}
						break;
					case Cell.CELL_TYPE_STRING: {
						alDatosCalculadosPorColumnas.get(iNumColumn).iNumCamposTipoString++;
					}
						break;
					}
				}
			}

		}
		// iNumNumerics starts at 0 and the comparison is strict, so a column needs at least one
		// decimal value, and on a tie the leftmost column wins.
		int iColumna = -1;
		int iNumNumerics = 0;
		for (int i = 0; i < alDatosCalculadosPorColumnas.size(); i++) {
			if (!alDatosCalculadosPorColumnas.get(i).columnaOfString() && (alDatosCalculadosPorColumnas.get(i).iNumCamposTipoNumeric > iNumNumerics)) {
				iColumna = i;
				iNumNumerics = alDatosCalculadosPorColumnas.get(i).iNumCamposTipoNumeric;
			}
		}

		if(iColumna == -1)
			return null;

		return GestorVirtualXLS.getTituloColumnaExcel(iColumna);

	}

	/**
	 * Maps a type combo label to the RowFilter type constant; the pattern label and any unknown
	 * label both give null.
	 */
	private String getRowFilterTypeFromComboType(String strComboType) {
		if (strComboType.equals(CadenasVentanaPrincipal.strTipoDate))
			return ConstantesXMLPlantilla.strTypeDate;
		else if (strComboType.equals(CadenasVentanaPrincipal.strTipoInteger))
			return ConstantesXMLPlantilla.strTypeInteger;
		else if (strComboType.equals(CadenasVentanaPrincipal.strTipoSegunPatron))
			return null;
		else if (strComboType.equals(CadenasVentanaPrincipal.strTipoNumeric))
			return ConstantesXMLPlantilla.strTypeNumeric;
		else if (strComboType.equals(CadenasVentanaPrincipal.strTipoImporte))
			return ConstantesXMLPlantilla.strTypePrice;
		return null;
	}

	/**
	 * The inverse of getRowFilterTypeFromComboType: a null type maps to the pattern label, and an
	 * unknown type gives null.
	 */
	private String getComboTypeFromRowFilterType(String strRowFilterType) {
		if (strRowFilterType == null)
			return CadenasVentanaPrincipal.strTipoSegunPatron;
		if (strRowFilterType.equals(ConstantesXMLPlantilla.strTypeDate))
			return CadenasVentanaPrincipal.strTipoDate;
		if (strRowFilterType.equals(ConstantesXMLPlantilla.strTypeInteger))
			return CadenasVentanaPrincipal.strTipoInteger;
		if (strRowFilterType.equals(ConstantesXMLPlantilla.strTypeNumeric))
			return CadenasVentanaPrincipal.strTipoNumeric;
		if (strRowFilterType.equals(ConstantesXMLPlantilla.strTypePrice))
			return CadenasVentanaPrincipal.strTipoImporte;
		return null;
	}

	/**
	 * Builds the template as the file header, a root element and the toXML fragment of each
	 * dataset, in map order with unchecked sheets skipped. For example, two checked sheets with
	 * one dataset each give two fragments in sheet-list order.
	 */
	private String getXMLPlantilla() {
		String strXMLPlantilla = ConstantesXMLFormXLS.strCabeceraFicheroXML;
		strXMLPlantilla += "\n<" + ConstantesXMLPlantilla.strTagXLSTemplate + ">";
		ArrayList<DataSet> alDataSets;
		Set<String> claves = hmListadoPlantillaGenerada.keySet();
		Iterator<String> clavesIterator = claves.iterator();
		while (clavesIterator.hasNext()) {
			alDataSets = hmListadoPlantillaGenerada.get(clavesIterator.next());
			// Null entries are sheets the user did not check.
			if (alDataSets != null) {
				for (int dat = 0; dat < alDataSets.size(); dat++) {
					strXMLPlantilla += alDataSets.get(dat).toXML();
				}
			}
		}
		strXMLPlantilla += "\n</" + ConstantesXMLPlantilla.strTagXLSTemplate + ">";

		return strXMLPlantilla;
	}

	private void crearComponentesGrupoIzqEstadoFinal() {
		eliminarComponentesGroup(group_izquierda);
		group_izquierda.setText(CadenasVentanaPrincipal.strTituloGrupoVisualizadorXMLPlantilla);
		group_izquierda.setLayout(new GridLayout(1, true));
		// The final step splits the four container columns two and two between the groups.
		group_izquierda.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
		text_visualizadorXML = new Text(group_izquierda, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);

		text_visualizadorXML.setText(getXMLPlantilla());
		text_visualizadorXML.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Button button_deshacerCambiosXML = new Button(group_izquierda, SWT.PUSH);
		button_deshacerCambiosXML.setText(CadenasVentanaPrincipal.strTextoBotonDeshacerCambios);
		button_deshacerCambiosXML.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));

		button_deshacerCambiosXML.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Undo rebuilds the text from the wizard data, discarding hand edits.
				text_visualizadorXML.setText(getXMLPlantilla());
			}
		});

		group_izquierda.layout(true);
	}

	/**
	 * Builds the conversion output area with a Recalculate button and a combo choosing CSV or XML
	 * output.
	 */
	private void crearComponentesGrupoDchEstadoFinal() {
		eliminarComponentesGroup(group_derecha);
		group_derecha.setText(CadenasVentanaPrincipal.strTituloGrupoVisualizadorXLSToXML);
		group_derecha.setLayout(new GridLayout(2, true));
		group_derecha.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		text_visualizadorXLSToXML = new Text(group_derecha, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		text_visualizadorXLSToXML.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		button_recalcularTransformacion = new Button(group_derecha, SWT.PUSH);
		button_recalcularTransformacion.setText(CadenasVentanaPrincipal.strTextoBotonRecalcularTransformacion);
		button_recalcularTransformacion.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		button_recalcularTransformacion.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Only the exact XML label selects XML; any other text, including text typed into
				// the editable combo, gives CSV.
				if(combo_seleccionTransformacionXLS.getText().equals(CadenasVentanaPrincipal.strTransformarXLSToXML))
					transformarXLSSegunPlantilla(false);
				else
					transformarXLSSegunPlantilla(true);
			}
		});

		combo_seleccionTransformacionXLS = new Combo(group_derecha, SWT.BORDER);
		button_recalcularTransformacion.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		combo_seleccionTransformacionXLS.add(CadenasVentanaPrincipal.strTransformarXLSToCSV);
		combo_seleccionTransformacionXLS.add(CadenasVentanaPrincipal.strTransformarXLSToXML);
		// CSV is selected first to match the conversion that establecerEstadoFinal runs on
		// entering the step.
		combo_seleccionTransformacionXLS.select(0);

		group_derecha.layout(true);
	}

	/**
	 * Converts the workbook file with the template currently in the text area, so hand edits can
	 * be tried before saving. CSV output uses ";" as the separator, and any exception replaces the
	 * output with a fixed error text.
	 */
	private void transformarXLSSegunPlantilla(boolean bXLS2CSV) {
		try {
			text_visualizadorXLSToXML.setText("");

			String texto;

			if(bXLS2CSV)
				texto = XLS2XML_OR_CSV.xls2csv(strRutaFicheroXLS, text_visualizadorXML.getText(), ";");
			else
				texto = XLS2XML_OR_CSV.xls2xml(strRutaFicheroXLS, text_visualizadorXML.getText());

			// The output is shown as returned; the text is not written to any file.
			text_visualizadorXLSToXML.setText(texto);
		} catch (Exception e) {
			text_visualizadorXLSToXML.setText("ERROR EN LA GENERACION");
		}

	}

	private static void getAllItems(Tree tree, List<TreeItem> allItems) {
	    for (TreeItem item: tree.getItems()){
	        getAllItems(item, allItems);
	    }
	}

	/**
	 * Appends each child and then its descendants, depth first, so every item below currentItem is
	 * added before its next sibling; currentItem itself is not added.
	 */
	private static void getAllItems(TreeItem currentItem, List<TreeItem> allItems) {

	    TreeItem children[] = currentItem.getItems();
	    for (int i = 0; i < children.length; i++) {
	        allItems.add(children[i]);
	        getAllItems(children[i], allItems);
	    }
	}

	/**
	 * Arranca el asistente: libro xls, fichero de campos requeridos, fichero de la plantilla y,
	 * opcionalmente, "true" para importar la plantilla ya guardada en ese fichero.
	 */
	public static void main(String[] args) throws Exception {
		// The Display must exist before the window is created, because the colour fields call
		// Display.getCurrent() when the instance is built.
		Display display = new Display();
		// Three paths are required: workbook, required-fields XML and template file. Import is on
		// only when a fourth argument reads "true", case ignored.
		Shell shell = new VentanaAsistente().open(display, args[0], args[1], args[2], args.length > 3 && Boolean.parseBoolean(args[3]));
		// Standard SWT loop: events are dispatched until the shell is disposed by Cancel, by
		// Validate or by closing the window, and then the display is released.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

}
