/*
 * Groups one sheet selector (an optional index and an optional name pattern) with its row filters
 * and final columns. The constructor starts both lists empty, and callers fill them through the
 * add methods. The getters hand back the internal lists, so changes made by a caller show up in
 * later toXML output. getFinalColsOrdered sorts the columns in place, and toXML writes the whole
 * dataset as one dataset element.
 */
package es.altenor.gestorXLS.modelo.plantillasXLS;

import es.altenor.gestorXLS.controlador.gestor.XLS2XML_OR_CSV;
import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLPlantilla;

import java.util.ArrayList;
import java.util.Iterator;

public class DataSet {
    private Integer iSheetIndex;
    private String strSheetName;
    private ArrayList<RowFilter> alRowFilters;
    private ArrayList<Col> alFinalCols;

    /**
     * A non-numeric index makes Integer.valueOf throw NumberFormatException. A null index stays
     * null, and XLSTemplate then never matches this dataset by sheet number alone.
     */
    public DataSet(String sheetIndex, String sheetName){
        // Controlamos el caso de que no tengamos "sheetindex" asociado a un "sheetname"
        this.iSheetIndex = (sheetIndex != null) ? Integer.valueOf(sheetIndex) : null;

        this.strSheetName = sheetName;

        this.alRowFilters = new ArrayList<RowFilter>();
        this.alFinalCols = new ArrayList<Col>();
    }

    public void addRowFilter(RowFilter rowFilter){
        alRowFilters.add(rowFilter);
    }

    public void addFinalCol(Col col){
        alFinalCols.add(col);
    }

    public Integer getSheetIndex() {
        return iSheetIndex;
    }

    public String getSheetName() {
        return strSheetName;
    }

    public ArrayList<RowFilter> getRowFilters(){
        return alRowFilters;
    }

    public ArrayList<Col> getFinalCols(){
        return alFinalCols;
    }

    /**
     * Sorts the stored list itself by ascending order, swapping adjacent out-of-order columns and
     * stepping back after each swap. For example, [3,1,2] becomes [1,3,2] and restarts at 0, then
     * becomes [1,2,3]. An empty list gives a bound of -1, so the loop does not run. Equal orders
     * are never swapped, so they keep their insertion order.
     */
    public ArrayList<Col> getFinalColsOrdered() {
        if (alFinalCols != null){
            for(int i=0; i < this.alFinalCols.size()-1; i++){
              Col colDesplazar = alFinalCols.get(i+1);
              if (this.alFinalCols.get(i).getOrder() > colDesplazar.getOrder()){
                this.alFinalCols.remove(i+1);
                this.alFinalCols.add(i,colDesplazar);
                // Se vuelve atrás para comparar la columna desplazada con la anterior
                i = Math.max(i-2, -1);
              }
            }
        }
        return alFinalCols;
    }

    /**
     * Returns the first filter whose column string is equal, or null when none matches.
     */
    public RowFilter getRowFilter(String column){
        Iterator<RowFilter> rowFilterIt = alRowFilters.iterator();
        while (rowFilterIt.hasNext()){
            RowFilter rowFilter = rowFilterIt.next();
            if (rowFilter.getColumn().equals(column))
                return rowFilter;
        }
        return null;
    }


    /**
     * Removes only the first match. The method returns right after list.remove, so the iterator is
     * never advanced over the modified list.
     */
    public boolean deleteRowFilter(String column){
        Iterator<RowFilter> rowFilterIt = alRowFilters.iterator();

        while (rowFilterIt.hasNext()){
            RowFilter rowFilter = rowFilterIt.next();
            if (rowFilter.getColumn().equals(column)){
                alRowFilters.remove(rowFilter);
                return true;
            }
        }
    return false;
    }

    /**
     * RowFilter does not override equals, so this removes that exact instance and returns false if
     * it is absent.
     */
    public boolean deleteRowFilter(RowFilter filter){
        return alRowFilters.remove(filter);
    }

    public String toString(){
        String cadena = "DataSet --> SheetIndex "+(iSheetIndex!=null?iSheetIndex.toString():"null")+
                        " SheetName "+(strSheetName != null?strSheetName:"null");

        Iterator<RowFilter> rowIt = alRowFilters.iterator();
        while(rowIt.hasNext()){
            cadena += "\n\t"+ rowIt.next().toString();
        }

        Iterator<Col> colIt = alFinalCols.iterator();
        cadena += "\n\t FinalCols";
        while(colIt.hasNext()){
            cadena += "\n\t\t"+ colIt.next().toString();
        }

        return cadena;
    }

    /**
     * The sheetindex and sheetname attributes are left out when null. Row filters come before
     * finalcols, which is always written even when empty. Columns appear in their current list
     * order, which is sorted only if getFinalColsOrdered was called first.
     */
    public String toXML(){
        String strXML =  "\n<"+ConstantesXMLPlantilla.strTagDataset;
        if (iSheetIndex != null)
            strXML += " "+ConstantesXMLPlantilla.strAtributoSheetindex+"=\""+iSheetIndex.toString()+"\"";
        if (strSheetName != null)
            strXML += " "+ConstantesXMLPlantilla.strAtributoSheetname+"=\""+XLS2XML_OR_CSV.escaparAtributoXML(strSheetName)+"\"";

        strXML += ">";

        Iterator<RowFilter> rowIt = alRowFilters.iterator();
        while(rowIt.hasNext()){
            strXML += "\n\t"+ rowIt.next().toXML();
        }

        strXML += "\n\t<"+ConstantesXMLPlantilla.strTagFinalcols+">";
        Iterator<Col> colIt = alFinalCols.iterator();
        while(colIt.hasNext()){
            strXML += "\n\t\t"+ colIt.next().toXML();
        }
        strXML += "\n\t</"+ConstantesXMLPlantilla.strTagFinalcols+">";

        strXML += "\n</"+ConstantesXMLPlantilla.strTagDataset+">";
        return strXML;
    }
}
