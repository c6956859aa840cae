package leclerc.siplec.ccpro.utils.mediation;

import java.math.BigDecimal;
import java.util.Date;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.rating.EDR;

/**
 * Fills an EDR from a transaction detail: each setter writes one field of the EDR.
 *
 */
public class EDRDetail {

    public enum EDR_TYPE {AUTOFACT, REFACT}

    public enum TYPE_CLIENT {EMETTEUR, CLIENT_DIRECT}

    public final EDR edr;

    public EDRDetail(EDR edr) {
        this.edr = edr;
    }

    public void userId(String value) {
        edr.setAccessCode(value);
    }

    public void subscription(Subscription value) {
        edr.setSubscription(value);
    }

    public void trans_date(Date value) {
        edr.setEventDate(value);
    }

    public void prod_qtty(BigDecimal value) {
        edr.setQuantity(value);
    }

    // parameter1
    public void prod_id(String value) {
        edr.setParameter1(value);
    }

    // parameter2: TYPE_CLIENT name
    public void typeClient(TYPE_CLIENT value) {
        edr.setParameter2(value.name());
    }

    // parameter3: EDR_TYPE name
    public void edr_type(EDR_TYPE value) {
        edr.setParameter3(value.name());
    }

    // parameter4: management fee type, null when none
    public void frais_gestion(String value) {
        edr.setParameter4(value);
    }

    // parameter5: id of the ct_transaction_details row
    public void record_id(long value) {
        edr.setParameter5(String.valueOf(value));
    }

    // parameter6: unit price with tax, as plain decimal text
    public void prod_up_intax(BigDecimal value) {
        edr.setParameter6(value == null ? null : value.toPlainString());
    }

    // decimalParam1
    public void trans_det_tot_extax(BigDecimal value) {
        edr.setDecimalParam1(value);
    }

    // decimalParam2
    public void trans_det_tot_intax(BigDecimal value) {
        edr.setDecimalParam2(value);
    }

    // decimalParam3: BO tax id, read by DetailsTax.computeTaxes
    public void prod_vatrate_id(BigDecimal value) {
        edr.setDecimalParam3(value);
    }

    // decimalParam4
    public void prod_up_extax(BigDecimal value) {
        edr.setDecimalParam4(value);
    }
}
