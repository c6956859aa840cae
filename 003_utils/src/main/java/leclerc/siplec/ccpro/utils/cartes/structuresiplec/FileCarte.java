/*
 * Reads a JSON file whose cartes array holds CarteSiplec records, building a fresh mapper per call
 * with the same day-first date pattern, so no lock is needed.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class FileCarte {
	
	public CarteSiplec[] cartes;
	
	public static FileCarte ofFile(File file) throws IOException {
		ObjectMapper om = new ObjectMapper();
		om.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
		return om.readerFor(FileCarte.class).readValue(file);
	}

}
