package es.altenor.gestorXLS.controlador.gestor.constantes;

/**
 * <p>Title: GeneradorPlantilla</p>
 *
 *
 * <p>Description: Clase que contiene las constantes de etiquetas y atributos de los fichero XML
 *  de plantilla</p>
 *
 */
public class ConstantesXMLPlantilla {
  // Etiquetas XML
  public static final String strTagXLSTemplate = "xlstemplate";
  /**
   * DataSet, RowFilter and XLSTemplate build their XML from these names, so any change alters
   * every template they write.
   */
  public static final String strTagDataset = "dataset";
  public static final String strTagRowfilter = "rowfilter";
  public static final String strTagFinalcols ="finalcols";
  public static final String strTagCol = "col";

  // Atributos XML
  public static final String strAtributoSheetindex = "sheetindex";
  /**
   * Read by DataSet.toXML; the sheetname value is treated as a regular expression by
   * XLSTemplate.getDataSets.
   */
  public static final String strAtributoSheetname = "sheetname";
  public static final String strAtributoColumn = "column";
  public static final String strAtributoType = "type";
  public static final String strAtributoPattern = "pattern";
  public static final String strAtributoOrder = "order";
  public static final String strAtributoName = "name";
  public static final String strAtributoValue = "value";

  // Tipos de datos y formatos de celdas
  public static final String strTypeNumeric = "numeric";
  /**
   * The cell data type names a RowFilter can carry in its type field.
   */
  public static final String strTypeInteger = "integer";
  public static final String strTypeDate = "date";
  public static final String strTypePrice = "price";

}
