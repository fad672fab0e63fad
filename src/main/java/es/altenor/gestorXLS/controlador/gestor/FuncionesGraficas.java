package es.altenor.gestorXLS.controlador.gestor;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Funciones para el control de todas las funcionalidades sencillas en el Swt
 */
public class FuncionesGraficas {

    /**
     * Funcion que centra la ventana pasada por parametros dentro del gestor de la
     * ventana padre
     *
     * @param shell
     *            Ventana que se desea centrar
     */
    public static void centraVentana(Shell shell) {
        // A top-level shell is centred on its monitor's client area, and a child shell on its
        // parent's bounds.
        Rectangle dimensionShell;

        try {
            // If we are placed in the center of the current monitor
            if (shell.getParent() == null) {
                dimensionShell = shell.getMonitor().getClientArea();
            } else {
                // If a shell had been set as the parent for this shell
                dimensionShell = ((Shell) shell.getParent()).getBounds();
            }
        } catch (final NoSuchMethodError e) {
            // Fallback when the monitor API is not available
            dimensionShell = shell.getDisplay().getClientArea();
        }

        final Rectangle dimensionContenedor = shell.getBounds();

        // Centred on the area chosen above, the monitor's or the parent's. Example: a 1920x1080
        // area at 0,0 and an 800x600 shell give x = 560 and y = 240.
        int x = dimensionShell.x + ((dimensionShell.width - dimensionContenedor.width) / 2);
        int y = dimensionShell.y + ((dimensionShell.height - dimensionContenedor.height) / 2);

        // A shell larger than the area it is centred on gives a negative offset. It is clamped to
        // 0.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        shell.setLocation(x, y);
    }

    /**
     * The last directory picked in any dialog, kept with its trailing separator. It is shared by
     * every caller for the rest of the run.
     */
    private static String ruta = null;

    /**
     * Obliga a seleccionar un fichero
     *
     * @param shell
     *            Ventana padre que llama al eclement
     * @param titulo
     *            Titulo principal del dialout
     * @param filtros
     *            Array de Strings con los filtros de busqueda
     * @param rutaInicio
     *            Path por defecto para la seleccion de ficheros
     * @param nombreInicio
     *            Nombre por defecto para picar seleccionado
     * @return Array con la ruta completa seleccionada, el nombre del fichero y
     *         la ruta del filtro, o null si hay error
     */
    public static String[] openFileDialog(Shell shell, int style, String titulo, String[] filtros, String rutaInicio, String nombreInicio) {
        // Set to true to print the initial directory being used.
        final boolean debug = false;

        String[] respuesta = { null, null, null };

        try {
            final FileDialog fileDialog = new FileDialog(shell, style);

            if (titulo != null) {
                fileDialog.setText(titulo);
            }

            if (filtros != null) {
                fileDialog.setFilterExtensions(filtros);
            }

            // Initial directory priority: the explicit rutaInicio, then the directory of the last
            // selection, then the home shortcut on macOS and Linux. On Windows with neither, the
            // dialog keeps its own default.
            if (rutaInicio != null) {
                if (debug) {
                    System.out.println(rutaInicio);
                }

                fileDialog.setFilterPath(rutaInicio);
            } else {
                if (ruta != null) {
                    if (debug) {
                        System.out.println(ruta);
                    }

                    fileDialog.setFilterPath(ruta);
                } else if (esSOMac() || esSOLinux()){
                	if (debug) {
                        System.out.println(rutaUnix);
                    }

                    fileDialog.setFilterPath(rutaUnix);
                }
            }

            if (nombreInicio != null) {
                fileDialog.setFileName(nombreInicio);
            }

            // open() returns null when the user cancels. The name and filter path are still read,
            // so the array always has three entries.
            respuesta[0] = fileDialog.open();
            respuesta[1] = fileDialog.getFileName();
            respuesta[2] = fileDialog.getFilterPath();

            if (respuesta[0] != null) {
            	if (esSOMac() || esSOLinux()){
            		final int posicion = respuesta[0].lastIndexOf('/');
                    // posicion > 0 skips a separator at index 0, so a file directly under "/" does
                    // not update ruta.
                    if (posicion > 0) {
                        ruta = respuesta[0].substring(0, posicion + 1);
                    }
            	}
            	else {
            		final int posicion = respuesta[0].lastIndexOf('\\');
                    if (posicion > 0) {
                        ruta = respuesta[0].substring(0, posicion + 1);
                    }
            	}
            }
        } catch (final Exception e) {
            // Any failure makes the whole result null. A cancel only nulls the first entry.
            e.printStackTrace();
            respuesta = null;
        }

        return respuesta;
    }
    
    /** Obtiene el SO del ordenador */
	private static final String SO = System.getProperty("os.name");
	
	/** Definición de las cadenas del sistema operativo windows */
	private static final String strWindows = "windows";
	
	/** Definición de las cadenas del sistema operativo Mac */
	private static final String strMac = "mac";
	
	private static final String rutaUnix = "~";
	
    /**
	 * Indica si el SO es Linux
	 * @return true si lo es
	 */
	private static boolean esSOLinux(){
		// Any system that is neither macOS nor Windows counts as Linux.
		if (!esSOMac() && !esSOWindows()){
			return true;
		}
			return false;
	}
	
    /**
	 * Indica si el SO es Mac
	 * @return true si lo es
	 */
	private static boolean esSOMac(){
		// os.name is compared in lower case, so "Mac OS X" matches the "mac" prefix.
		if (SO.toLowerCase().startsWith(strMac)){
			return true;
		}
		else {
			return false;
		}			
	}
	
	/**
	 * Indica si el SO es Windows
	 * @return true si lo es
	 */
	public static boolean esSOWindows(){
		if (SO.toLowerCase().startsWith(strWindows)){
			return true;
		}
		else{
			return false;
		}			
	}
}
