/*
 * Parses a comptes file whose second account is an empty object, checking that such an entry is
 * still counted and not dropped or rejected.
 */
package leclerc.siplec.ccpro.utils.comptes.structuresiplec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCompteTest {

    @Test
    void comptesParsedFromFile(@TempDir Path dir) throws Exception {
        Path p = Files.writeString(dir.resolve("comptes.json"),
                "{\"comptes\":[{\"numero\":\"1\",\"raisonSociale\":\"X\",\"adresse\":{\"ville\":\"Y\"}},{}]}");
        assertEquals(2, FileCompte.ofFile(p.toFile()).comptes.length);
    }
}
