/*
 * Holds one row condition for a dataset: a column, an optional type and an optional pattern, all
 * changeable through setters. DataSet finds and removes these by column and writes each one out
 * with toXML.
 */
package es.altenor.gestorXLS.modelo.plantillasXLS;

import es.altenor.gestorXLS.controlador.gestor.XLS2XML_OR_CSV;
import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLPlantilla;

public class RowFilter {
    private String strColumn;
    private String strType;
    private String strPattern;

    public RowFilter(String column, String type, String pattern) {
        this.strColumn = column;
        this.strType = type;
        this.strPattern = pattern;
    }

    public String getColumn() {
        return strColumn;
    }

    public void setColumn(String strColumn) {
        this.strColumn = strColumn;
    }

    public String getType() {
        return strType;
    }

    public void setType(String strType) {
        this.strType = strType;
    }

    public String getPattern() {
        return strPattern;
    }

    public void setPattern(String strPattern) {
        this.strPattern = strPattern;
    }

    public String toString(){
        return "RowFilter --> Column "+this.strColumn+" Type "+this.strType+" Pattern "+this.strPattern;
    }

    /**
     * The column and type are written unescaped, and only the pattern passes through
     * escaparAtributoXML. Type and pattern are left out when null or empty, so column "B", type ""
     * and pattern "x" gives <rowfilter column="B" pattern="x"/>.
     */
    public String toXML(){
        String strXML = "<"+ConstantesXMLPlantilla.strTagRowfilter+" "+
                        ConstantesXMLPlantilla.strAtributoColumn+"=\""+this.strColumn+"\"";
        if (this.strType != null && !this.strType.equals(""))
            strXML += " "+ConstantesXMLPlantilla.strAtributoType+"=\""+this.strType+"\"";
        if (this.strPattern != null && !this.strPattern.equals(""))
            strXML += " "+ConstantesXMLPlantilla.strAtributoPattern+"=\""+XLS2XML_OR_CSV.escaparAtributoXML(this.strPattern)+"\"";
        strXML += "/>";

        return strXML;
    }
}
