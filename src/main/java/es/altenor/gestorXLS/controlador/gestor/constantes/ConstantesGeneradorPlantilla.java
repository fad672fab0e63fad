package es.altenor.gestorXLS.controlador.gestor.constantes;

/**
 * <p>Title: GeneradorPlantilla</p>
 *
 *
 * <p>Description: Clase que contiene constantes públicas, estáticas y finales</p>
 *
 *
 */

public class ConstantesGeneradorPlantilla {
  /**
   * Same text as ConstantesXMLPlantilla.strTagFinalcols; change both together so the two classes
   * keep naming the same element.
   */
  public static final String strTagFinalcols ="finalcols";
  public static final String strTagCol = "col";
  public static final String strAtributoOrder = "order";
  public static final String strAtributoName = "name";

  /**
   * Extensions include the leading dot, so they can be appended to a base name or compared with a
   * name's ending.
   */
  public static final String strExtensionXLS = ".xls";
  public static final String strExtensionXLSX = ".xlsx";
}
