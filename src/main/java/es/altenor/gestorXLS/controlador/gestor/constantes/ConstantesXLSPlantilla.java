package es.altenor.gestorXLS.controlador.gestor.constantes;

/**
 * <p>Description: Clase que contiene las constantes en mayusculas, estaticas y finales</p>
 *
 *
 */

public class ConstantesXLSPlantilla {
  // Extensiones de ficheros
  public static final String STR_EXT_XML = ".xml";
  /**
   * Includes the leading dot, like STR_EXT_XML, so all three can be compared against a file name's
   * ending.
   */
  public static final String STR_EXT_XLS = ".xls";
  public static final String STR_EXT_XLSX = ".xlsx";
}
