/*
 * Checks how XLSTemplate selects datasets by sheet index, by sheet-name regex or by both, and how
 * an invalid regex is reported.
 */
package es.altenor.gestorXLS.modelo.plantillasXLS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class XLSTemplateTest {

	@Test
	public void getDataSetsPorIndicePorNombreYPorAmbos() throws Exception {
		DataSet soloIndice = new DataSet("0", null);
		DataSet soloNombre = new DataSet(null, "Dat.*");
		DataSet ambos = new DataSet("1", "Otra");
		XLSTemplate plantilla = new XLSTemplate();
		plantilla.addDataSet(soloIndice);
		plantilla.addDataSet(soloNombre);
		plantilla.addDataSet(ambos);

		// No match gives null rather than an empty list.
		assertEquals(Arrays.asList(soloIndice), plantilla.getDataSets(0));
		assertNull(plantilla.getDataSets(2));
		assertEquals(Arrays.asList(soloNombre), plantilla.getDataSets("Datos"));
		assertNull(plantilla.getDataSets("Resumen"));
		// With both arguments, datasets that define only one selector match on that one, and the
		// results keep insertion order. A dataset that defines both needs both to match, so (1,
		// "Resumen") gives null.
		assertEquals(Arrays.asList(soloIndice, soloNombre), plantilla.getDataSets(Integer.valueOf(0), "Datos"));
		assertEquals(Arrays.asList(ambos), plantilla.getDataSets(Integer.valueOf(1), "Otra"));
		assertNull(plantilla.getDataSets(Integer.valueOf(1), "Resumen"));
		assertNull(plantilla.getDataSets(null, null));

		// The bad regex is kept when added and only fails when a lookup by name compiles it; the
		// message names the pattern.
		plantilla.addDataSet(new DataSet(null, "(mal"));
		try {
			plantilla.getDataSets(Integer.valueOf(1), "Otra");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Patrón validación para sheetname '(mal' incorrecto"));
		}
	}
}
