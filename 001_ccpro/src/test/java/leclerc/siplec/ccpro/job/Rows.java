/*
 * Builds database rows for the SEPA direct debit tests through one EntityManager, shared with the
 * platform booted once when the class loads. clean empties the payment tables in its own
 * transaction. The builders (templates, ca, inv, lot, item) persist through save, whose flush
 * needs a transaction the caller has already begun. Each builder returns the managed entity, so
 * later ones can link to it.
 */
package leclerc.siplec.ccpro.job;

import jakarta.persistence.EntityManager;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import org.cyberix.model.payments.*;
import org.cyberix.model.shared.Name;
import org.cyberix.standin.Platform;
import org.jboss.weld.environment.se.WeldContainer;

class Rows {
    static final WeldContainer C = Platform.boot();
    static final EntityManager em = Platform.entityManager();
    static final Timestamp SEND = ts("2024-03-04 10:00:00");

    static void clean() {
        // Detaches entities left from the previous test so none outlive the truncate.
        em.clear();
        em.getTransaction().begin();
        // restart identity resets the id sequences, and cascade also empties any table that
        // references these.
        em.createNativeQuery("truncate ar_payment_history_ao, ar_payment_history, ar_ddrequest_item, ar_ddrequest_lot, ar_ddrequest_builder, "
                + "ar_account_operation, ar_payment_method, ar_customer_account, ar_occ_template, ct_camt054_rejets restart identity cascade").executeUpdate();
        em.getTransaction().commit();
    }

    static Timestamp ts(String s) {
        return Timestamp.valueOf(s);
    }

    static <T> T save(T e) {
        em.persist(e);
        // Flushing at once writes the row, so its id is set and later queries see it.
        em.flush();
        return e;
    }

    static <T> List<T> all(Class<T> c) {
        // The simple class name serves as the JPQL entity name; ordering by id gives creation
        // order, so tests can index results in the order the rows were built.
        return em.createQuery("from " + c.getSimpleName() + " x order by x.id", c).getResultList();
    }

    static void templates() {
        for (String c : List.of("PAY_DDT", "REF_DDT")) {
            OCCTemplate t = new OCCTemplate();
            t.setCode(c);
            // PAY_DDT is the credit template used for payments, REF_DDT the debit template for
            // refunds.
            t.setOccCategory(c.equals("PAY_DDT") ? OperationCategoryEnum.CREDIT : OperationCategoryEnum.DEBIT);
            save(t);
        }
    }

    static CustomerAccount ca(String code, boolean mandate) {
        CustomerAccount ca = new CustomerAccount();
        ca.setCode(code);
        ca.setName(new Name());
        ca.getName().setFirstName("Jean");
        ca.getName().setLastName(code);
        save(ca);
        DDPaymentMethod pm = new DDPaymentMethod();
        pm.setCustomerAccount(ca);
        pm.setPreferred(true);
        pm.getBankCoordinates().setIban("FR7630001007941234567890185");
        // Without a mandate the method lacks its mandate identification, which the lot creation
        // counts as a KO item.
        pm.setMandateIdentification(mandate ? "M-" + code : null);
        pm.setMandateDate(SEND);
        ca.getPaymentMethods().add(save(pm));
        return ca;
    }

    static RecordedInvoice inv(CustomerAccount ca, String amount) {
        RecordedInvoice i = new RecordedInvoice();
        i.setCustomerAccount(ca);
        // The reference is built from the amount, so two invoices of one amount share it.
        i.setReference("INV" + amount);
        i.setAmount(new BigDecimal(amount));
        // Opens the invoice fully: unmatched amount equals the amount and matched is zero; item
        // takes its amount from the unmatched part.
        i.setUnMatchingAmount(i.getAmount());
        i.setMatchingAmount(BigDecimal.ZERO);
        i.setTransactionCategory(OperationCategoryEnum.DEBIT);
        i.setMatchingStatus(MatchingStatusEnum.O);
        i.setCollectionDate(ts("2024-03-01 00:00:00"));
        return save(i);
    }

    static DDRequestLOT lot(PaymentOrRefundEnum kind) {
        DDRequestBuilder b = new DDRequestBuilder();
        b.setCode("SEPA");
        DDRequestLOT l = new DDRequestLOT();
        l.setFileName("lot.xml");
        l.setSendDate(SEND);
        l.setPaymentOrRefundEnum(kind);
        // The builder is saved first so the lot refers to a persisted row.
        l.setDdRequestBuilder(save(b));
        return save(l);
    }

    static DDRequestItem item(DDRequestLOT lot, RecordedInvoice ao, String error) {
        DDRequestItem it = new DDRequestItem();
        it.setDdRequestLOT(lot);
        it.setAmount(ao.getUnMatchingAmount());
        it.setErrorMsg(error);
        it.getAccountOperations().add(ao);
        save(it);
        // Links the operation back to its item after the item has an id; the flush writes that
        // link.
        ao.setDdRequestItem(it);
        em.flush();
        return it;
    }
}
