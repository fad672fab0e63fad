package es.altenor.gestorXLS.controlador.gestor;

import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLPlantilla;
import es.altenor.gestorXLS.modelo.plantillasXLS.Col;
import es.altenor.gestorXLS.modelo.plantillasXLS.DataSet;
import es.altenor.gestorXLS.modelo.plantillasXLS.RowFilter;
import es.altenor.gestorXLS.modelo.plantillasXLS.XLSTemplate;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Clase que implementa el manejador para el Analisis semantico. 
 * 
 * Extiende la clase base {@link DefaultHandler}
 */
public class ManejadorSAX_XLSTemplate  extends DefaultHandler {
	
	/**
	 * Contiene la referencia al objeto plantilla donde se guarda el XML
	 */
	private XLSTemplate xlsTemplate;

	/**
	 * Contiene el dataset que estamos creando
	 */
	private DataSet dataset=null;

	/**
	 * Contiene la lista en la que se guardan las columnas finales
	 */
	private ArrayList<Col> finalCols=null;
	

	/**
	 * Constructor parametrizado
	 * 
	 * @param xlsTemplate Instancia de clase plantilla {@link XLSTemplate}.
	 */
	public ManejadorSAX_XLSTemplate(XLSTemplate xlsTemplate) {	
		this.xlsTemplate=xlsTemplate;
		
	}

	/**
	 * Permite generar el dataset de una plantilla a partir de los datos almacenados en un XML
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		//Leyendo los datos con las etiquetas correspondientes
		if (localName.equals(ConstantesXMLPlantilla.strTagDataset)){
			String sheetIndex=attributes.getValue(ConstantesXMLPlantilla.strAtributoSheetindex);
			String sheetName=attributes.getValue(ConstantesXMLPlantilla.strAtributoSheetname);
			// sheetindex and sheetname are kept as strings, and are null when absent.
			dataset= new DataSet(sheetIndex,sheetName);
		}else if(localName.equals(ConstantesXMLPlantilla.strTagRowfilter)){
			String column=attributes.getValue(ConstantesXMLPlantilla.strAtributoColumn);
			String type=attributes.getValue(ConstantesXMLPlantilla.strAtributoType);
			String pattern=attributes.getValue(ConstantesXMLPlantilla.strAtributoPattern);
			// rowfilter must sit inside a dataset; outside one, dataset is null.
			dataset.addRowFilter(new RowFilter(column,type,pattern));
		
		}else if(localName.equals(ConstantesXMLPlantilla.strTagFinalcols)){
			// A new list per block keeps one dataset's columns out of the next.
			finalCols=new ArrayList<Col>();
		}else if(localName.equals(ConstantesXMLPlantilla.strTagCol)){
			String order=attributes.getValue(ConstantesXMLPlantilla.strAtributoOrder);
			String atributoName=attributes.getValue(ConstantesXMLPlantilla.strAtributoName);
			String value=attributes.getValue(ConstantesXMLPlantilla.strAtributoValue);
			finalCols.add(new Col(order,atributoName,value));
		}
	}
	
	/**
	 * Asocia cada DataSet terminado al objeto plantilla y las columnas finales al DataSet actual
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		
		if (localName.equals(ConstantesXMLPlantilla.strTagDataset)){
			// The dataset is added on close and then cleared, so its rowfilter and finalcols
			// elements must all close before the dataset does.
			xlsTemplate.addDataSet(dataset);
			dataset=null;
		}
		else if (localName.equals(ConstantesXMLPlantilla.strTagFinalcols)){
			// finalcols must be nested inside a dataset: the columns go to the dataset still open,
			// and none is open after it closes.
			Iterator<Col> it=finalCols.iterator();
			while(it.hasNext())
				this.dataset.addFinalCol(it.next());
		}
	}
}
