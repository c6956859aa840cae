/*
 * Reads a JSON file whose comptes array holds CompteSiplec records, using a default mapper with no
 * date pattern set.
 */
package leclerc.siplec.ccpro.utils.comptes.structuresiplec;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class FileCompte {
	public CompteSiplec[] comptes;
	
	public static FileCompte ofFile(File file) throws IOException {
		return new ObjectMapper()
			.readerFor(FileCompte.class)
			.readValue(file);
	}

}
