/*
 * Wraps one row of the ct_transaction_details custom table, kept as the inherited fields map of
 * column name to raw value. It gives typed getters over the BO columns and setters for the billing
 * outcome columns. Enum-valued columns are stored as the constant's name and turned back with
 * valueOf, with a missing value read as null. Setters only put values into the in-memory map.
 * findByEDR works the other way: it finds the row that points at a given EDR through either the
 * accepteur or the client EDR column.
 */
package leclerc.siplec.ccpro.utils.mediation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;

import leclerc.siplec.ccpro.utils.CTEntry;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.custom.CustomTableService;

/**
 * A transaction detail received from the BO, stored in ct_transaction_details. It is billed twice: to the
 * accepteur (autofact EDR) and to the client (refact EDR).
 *
 */
public class TransactionDetail extends CTEntry {

    /**
     * Table name returned by getCTName and queried by findByEDR.
     */
    public static final String CTNAME = "ct_transaction_details";

    @Override
    public String getCTName() {
        return CTNAME;
    }

    /**
     * Billing progress of one side, autofact or refact, stored as the constant's name; renaming a
     * constant makes valueOf throw IllegalArgumentException on rows saved under the old name.
     */
    public enum FACTU_STATUS {A_TRAITER, TRAITE, ERREUR, EXPORTE}

    /**
     * Names which side and which step failed; both sides write the same code_erreur column, so a
     * later code replaces an earlier one.
     */
    public enum CODE_ERREUR {ACCESS_AUTOFACT, OFFRE_AUTOFACT, ACCESS_REFACT, OFFRE_REFACT}

    /** BO table the detail is returned to once invoiced. */
    public enum TABLE_RETOUR {TRANSACTION, TRANSACTION_DETAIL}

    /**
     * Fields of {@link #CTNAME} which are set via {@link CTEntry#fields} and
     * read by corresponding methods.
     *
     */
    public static final String trans_id = "trans_id";
    public static final String trans_det_id = "trans_det_id";
    public static final String table_retour = "table_retour";
    public static final String trans_date = "trans_date";
    public static final String accep_code = "accep_code";
    public static final String emet_code = "emet_code";
    public static final String conca_id = "conca_id";
    public static final String badge_libert_id = "badge_libert_id";
    public static final String badge_eurotoll_id = "badge_eurotoll_id";
    public static final String is_station_pref = "is_station_pref";
    public static final String prod_id = "prod_id";
    public static final String prod_fam_id = "prod_fam_id";
    public static final String prod_tva_id = "prod_tva_id";
    public static final String prod_qtty = "prod_qtty";
    public static final String prix_unit_ht = "prix_unit_ht";
    public static final String prix_unit_ttc = "prix_unit_ttc";
    public static final String prix_tot_ht = "prix_tot_ht";
    public static final String prix_tot_ttc = "prix_tot_ttc";
    /**
     * Read through status(...) and written by the FACTU_STATUS setters, always as enum names.
     */
    public static final String statut_autofact = "statut_autofact";
    public static final String statut_refact = "statut_refact";
    public static final String code_erreur = "code_erreur";
    /**
     * Holds the autofact EDR id; findByEDR filters on this column when accepteur is true.
     */
    public static final String edr_accep = "edr_accep";
    /**
     * Holds the refact EDR id; findByEDR filters on this column when accepteur is false.
     */
    public static final String edr_client = "edr_client";
    public static final String fact_autofact_code = "fact_autofact_code";
    public static final String fact_refact_code = "fact_refact_code";

    public TransactionDetail(CustomTableService customTableService, Map<String, Object> fields) {
        super(customTableService, fields);
    }

    public BigInteger trans_id() {
        return getBigInteger(trans_id);
    }

    public BigInteger trans_det_id() {
        return getBigInteger(trans_det_id);
    }

