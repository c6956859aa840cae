/*
 * Wraps one row of the ct_cashontime_file custom table as a CTEntry, keeping column values in the
 * inherited fields map under the string-constant keys. Each getter and setter pair reads or writes
 * one key. The second constructor builds a new row from a file name, return text, processing date
 * and optional error. finhdById loads an existing row by id. Error kinds are stored as the enum
 * constant's name and turned back into constants on read.
 */
package leclerc.siplec.ccpro.utils.cashontime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import leclerc.siplec.ccpro.utils.CTEntry;
import leclerc.siplec.ccpro.utils.logilec.generated.InvoiceManagerReport;

import org.cyberix.service.custom.CustomTableService;

public class CashOnTime_File extends CTEntry {

    public static final String CTNAME = "ct_cashontime_file";
    /**
     * Kept on the object rather than in fields, so it is not part of the row's column values.
     */
    private boolean hasValidExtension;

    @Override
    public String getCTName() {
        return CTNAME;
    }

    /**
     * Kinds of rejection for a received file; each constant returns a fixed French message and
     * ignores the document argument.
     */
    public enum ERREUR_FICHIER {
        ERREUR_DUPLICATION {
            @Override
            public String message(InvoiceManagerReport document) {
                return "le fichier à traiter est déjà présent dans in_process/ ou archive/";
            }
        }, ERREUR_FORMAT {
            @Override
            public String message(InvoiceManagerReport document) {
                return "erreur de format, par exemple le fichier reçu est en v10 alors que la v2 est attendue";
            }
        }, ERREUR_ENTETE {
            @Override
            public String message(InvoiceManagerReport document) {
                return "erreur de format, le fichier ne commence pas par une ligne de paiement";
            }
        }, ERREUR_NOT_OK {
            @Override
            public String message(InvoiceManagerReport document) {
                return "La valeur GlobalReturnCode est non OK";
            }
        }, ERREUR_CUSTOMER_ACCOUNT {
            @Override
            public String message(InvoiceManagerReport document) {
                return "Un des customer account n'existe pas";
            }
        }, MATCHING_ERROR {
            @Override
            public String message(InvoiceManagerReport document) {
                return "Une erreur a été détéctée lors de l'opération de lettrage";
            }
        };

        public abstract String message(InvoiceManagerReport document);

    }

    /**
     * Fields of {@link #CTNAME} which are set via {@link CTEntry#fields} and
     * read by corresponding methods.
     *
     */
    public static final String filename = "filename";
    public static final String dateTraitement = "date_traitement";
    public static final String retour = "retour";
    public static final String num_facture = "num_facture";
    public static final String erreurFichier = "erreurFichier";

    public CashOnTime_File(CustomTableService customTableService, Map<String, Object> fields) {
        super(customTableService, fields);
    }

    /**
     * Starts from an empty HashMap, so numFacture stays unset; a null error still puts the key
     * with a null value.
     */
    public CashOnTime_File(CustomTableService customTableService, String nomFichier, String retour, Date now,
            ERREUR_FICHIER erreurFichier) {
        this(customTableService, new HashMap<>());
        filename(nomFichier);
        retour(retour);
        dateTraitement(now);
        erreurFichier(erreurFichier);

    }

    public String filename() {
        // Returns null when the key is absent; a value of another type fails the cast with
        // ClassCastException, as in the other getters.
        return (String) fields.get(filename);
    }

    public void filename(String value) {
        fields.put(filename, value);
    }

    public Date dateTraitement() {
        return (Date) fields.get(dateTraitement);
    }

    public void dateTraitement(Date value) {
        fields.put(dateTraitement, value);
    }

    public String retour() {
        return (String) fields.get(retour);
    }

    public void retour(String value) {
        fields.put(retour, value);
    }

    public String numFacture() {
        return (String) fields.get(num_facture);
    }

    public void numFacture(String value) {
        fields.put(num_facture, value);
    }

    public ERREUR_FICHIER erreurFichier() {
        // For example the stored text ERREUR_FORMAT becomes ERREUR_FORMAT again; text matching no
        // constant makes valueOf throw IllegalArgumentException.
        String value_s = (String) fields.get(erreurFichier);
        return value_s == null ? null
                : ERREUR_FICHIER.valueOf(value_s);
    }

    public void erreurFichier(ERREUR_FICHIER state) {
        // The name is stored rather than the constant, so the row holds plain text that
        // erreurFichier() can convert back.
        fields.put(erreurFichier, state == null ? null
                : state.name());
    }

    public static CashOnTime_File finhdById(CustomTableService customTableService, long id) {
        // A null map, meaning no row has that id, yields null instead of an entry.
        Map<String, Object> map = customTableService.findById(CTNAME, id);
        return map == null ? null : new CashOnTime_File(customTableService, map);
    }

    public boolean isHasValidExtension() {
        return hasValidExtension;
    }

    public void setHasValidExtension(boolean hasValidExtension) {
        this.hasValidExtension = hasValidExtension;
    }

}
