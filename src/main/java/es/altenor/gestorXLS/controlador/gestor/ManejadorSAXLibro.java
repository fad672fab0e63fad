package es.altenor.gestorXLS.controlador.gestor;

import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Clase que implementa el manejador para el Analisis semantico. 
 * 
 * Extiende la clase base {@link DefaultHandler}
 */
public class ManejadorSAXLibro extends DefaultHandler{
	
	/**
	 * Contiene el libro original sobre el que se realiza el volcado de información 
	 */
	private Workbook libro;

	/**
	 * Contiene la hoja que estamos rellenando
	 */
	private Sheet hojaActualTrabajo=null;
	/**
	 * Contiene la fila de la hoja que estamos rellenando
	 */
	private Row filaActualTrabajo=null;
	/**
	 * Contiene la celda que estamos rellenando en la hoja
	 */
	private Cell celdaActualTrabajo=null;
	/**
	 * Contiene el numero referente al nombre de la hoja nueva
	 */
	private int numeroActualHojaNueva=1;
	/**
	 * Contiene el nombre por defecto de una hoja inexistente
	 */
	private static final String NOMBRE_HOJA_DEFECTO="nueva";
	

	/**
	 * Constructor que se utiliza para indicar el libro original sobre el que se realizara la escritura
	 * 
	 * @param libro Libro de la clase trabajo {@link Workbook}.
	 */
	public ManejadorSAXLibro(Workbook libro) {
		
		this.libro=libro;
		
		// Scans the existing sheet names so that unnamed sheets get a number above any "nueva<N>"
		// already in the book. Example: "nueva", "nueva3" and "nuevaX" give 4, because the bare
		// name and the unparsable suffix are ignored. With no match the counter stays at 1.
		ArrayList<String> nombreHojas= GestorVirtualXLS.obtenerListaNombreHojas(libro);
		
		//Obtenemos el siguiente nombre de hoja por si se crea una nueva
		for(int i=0;i<nombreHojas.size();i++){
			String nombre=nombreHojas.get(i);
			if(nombre.startsWith(NOMBRE_HOJA_DEFECTO)){
				
				String resto=nombre.substring(NOMBRE_HOJA_DEFECTO.length(),nombre.length());
				if(!resto.equals("")){
					try{
						int numero=Integer.parseInt(resto)+1;
						if(numero>numeroActualHojaNueva)
							numeroActualHojaNueva=numero;
					}catch(Exception ex){
						
					}
				}
				
			}
		}

	}