    /**
     * Stored as text: null when absent, IllegalArgumentException from valueOf when the text is not
     * a TABLE_RETOUR name.
     */
    public TABLE_RETOUR table_retour() {
        String value_s = (String) fields.get(table_retour);
        return value_s == null ? null : TABLE_RETOUR.valueOf(value_s);
    }

    public Date trans_date() {
        return (Date) fields.get(trans_date);
    }

    public String accep_code() {
        return (String) fields.get(accep_code);
    }

    /**
     * Numeric id columns go through CTEntry.getBigInteger rather than a direct cast.
     */
    public BigInteger emet_code() {
        return getBigInteger(emet_code);
    }

    public BigInteger conca_id() {
        return getBigInteger(conca_id);
    }

    public BigInteger badge_libert_id() {
        return getBigInteger(badge_libert_id);
    }

    public BigInteger badge_eurotoll_id() {
        return getBigInteger(badge_eurotoll_id);
    }

    /**
     * Plain cast: null when the column is absent, ClassCastException if the stored value is not a
     * Boolean.
     */
    public Boolean is_station_pref() {
        return (Boolean) fields.get(is_station_pref);
    }

    public BigInteger prod_id() {
        return getBigInteger(prod_id);
    }

    public BigInteger prod_fam_id() {
        return getBigInteger(prod_fam_id);
    }

    public BigInteger prod_tva_id() {
        return getBigInteger(prod_tva_id);
    }

    public BigDecimal prod_qtty() {
        return (BigDecimal) fields.get(prod_qtty);
    }

    public BigDecimal prix_unit_ht() {
        return (BigDecimal) fields.get(prix_unit_ht);
    }

    public BigDecimal prix_unit_ttc() {
        return (BigDecimal) fields.get(prix_unit_ttc);
    }

    public BigDecimal prix_tot_ht() {
        return (BigDecimal) fields.get(prix_tot_ht);
    }

    public BigDecimal prix_tot_ttc() {
        return (BigDecimal) fields.get(prix_tot_ttc);
    }

    public FACTU_STATUS statut_autofact() {
        return status(statut_autofact);
    }

    /**
     * Stores value.name(), so a null argument throws NullPointerException before the map is
     * changed.
     */
    public void statut_autofact(FACTU_STATUS value) {
        fields.put(statut_autofact, value.name());
    }

    public FACTU_STATUS statut_refact() {
        return status(statut_refact);
    }

    public void statut_refact(FACTU_STATUS value) {
        fields.put(statut_refact, value.name());
    }

    /**
     * Shared reader for both status columns. For example, a stored "TRAITE" gives
     * FACTU_STATUS.TRAITE and a missing value gives null.
     */
    private FACTU_STATUS status(String field) {
        String value_s = (String) fields.get(field);
        return value_s == null ? null : FACTU_STATUS.valueOf(value_s);
    }

    public void code_erreur(CODE_ERREUR value) {
        fields.put(code_erreur, value.name());
    }

    /**
     * Stored as given; findByEDR later matches this column against edr.getId().
     */
    public void edr_accep(BigInteger value) {
        fields.put(edr_accep, value);
    }

    public void edr_client(BigInteger value) {
        fields.put(edr_client, value);
    }

    public void fact_autofact_code(String value) {
        fields.put(fact_autofact_code, value);
    }

    public void fact_refact_code(String value) {
        fields.put(fact_refact_code, value);
    }

    /** @return the detail whose accepteur (autofact) or client (refact) EDR is this EDR, or null */
    public static TransactionDetail findByEDR(CustomTableService customTableService, EDR edr, boolean accepteur) {
        // Filters on one column only: edr_accep when accepteur is true, otherwise edr_client, with
        // the EDR's id as the value.
        List<Map<String, Object>> entries = customTableService.list(CTNAME,
                new PaginationConfiguration(Map.of(accepteur ? edr_accep : edr_client, edr.getId())));
        // Only the first matching row is wrapped and any further matches are ignored; no match
        // gives null.
        return entries.isEmpty() ? null : new TransactionDetail(customTableService, entries.get(0));
    }
}
