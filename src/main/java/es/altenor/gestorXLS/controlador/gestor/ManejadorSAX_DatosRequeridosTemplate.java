package es.altenor.gestorXLS.controlador.gestor;

import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesGeneradorPlantilla;
import es.altenor.gestorXLS.modelo.plantillasXLS.generadorPlantilla.ColGenerador;
import es.altenor.gestorXLS.modelo.plantillasXLS.generadorPlantilla.GeneradorPlantilla;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Clase que implementa el manejador para el analisis semantico de los datos requeridos de una plantilla. 
 * 
 * Extiende la clase base {@link DefaultHandler}
 */
public class ManejadorSAX_DatosRequeridosTemplate extends DefaultHandler {
	
	/**
	 * Contiene la referencia al objeto generadorPlantilla donde se guarda el XML
	 */
	private GeneradorPlantilla generadorPlantilla;
	/**
	 * Contiene la lista en la que se guardan las columnas finales
	 */
	private ArrayList<ColGenerador> finalCols=null;
	

	/**
	 * Constructor parametrizado
	 * 
	 * @param generadorPlantilla Instancia de clase generadorPlantilla {@link GeneradorPlantilla}.
	 */
	public ManejadorSAX_DatosRequeridosTemplate(GeneradorPlantilla generadorPlantilla) {	
		this.generadorPlantilla=generadorPlantilla;
	}

	/**
	 * Lee las columnas finales almacenadas en un XML
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		//Leyendo los datos con las etiquetas correspondientes
		if (localName.equals(ConstantesGeneradorPlantilla.strTagFinalcols)){
			// Each finalcols starts an empty list; col is only valid inside one, because the list
			// is null before the first finalcols.
			finalCols=new ArrayList<ColGenerador>();
		}else if(localName.equals(ConstantesGeneradorPlantilla.strTagCol)){
			String order=attributes.getValue(ConstantesGeneradorPlantilla.strAtributoOrder);
			String atributoName=attributes.getValue(ConstantesGeneradorPlantilla.strAtributoName);
			// order and name are passed as read, and are null when the attribute is absent.
			finalCols.add(new ColGenerador(order,atributoName));
		}
	}
	
	/**
	 * Asocia todas las columnas finales leidas al objeto generadorPlantilla
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		
		// Columns reach generadorPlantilla only when the block closes, in document order; a later
		// finalcols block adds its columns after the earlier ones.
		if (localName.equals(ConstantesGeneradorPlantilla.strTagFinalcols)){
			Iterator<ColGenerador> it=finalCols.iterator();
			while(it.hasNext())
				generadorPlantilla.addFinalCol(it.next());
		}
	}
}
