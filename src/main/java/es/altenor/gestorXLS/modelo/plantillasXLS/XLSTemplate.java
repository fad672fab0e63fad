package es.altenor.gestorXLS.modelo.plantillasXLS;

import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLFormXLS;
import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXMLPlantilla;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Holds the datasets of one template in the order they were added; that order is kept in the
 * lookups and in toXML.
 */
public class XLSTemplate {
    private ArrayList<DataSet> alXLSTemplate;

    public XLSTemplate(){
        this.alXLSTemplate = new ArrayList<DataSet>();
    }

    public void addDataSet(DataSet dataSet){
        alXLSTemplate.add(dataSet);
    }

    public ArrayList<DataSet> getXLSTemplate() {
        return alXLSTemplate;
    }

    public String toString(){
        String cadena = "XLSTemplate --> ";

        Iterator<DataSet> dataSetIt = alXLSTemplate.iterator();
        while(dataSetIt.hasNext()){
            cadena += "\n\t"+dataSetIt.next().toString();
        }

        return cadena;
    }

    /**
     * Starts with the UTF-8 declaration from ConstantesXMLFormXLS and wraps every dataset in a
     * single xlstemplate root.
     */
    public String toXML(){
        String strXML = ConstantesXMLFormXLS.strCabeceraFicheroXML;
        strXML +=  "\n<"+ConstantesXMLPlantilla.strTagXLSTemplate+">";

        Iterator<DataSet> dataSetIt = alXLSTemplate.iterator();
        while(dataSetIt.hasNext()){
            strXML += dataSetIt.next().toXML();
        }

        strXML += "\n</"+ConstantesXMLPlantilla.strTagXLSTemplate+">";
        return strXML;
    }

    /**
     * Método que comprobarara si alguno de los dataset que contiene el XLSTemplate están asociado
     * a la hoja de Excel cuyo número de hoja es pasado por parámetro.
     *
     * @param sheetNumber int
     * @return boolean
     */
    public boolean contieneDataSet(int sheetNumber){
        // Only the sheet index is checked; datasets identified by name alone never count here.
        Iterator<DataSet> dataIt = alXLSTemplate.iterator();
        while(dataIt.hasNext()){
            Integer indice = dataIt.next().getSheetIndex();
            if( indice != null && indice.intValue() == sheetNumber) return true;
        }

        return false;
    }
    /**
     * Método que recuperará los datasets asociados a la hoja de Excel cuyo número de
     * hoja es pasado por parámetro.
     *
     * @param sheetNumber int
     * @return ArrayList de DataSet, o null si no hay ninguno
     */
    public ArrayList<DataSet> getDataSets(int sheetNumber){
        // Stays null until the first match, so callers must handle null instead of an empty list.
        ArrayList<DataSet> alResultDataset= null;
        Iterator<DataSet> dataIt = alXLSTemplate.iterator();
        DataSet data;
        while(dataIt.hasNext()){
            data = dataIt.next();
            Integer iDataSetSheetIndex = data.getSheetIndex();
            if( iDataSetSheetIndex != null && iDataSetSheetIndex.intValue() == sheetNumber){
                if( alResultDataset == null ) alResultDataset = new ArrayList<DataSet>();
                alResultDataset.add(data);
            }
        }
        return alResultDataset;
    }
    /**
     * Método que recuperará los datasets asociados a la hoja de Excel cuyo atributo sheetname
     * sea el expecificado por parámetro.
     *
     * @param sheetName String
     * @return ArrayList de DataSet, o null si no hay ninguno
     */
    public ArrayList<DataSet> getDataSets(String sheetName) throws Exception {
        // Null when no dataset matches; datasets without a sheetname are skipped.
        ArrayList<DataSet> alResultDataset= null;
        Iterator<DataSet> dataIt = alXLSTemplate.iterator();
        DataSet data;
        while(dataIt.hasNext()){
            data = dataIt.next();
            String strDataSetSheetName = data.getSheetName();
            try{
                // Pattern.matches needs the whole sheet name to match, so a pattern such as "Data"
                // does not match "Data2024" unless it is written as "Data.*".
                if( strDataSetSheetName != null &&  Pattern.matches(strDataSetSheetName, sheetName)){
                    if( alResultDataset == null ) alResultDataset = new ArrayList<DataSet>();
                    alResultDataset.add(data);
                }
            }
            catch(Exception e){
                throw new Exception("Patrón validación para sheetname '"+strDataSetSheetName+"' incorrecto "+e.getMessage());
            }
        }
        return alResultDataset;
    }