	/**
	 * Vuelca en el libro las hojas, filas y campos indicados en el XML
	 */
	@Override
	public void startElement(String uri, String localName, String nombre, Attributes attributes) throws SAXException {
		// Elements are matched by localName, which SAX may leave empty when the parser is not
		// namespace-aware; in that case no branch here matches.
		if (localName.equals("hoja")){
			
			String nombreHoja=attributes.getValue("nombre");
			String reemplazar=attributes.getValue("reemplazar");
			
			//No usamos <nombre> por lo que nombreHoja es null y se crea una nueva
			if(nombreHoja==null){
				// Only this branch advances the counter, so each unnamed sheet in one document
				// gets its own name: nueva4, nueva5, and so on.
				String nombreNueva=NOMBRE_HOJA_DEFECTO + Integer.toString(numeroActualHojaNueva);
				hojaActualTrabajo=GestorVirtualXLS.crearHojaEnLibro(libro,nombreNueva);
				numeroActualHojaNueva++;
			}
			//Usamos <nombre> por lo que se debe reemplazar la hoja
			else if(reemplazar!=null && reemplazar.toLowerCase().equals("si")){
				// The same name is given as old and new, so the replaced sheet keeps its name;
				// reemplazar is compared with "si" ignoring case.
				hojaActualTrabajo=GestorVirtualXLS.reemplazarHojaEnLibro(libro,nombreHoja,nombreHoja);
			}
			//Usamos <nombre> pero sin reemplazarla
			else{
				hojaActualTrabajo=GestorVirtualXLS.obtenerHoja(libro,nombreHoja);
				//Si el nombre de la hoja es incorrecto se crea una nueva con dicho nombre
				if(hojaActualTrabajo==null)
					hojaActualTrabajo=GestorVirtualXLS.crearHojaEnLibro(libro,nombreHoja);
					
			}
			
			
			
	
		}
		else
			//Leyendo los datos con las etiquetas correspondientes
			if (localName.equals("fila")){
				//Obtenemos el numero de la fila
				String fila=attributes.getValue("fila");
				
				//Si no se indica el numero de la fila y aun no hemos creado ninguna
				//es que debemos crear la primera fila (la Row 0)
				if(fila==null && filaActualTrabajo==null)
					filaActualTrabajo=GestorVirtualXLS.insertarFilaEnHoja(hojaActualTrabajo,0);
				//Si no se indica el numero de la fila y ya hemos creado una pues apuntamos a la siguiente
				else if(fila==null && filaActualTrabajo!=null){
					// filaActualTrabajo is cleared only when a hoja closes, so an unnumbered row
					// follows the last row written, even a numbered one: fila="5" followed by an
					// unnumbered row gives index 5.
					int numero=GestorVirtualXLS.obtenerNumeroFila(filaActualTrabajo)+1;
					filaActualTrabajo=GestorVirtualXLS.insertarFilaEnHoja(hojaActualTrabajo,numero);
				}
				//En otro caso es que tenemos que crear la fila con el número indicado
				else{
					//El usuario indica partiendo del 1 pero hacemos referencia a partir del 0
					int numFila=Integer.parseInt(fila)-1;
					// A non-numeric fila throws NumberFormatException, which ends the parse.
					filaActualTrabajo=GestorVirtualXLS.insertarFilaEnHoja(hojaActualTrabajo,numFila);
				}
			}
			else
				if(localName.equals("campo")){
					//OPCIONES 1: Si tiene hoja, coordenada, valor y tipo tenemos que acceder a dicha celda
					String hoja=attributes.getValue("hoja");
					String columna=attributes.getValue("columna");
					String valor=attributes.getValue("valor");
					String coordenada=attributes.getValue("coordenada");
					String tipo=attributes.getValue("tipo");
					// Every branch below overwrites celdaActualTrabajo, so a campo without columna
					// continues one column after whichever cell was last written in this fila,
					// including one placed by coordenada.
					if(hoja!=null && coordenada!=null && valor!=null && tipo!=null){
						int[] filaYcolumna=GestorVirtualXLS.getFilaYColumna(coordenada);
						// The hoja attribute picks the sheet by name, independent of the enclosing
						// hoja element.
						celdaActualTrabajo=GestorVirtualXLS.insertarCeldaEnLibro(libro,hoja,filaYcolumna[0],filaYcolumna[1],valor,tipo);
					}
					//OPCIONES 2: Si tiene coordenada, valor y tipo tenemos que acceder a dicha celda
					else
						if(coordenada!=null && valor!=null && tipo!=null){
							int[] filaYcolumna=GestorVirtualXLS.getFilaYColumna(coordenada);
							celdaActualTrabajo=GestorVirtualXLS.insertarCeldaEnHoja(libro,hojaActualTrabajo,filaYcolumna[0],filaYcolumna[1],valor,tipo);
						}
						//OPCIONES 3: Si tiene columna tenemos que acceder a la celda correspondiente
						else
							if(columna!=null){
								int numColumna=GestorVirtualXLS.getNumeroColumna(columna);
								// valor and tipo may be null here; they are passed on as they are.
								celdaActualTrabajo=GestorVirtualXLS.insertarCeldaEnFila(libro,filaActualTrabajo,numColumna,valor,tipo);
							}
							//OPCIONES 4: Si no tiene columna es que tenemos que pensar que es la primera celda
							else
								if(columna==null && celdaActualTrabajo==null){
									celdaActualTrabajo=GestorVirtualXLS.insertarCeldaEnFila(libro,filaActualTrabajo,0,valor,tipo);
								}
								//OPCIONES 5: Si no tiene columna es que tenemos que avanzar a la siguiente columna
								else
									if(columna==null && celdaActualTrabajo!=null){
										int numColumna=GestorVirtualXLS.obtenerNumeroCelda(celdaActualTrabajo)+1;
										celdaActualTrabajo=GestorVirtualXLS.insertarCeldaEnFila(libro,filaActualTrabajo,numColumna,valor,tipo);
									}
									
				}

	}
	
	/**
	 * Al terminar una hoja anula la hoja y fila actuales; al terminar una fila anula la celda actual
	 */
	@Override
	public void endElement(String uri, String localName, String nombre) throws SAXException {
		if (localName.equals("hoja")){
			// Clearing the row makes unnumbered rows of the next hoja start again at row 0.
			filaActualTrabajo=null;
			hojaActualTrabajo=null;
		}
		else
			if (localName.equals("fila")){
				// Clearing the cell makes unnumbered campos of the next fila start at column 0.
				celdaActualTrabajo=null;
			}
	}
}
