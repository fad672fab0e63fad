package es.altenor.gestorXLS.controlador.gestor.constantes;

/**
 * <p>Title: GeneradorPlantilla</p>
 *
 *
 * <p>Description: Clase que contiene las constantes de etiquetas y atributos de los fichero XML
 *  de exportación</p>
 *
 */
public class ConstantesXMLFormXLS {

  // Etiquetas y atributos XML
  public static final String strCabeceraFicheroXML =  "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
  /**
   * Unlike the other constant classes, the row and root tags here are complete tags with their
   * angle brackets, ready to concatenate.
   */
  public static final String strOpenTagXMLExport = "<xlsexport>";
  public static final String strOpenTagRow = "<row>";
  public static final String strCloseTagXMLExport = "</xlsexport>";
  public static final String strCloseTagRow = "</row>";
  /**
   * These are bare names without brackets; the caller builds the element and quotes the attribute
   * values.
   */
  public static final String strTagColumn = "column";
  public static final String strAtributoName = "name";
  public static final String strAtributoValue = "value";
}