    /**
     * Método que recuperará los datasets asociados a la hoja de Excel cuyo atributo sheetname
     * sea el expecificado por parámetro o que estén asociados al número de hoja pasado por parámetro.
     *
     * @param sheetnumber Integer
     * @param sheetname String
     * @return ArrayList de DataSet, o null si no hay ninguno
     */
    public ArrayList<DataSet> getDataSets(Integer sheetnumber, String sheetname) throws Exception {
        // With both arguments null there is nothing to compare against, so no datasets are
        // returned.
        ArrayList<DataSet> datasetValidos = null;
        // When only one argument is given, the lookup falls back to the single-criterion version.
        if (sheetnumber == null && sheetname == null){
            return null;
        }
        else if (sheetnumber != null && sheetname == null){
            return getDataSets(sheetnumber.intValue());
        }
        else if (sheetnumber == null && sheetname != null){
            return getDataSets(sheetname);
        }
        else{
        // Si se llega aquí es porque ni sheetnumber ni sheetname son null
            boolean bAniadir = false;
            DataSet dt;

            // Each dataset is judged by the fields it defines: index alone, name alone, or both,
            // where both must agree. A dataset with neither never matches.
            Iterator<DataSet> datasetIt = alXLSTemplate.iterator();
            while (datasetIt.hasNext()){
                dt = datasetIt.next();
                bAniadir = false;
                // El dataset no tiene sheetname y sí índice, entonces me fijo en el índice
                if(dt.getSheetName() == null && dt.getSheetIndex() != null && dt.getSheetIndex().intValue() == sheetnumber.intValue() ){
                    bAniadir = true;
                }
                // El dataset no tiene indice y sí nombre, entonces compruebo el nombre de la hoja ->  prevalece.
                else if (dt.getSheetIndex() == null && dt.getSheetName() != null){
                    // Para comprobar nombres, tenemos que usar expresiones regulares -> Pattern.matches(Pattern)
                    try{
                        bAniadir = Pattern.matches(dt.getSheetName(),sheetname);
                    }
                    catch(Exception e){
                        throw new Exception("Patrón validación para sheetname '"+dt.getSheetName()+"' incorrecto "+e.getMessage());
                    }
                }
                // El dataset tiene ambos campos, comprobamos primero índice y luego patrón de hoja.
                else if(dt.getSheetIndex() != null && dt.getSheetName() != null &&
                   dt.getSheetIndex().intValue() == sheetnumber.intValue()){
                    try{
                        bAniadir = Pattern.matches(dt.getSheetName(),sheetname);
                    }
                    catch(Exception e){
                        // Aquí salta la excepción cuando el patrón de validación para el "sheetname"
                        // en el XML de configuración está mal hecho
                        throw new Exception("Patrón validación para sheetname '"+dt.getSheetName()+"' incorrecto "+e.getMessage());
                    }
                }
                // The result list is created on the first match only, so the method returns null
                // when nothing qualifies.
                if (bAniadir){
                    if(datasetValidos == null){
                        datasetValidos = new ArrayList<DataSet>();
                    }
                    datasetValidos.add(dt);
                }
            }// Fin bucle datasets
        }// Fin del else (no nulos)
        return datasetValidos;
    }

}
