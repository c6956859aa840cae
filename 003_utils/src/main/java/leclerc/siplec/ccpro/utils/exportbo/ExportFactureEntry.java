/*
 * Describes one row of the itf_oc_bo_factures custom table, built on CTEntry's field map. Each
 * setter writes one value into fields under the column-name constant of the same name, storing
 * enums as their names and the success flag as 1 or 0. Nothing reaches the table until save,
 * inherited from CTEntry, runs: it inserts the row and stores the new id when fields hold no id,
 * and updates the row otherwise. Values set after save stay only in the map until save runs again.
 */
package leclerc.siplec.ccpro.utils.exportbo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import leclerc.siplec.ccpro.utils.CTEntry;

import org.cyberix.service.custom.CustomTableService;

/**
 * An invoice exported to the BO, stored in itf_oc_bo_factures.
 *
 */
public class ExportFactureEntry extends CTEntry {

    /**
     * The table name returned by getCTName, which save passes to the custom table service for both
     * create and update.
     */
    public static final String CTNAME = "itf_oc_bo_factures";

    @Override
    public String getCTName() {
        return CTNAME;
    }

    /** Payment types, named as the platform's payment methods. */
    public enum METH_PAIMENT {CHECK, DIRECTDEBIT, WIRETRANSFER}

    /**
     * Client type, stored by type_client as its name.
     */
    public enum TYPECLIENT {SNRG, SUDC}

    /**
     * Fields of {@link #CTNAME} which are set via {@link CTEntry#fields}.
     *
     */
    public static final String dt_synchro_oc = "dt_synchro_oc";
    public static final String dtemi = "dtemi";
    public static final String dtperdeb = "dtperdeb";
    public static final String dtperfin = "dtperfin";
    public static final String export_success = "export_success";
    public static final String facture_id = "facture_id";
    public static final String idannulation = "idannulation";
    public static final String methpaiement = "methpaiement";
    public static final String mess_erreur = "mess_erreur";
    public static final String montant_ht = "montant_ht";
    public static final String montant_ttc = "montant_ttc";
    public static final String montant_tva = "montant_tva";
    /**
     * Line counts are BigInteger, so a caller holding an int or long must convert it first, e.g.
     * BigInteger.valueOf(3).
     */
    public static final String nblignesfraisoc = "nblignesfraisoc";
    public static final String nblignesfraisbo = "nblignesfraisbo";
    public static final String nblignesdet = "nblignesdet";
    public static final String nblignesprestation = "nblignesprestation";
    public static final String numero_facture = "numero_facture";
    public static final String accept_panonceau = "accept_panonceau";
    public static final String contrat_code = "contrat_code";
    public static final String type_client = "type_client";

    /**
     * The given map is kept, not copied, so the setters below also change the caller's map.
     */
    public ExportFactureEntry(CustomTableService customTableService, Map<String, Object> fields) {
        super(customTableService, fields);
    }

    public void dt_synchro_oc(Date value) {
        fields.put(dt_synchro_oc, value);
    }

    public void dtemi(Date value) {
        fields.put(dtemi, value);
    }

    public void dtperdeb(Date value) {
        fields.put(dtperdeb, value);
    }

    public void dtperfin(Date value) {
        fields.put(dtperfin, value);
    }

    /** stored as 1 (exported) or 0 (error) */
    public void export_success(boolean value) {
        fields.put(export_success, value ? 1 : 0);
    }

    /**
     * Identifiers are stored as BigInteger, which CTEntry.getBigInteger returns unchanged when the
     * value is read back.
     */
    public void facture_id(BigInteger value) {
        fields.put(facture_id, value);
    }

    public void idannulation(BigInteger value) {
        fields.put(idannulation, value);
    }

    public void methpaiement(METH_PAIMENT value) {
        // A null method leaves the key in fields with a null value rather than absent; otherwise
        // the name is stored, e.g. DIRECTDEBIT becomes "DIRECTDEBIT".
        fields.put(methpaiement, value == null ? null : value.name());
    }

    public void mess_erreur(String value) {
        fields.put(mess_erreur, value);
    }

    /**
     * Amounts are stored as given, with no rounding or change of scale.
     */
    public void montant_ht(BigDecimal value) {
        fields.put(montant_ht, value);
    }

    public void montant_ttc(BigDecimal value) {
        fields.put(montant_ttc, value);
    }

    public void montant_tva(BigDecimal value) {
        fields.put(montant_tva, value);
    }

    public void nblignesfraisoc(BigInteger value) {
        fields.put(nblignesfraisoc, value);
    }

    public void nblignesfraisbo(BigInteger value) {
        fields.put(nblignesfraisbo, value);
    }

    public void nblignesdet(BigInteger value) {
        fields.put(nblignesdet, value);
    }

    public void nblignesprestation(BigInteger value) {
        fields.put(nblignesprestation, value);
    }

    public void numero_facture(String value) {
        fields.put(numero_facture, value);
    }

    public void accept_panonceau(String value) {
        fields.put(accept_panonceau, value);
    }

    public void contrat_code(String value) {
        fields.put(contrat_code, value);
    }

    public void type_client(TYPECLIENT value) {
        // Converts the same way as methpaiement: SUDC is stored as "SUDC", and null stays null.
        fields.put(type_client, value == null ? null : value.name());
    }
}
