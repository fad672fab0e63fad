/*
 * Model of one output column for a dataset: an ordering position, a name and a value that can be
 * changed after construction. DataSet keeps these in its final-column list, sorts them by order
 * and serializes each one through toXML.
 */
package es.altenor.gestorXLS.modelo.plantillasXLS;

import es.altenor.gestorXLS.controlador.gestor.XLS2XML_OR_CSV;
import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLPlantilla;

public class Col {
    private int iOrder;
    private String strName;
    private String strValue;

    public Col(int order, String name, String value){
        this.iOrder = order;
        this.strName = name;
        this.strValue = value;
    }

    /**
     * Integer.parseInt throws NumberFormatException when the order text is not a plain integer.
     */
    public Col(String order, String name, String value){
        this(Integer.parseInt(order), name, value);
    }

    public int getOrder() {
        return iOrder;
    }

    public String getName() {
        return strName;
    }

    public String getValue() {
        return strValue;
    }

    public void setValue(String strValue) {
        this.strValue = strValue;
    }

    public String toString(){
        return "Col --> Order: "+iOrder+ " Name "+strName+ " Value "+strValue;
    }

    /**
     * A null value is written as an empty attribute.
     */
    public String toXML(){
        // Order is written as a plain int, while name and value go through escaparAtributoXML;
        // e.g. order 2 gives <col order="2" name="..." value="..."/>.
        String strXML = "<"+ConstantesXMLPlantilla.strTagCol+" "+ConstantesXMLPlantilla.strAtributoOrder+"=\""+iOrder+"\" "+ConstantesXMLPlantilla.strAtributoName+"=\""+XLS2XML_OR_CSV.escaparAtributoXML(strName)+"\" ";
        strXML += ConstantesXMLPlantilla.strAtributoValue+"=\"";
        if (strValue != null)
            strXML += XLS2XML_OR_CSV.escaparAtributoXML(strValue)+"\"/>";
        else
            strXML += "\"/>";

        return strXML;
    }
}
