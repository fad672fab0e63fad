package es.altenor.gestorXLS.vista;

import java.io.InputStream;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class RegistroImagenes {

	// Gestor de las diferentes imagenes que se cargan para reutilizarlas.
	private static ImageRegistry imageRegistry = new ImageRegistry();

	
	public static final String CERRAR = "cerrar.png";	
	public static final String VALIDAR = "validar.png";
	public static final String PASOANT = "reg_ant.png";
	public static final String PASOSIG = "reg_sig.png";
	public static final String BUSCAR = "buscar.png";

	
	/**
	 * Agregar las imagenes constantes
	 */
	static
	{
		// Each key equals its file name, so an image is looked up by its resource name.
		agregarImagen(CERRAR, CERRAR);
		agregarImagen(VALIDAR, VALIDAR);
		agregarImagen(PASOANT, PASOANT);
		agregarImagen(PASOSIG, PASOSIG);
		agregarImagen(BUSCAR, BUSCAR);
	}
	
	/*
	 * Carga la imagen en el registro de imagenes
	 */
	public static void agregarImagen(String strNombre, String strNombreFichero)
	{
		// ImageRegistry.put throws if the key already exists, so removing first lets a name be
		// loaded again.
		imageRegistry.remove(strNombre);
		// Needs a current Display. A missing resource gives a null stream, and ImageData then
		// throws.
		imageRegistry.put(strNombre, ImageDescriptor.createFromImage(
				new Image(Display.getCurrent(),
						new ImageData(getInputStreamFromFile(strNombreFichero))), 
						Display.getCurrent()));
	}
	
	/*
	 * Para recuperar la imagen desde el registro
	 */
	public static Image getImagen(String strIdImagen)
	{
		return imageRegistry.get(strIdImagen);
	}
	
	
	/*
	 * Cargar un fichero
	 */
	public static InputStream getInputStreamFromFile(final String fichero) 
	{
		// Looks up the name from the classpath root through this class's loader. Returns null when
		// nothing is found.
		return RegistroImagenes.class.getClassLoader().getResourceAsStream(fichero);
	}
}
