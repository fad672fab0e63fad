/*
 * Takes the system red and the list background colour and works out, per channel, how much a cell
 * colour must change each step to fade between them in 100 steps. The values are set once, when
 * the class loads.
 */
package es.altenor.gestorXLS.vista;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

class ColoresVideoInversa {
	/**
	 * Display.getCurrent() is null off the UI thread, so the class must first load on the
	 * display's thread.
	 */
	public static final Color COLOR_CELDA_INICIAL = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	
	private static final Color COLOR_CELDA_FINAL = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
	
	public static int I_INCREMENTO_BLUE = 0;
	public static int I_INCREMENTO_GREEN = 0;
	public static int I_INCREMENTO_RED = 0;
	
	static {
		// Absolute difference integer-divided by 100: 250 gives 2, anything below 100 gives 0.
		if (COLOR_CELDA_INICIAL.getBlue()>COLOR_CELDA_FINAL.getBlue())
				I_INCREMENTO_BLUE = (COLOR_CELDA_INICIAL.getBlue()-COLOR_CELDA_FINAL.getBlue())/100;
		else 
			I_INCREMENTO_BLUE = (COLOR_CELDA_FINAL.getBlue()-COLOR_CELDA_INICIAL.getBlue())/100;
		
		if (COLOR_CELDA_INICIAL.getGreen()>COLOR_CELDA_FINAL.getGreen())
				I_INCREMENTO_GREEN = (COLOR_CELDA_INICIAL.getGreen()-COLOR_CELDA_FINAL.getGreen())/100;
		else 
			I_INCREMENTO_GREEN = (COLOR_CELDA_FINAL.getGreen()-COLOR_CELDA_INICIAL.getGreen())/100;
		
		if (COLOR_CELDA_INICIAL.getRed()>COLOR_CELDA_FINAL.getRed())
				I_INCREMENTO_RED = (COLOR_CELDA_INICIAL.getRed()-COLOR_CELDA_FINAL.getRed())/100;
		else 
			I_INCREMENTO_RED = (COLOR_CELDA_FINAL.getRed()-COLOR_CELDA_INICIAL.getRed())/100;
		
	}
}
