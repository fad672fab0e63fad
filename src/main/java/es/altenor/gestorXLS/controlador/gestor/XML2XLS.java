package es.altenor.gestorXLS.controlador.gestor;

import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Clase con metodos utilizados para generar un XLS desde un XML.
 */
public class XML2XLS {
	
	/**
	 * Permite crear un XLS desde un XML dado y escribirlo en el fichero especificado.
	 * @param rutaYNombre Ruta y nombre del fichero destino a crear.
	 * @param rutaFicheroXML Ruta y nombre del fichero XML desde el cual obtener los datos.
	 * @throws Exception
	 */
	public static void xml2xls(String rutaYNombre, String rutaFicheroXML) throws Exception {
		// Crear el documento excel destino
		Workbook libro = GestorDocumentosXLS.crearDocumentoExcel(rutaYNombre);
		// Agregar datos al excel desde un XML y guardar
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// No resolver entidades externas
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// With external entities off, the XML cannot pull in files or URLs through its DOCTYPE.
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The handler fills libro during parsing, and the workbook is saved only after the whole
		// XML has been parsed.
		reader.setContentHandler(new ManejadorSAXLibro(libro));
		try (FileInputStream entrada = new FileInputStream(rutaFicheroXML)) {
			reader.parse(new InputSource(entrada));
		}
		// Guardar documento excel con los nuevos datos insertados
		GestorVirtualXLS.guardarLibro(libro, rutaYNombre);
	}
	
}
