package es.altenor.gestorXLS.vista;

import es.altenor.gestorXLS.controlador.gestor.FuncionesGraficas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * El selector de ficheros xls y xlsx
 */
public class SelectorXLS extends Composite{

	private String documentoXLS = null;		//La cadena de la ruta
	private ToolBar toolbar_botonera = null;
	private ToolItem toolItem_botonValidar = null;		//Para validar el documento seleccionado
	private ToolItem toolItem_botonCancelar = null;	//Para cancelar
	private StyledText rutaDocumento = null;	//La ruta del documento
	private Button botonSeleccionarDocumento = null;	//Botón para seleccionar el documento
	private boolean validado = false;	//Solo se devuelve el documento si se ha validado
	
	
	/**
	 * Private, so instances are made only through open().
	 */
	private SelectorXLS(Composite parent, int style) {
		super(parent, style | SWT.CLOSE | SWT.APPLICATION_MODAL );
		setLayout(new GridLayout(1, true));

		crearToolBar();
		crearComponentes();
	}
	
	private void crearToolBar() {
		toolbar_botonera = new ToolBar(this, SWT.HORIZONTAL);		
		
		toolItem_botonCancelar = new ToolItem(toolbar_botonera, SWT.PUSH);
		toolItem_botonCancelar.setToolTipText(CadenasVentanaPrincipal.strTextoTipBotonCancelar);
		// First use of RegistroImagenes loads every image, which needs the Display already current
		// on this thread.
		toolItem_botonCancelar.setImage(RegistroImagenes.getImagen(RegistroImagenes.CERRAR));		
		toolItem_botonCancelar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				cerrar();
			}
		});
		
		toolItem_botonValidar = new ToolItem(toolbar_botonera, SWT.PUSH);
		toolItem_botonValidar.setToolTipText(CadenasVentanaPrincipal.strTextoTipBotonValidar);
		toolItem_botonValidar.setImage(RegistroImagenes.getImagen(RegistroImagenes.VALIDAR));
		// Stays disabled until a path is typed or the browse button yields a file.
		toolItem_botonValidar.setEnabled(false);
		toolItem_botonValidar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				validar();
			}
		});
	}
	
	
	
	private void crearComponentes() {
		// ##############################################
		//               Grupo Documento XLS
		// ##############################################
		Group grupoDocumento = new Group(this, SWT.NONE);
		grupoDocumento.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 2));		
		grupoDocumento.setText(CadenasVentanaPrincipal.strLabelDocumentoXLS);
		grupoDocumento.setLayout(new GridLayout(4,false));
		{			
			Label labelDocumento = new Label(grupoDocumento, SWT.NONE);
			labelDocumento.setText(CadenasVentanaPrincipal.strLabelFichero);
			labelDocumento.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			
			rutaDocumento = new StyledText(grupoDocumento, SWT.SINGLE |  SWT.BORDER);
			rutaDocumento.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Typing here changes documentoXLS, as the browse button and setDocumentoXLS do.
			rutaDocumento.setEnabled(true);
			rutaDocumento.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event e) {
					documentoXLS = rutaDocumento.getText();
					toolItem_botonValidar.setEnabled(!documentoXLS.trim().equals(""));
				}
			});
				
			botonSeleccionarDocumento = new Button(grupoDocumento, SWT.PUSH);
			botonSeleccionarDocumento.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			botonSeleccionarDocumento.setImage(RegistroImagenes.getImagen(RegistroImagenes.BUSCAR));
			botonSeleccionarDocumento.setToolTipText(CadenasVentanaPrincipal.strLabelSeleccionDocumento);			
			botonSeleccionarDocumento.addListener(SWT.Selection, new Listener() {			
				@Override
				public void handleEvent(Event e) {
					
					//Cargar el fichero xls
					String[] extensiones = new String[] { "*.xls", "*.xlsx" };

					// Diálogo para seleccionar un fichero
					String[] resultados = FuncionesGraficas.openFileDialog(getShell(), SWT.OPEN, null, extensiones, null, null);
					
					// Only a non-null first result goes into the path field, whose listener takes it
					// and enables validation. Otherwise the earlier choice remains.
					if (resultados[0] != null) {
						rutaDocumento.setText(resultados[0]);
					}
				}
			});
		}
		
		
		//Listener de teclado: ESC cierra, F2 valida, también con el foco en el campo o el botón
		KeyAdapter teclado = new KeyAdapter(){
			// Acts on key release: ESC behaves like the cancel button and F2 like the validate
			// button.
			public void keyReleased(KeyEvent e) {
				if (e.keyCode==SWT.ESC)
					cerrar();
				if (e.keyCode==SWT.F2)
					validar();
				
			}
		};
		addKeyListener(teclado);
		rutaDocumento.addKeyListener(teclado);
		botonSeleccionarDocumento.addKeyListener(teclado);
	}
	
	
	/**
	 * Closing the shell ends the loop in open(). Unless validar() closed it, open() returns null,
	 * so cancel, ESC and the window's close button cancel the choice.
	 */
	public void cerrar() {
		getShell().close();
	}
	
	/**
	 * Closes only for a non-blank path. Otherwise the dialog stays open.
	 */
	public void  validar() {
		if ((documentoXLS!=null) && !documentoXLS.trim().equals("")) {
			validado = true;
			cerrar();
		}
	}
	
	/**
	 * Must be called on the display's thread. It blocks until the shell is disposed, then returns
	 * the validated path, or null if the dialog was cancelled.
	 */
	public static String open(Display display) 
	{
		Shell dialogShell = new Shell(display, SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);

		dialogShell.setSize(490, 170);
		dialogShell.setLayout(new FillLayout());
		dialogShell.setText(CadenasVentanaPrincipal.strLabelSeleccionFicheroXLS);
		SelectorXLS selector = new SelectorXLS(dialogShell, SWT.NONE);
		
		// Centramos la ventana 
		FuncionesGraficas.centraVentana(dialogShell);
		
		dialogShell.open();

		// A nested event loop keeps the UI responsive while this call waits.
		while (!dialogShell.isDisposed()) 
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		// The widgets are disposed by now, but the path is a plain String field and can still be
		// read.
		return selector.validado ? selector.getDocumentoXLS() : null;
	}
	
	

	public String getDocumentoXLS() {
		return documentoXLS;
	}
	
	public void setDocumentoXLS(String documentoXLS) {
		this.documentoXLS = documentoXLS;
	}
	
	
	/**
	 * Launches the dialog on its own; the chosen path is discarded.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		open(display);		
	}
}
