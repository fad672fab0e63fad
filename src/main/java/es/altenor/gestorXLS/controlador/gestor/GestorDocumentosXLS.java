package es.altenor.gestorXLS.controlador.gestor;

import es.altenor.gestorXLS.controlador.gestor.constantes.ConstantesXLSPlantilla;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Gestor de documentos sobre la tecnologia POI
 */
public class GestorDocumentosXLS {

    /**
     * Carga un libro Excel (xls o xlsx) desde la ruta indicada
     *
     * @param rutaExcel
     *            La ruta concreta del libro Excel
     * @return El libro en el documento Excel
     * @throws Exception
     */
    public static Workbook cargarExcel(String rutaExcel) throws Exception {
        // The extension test ignores case. A path ending in neither .xls nor .xlsx returns null
        // instead of throwing.
        try {
            Workbook libroIn = null;

            if (rutaExcel.toLowerCase().endsWith(ConstantesXLSPlantilla.STR_EXT_XLS)) {
                // .xls is read through POIFS into HSSF, while .xlsx goes straight into XSSF.
                final POIFSFileSystem ficheroLibro = new POIFSFileSystem(new FileInputStream(rutaExcel));
                libroIn = new HSSFWorkbook(ficheroLibro);
            } else if (rutaExcel.toLowerCase().endsWith(ConstantesXLSPlantilla.STR_EXT_XLSX)) {
                libroIn = new XSSFWorkbook(new FileInputStream(rutaExcel));
            }

            return libroIn;
        } catch (final IOException e) {
            throw e;
        }
    }

    /**
     * Función que crea un documento XLS dependiendo de la extension del archivo
     * (xls o xlsx)
     *
     * @param rutaExcel
     *            La ruta concreta del libro Excel (con el archivo)
     * @return El libro Excel creado
     * @throws IOException
     */
    private static Workbook crearLibro(String rutaExcel) throws IOException {
        // The empty workbook is written to disk straight away, so the file exists before any sheet
        // is added.
        Workbook libroNuevo = null;

        // El documento se crea vacío
        if (rutaExcel.toLowerCase().endsWith(ConstantesXLSPlantilla.STR_EXT_XLS)) {
            libroNuevo = new HSSFWorkbook();
        } else if (rutaExcel.toLowerCase().endsWith(ConstantesXLSPlantilla.STR_EXT_XLSX)) {
            libroNuevo = new XSSFWorkbook();
        }

        GestorVirtualXLS.guardarLibro(libroNuevo, rutaExcel);

        return libroNuevo;
    }

    /**
     * Función para crear un documento XLS dependiendo de la extension del archivo
     * (xls o xlsx)
     *
     * @param rutaExcel
     *            Path con el archivo final
     * @return Libro abierto
     * @throws Exception
     */
    public static Workbook crearDocumentoExcel(String rutaExcel) throws Exception {
        try {
            final File ficheroExcel = new File(rutaExcel);

            // An existing file is opened with its content and is never overwritten here.
            if (ficheroExcel.exists()) {
                return cargarExcel(rutaExcel);
            } else {
                // El/Los documentos no existen y los crea el sistema.
                return crearLibro(rutaExcel);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Obtiene un array con los nombres de todas las hojas de un libro Excel
     * cargado desde la ruta indicada
     *
     * @param rutaExcel
     *            La ruta concreta del libro Excel
     * @return Array con los nombres de las hojas, o null si hay error
     */
    public static ArrayList<String> obtenerNombreHojasLibro(String rutaExcel) {
        // Any failure, including an unsupported extension, yields null rather than an empty list.
        try {

            final Workbook libro = GestorDocumentosXLS.cargarExcel(rutaExcel);
            return GestorVirtualXLS.obtenerListaNombreHojas(libro);

        } catch (final Exception e) {
            return null;
        }

    }
}
