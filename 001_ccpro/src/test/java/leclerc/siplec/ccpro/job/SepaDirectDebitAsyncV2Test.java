/*
 * Drives SepaDirectDebitAsyncV2 through its two asynchronous steps, lot creation and payment
 * creation, against tables emptied before each test. setUp opens a transaction that stays open
 * while fixtures are built and the call runs. create and pay wait on the returned future, commit
 * and clear the context, so assertions read rows back from the database. A job instance marked
 * running lets payment creation work; the stopped-instance test marks it not running.
 */
package leclerc.siplec.ccpro.job;

import static leclerc.siplec.ccpro.job.Rows.*;
import static org.cyberix.model.payments.PaymentOrRefundEnum.PAYMENT;
import static org.cyberix.model.payments.PaymentOrRefundEnum.REFUND;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.payments.*;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.JobExecutionService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SepaDirectDebitAsyncV2Test {
    /**
     * Taken from the Weld container booted by Rows.
     */
    final SepaDirectDebitAsyncV2 bean = C.select(SepaDirectDebitAsyncV2.class).get();
    final JobExecutionService jobs = C.select(JobExecutionService.class).get();
    /**
     * Collects the counts and report of a payment run; its job instance is the one marked running
     * below.
     */
    final JobExecutionResultImpl res = new JobExecutionResultImpl();
    final JobInstance ji = new JobInstance();
    CustomerAccount ca;

    @BeforeEach
    void setUp() {
        clean();
        em.getTransaction().begin();
        templates();
        ca = ca("CA1", true);
        res.setJobInstance(ji);
        jobs.setRunning(ji, true);
    }

    @AfterEach
    void tearDown() {
        // A test failing before create or pay commits leaves the transaction open; rolling it back
        // keeps the next setUp from beginning inside it.
        if (em.getTransaction().isActive()) em.getTransaction().rollback();
        em.clear();
    }

    Map<String, Object> create(DDRequestLOT lot, AccountOperation... aos) throws Exception {
        // get blocks until the asynchronous creation ends and returns its result map.
        Map<String, Object> r = bean.launchAndForgetDDRequesltLotCreation(lot, List.of(aos), new Provider()).get();
        em.getTransaction().commit();
        em.clear();
        return r;
    }

    Map<String, Object> pay(boolean match, DDRequestItem... items) throws Exception {
        // Writes pending fixture changes before the call reads them.
        em.flush();
        Map<String, Object> r = bean.launchAndForgetPaymentCreation(List.of(items), match, PaymentStatusEnum.PENDING, res).get();
        em.getTransaction().commit();
        em.clear();
        return r;
    }

    static void amount(long expected, Object actual) {
        // compareTo ignores scale, so 50 and 50.00 match; the message shows the actual value.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual), "" + actual);
    }

    static void same(String expected, Date actual) {
        // Compares epoch milliseconds, since a Timestamp never equals a plain Date.
        assertEquals(ts(expected).getTime(), actual.getTime());
    }

    @Test
    void lotCreationCreatesAndLinksOneItemPerOperation() throws Exception {
        RecordedInvoice a = inv(ca, "20"), b = inv(ca, "30");
        DDRequestLOT l = lot(PAYMENT);
        Map<String, Object> r = create(l, a, b);
        // Lot creation reports its counts as Long values.
        assertEquals(2L, r.get("nbItemsOk"));
        assertEquals(0L, r.get("nbItemsKo"));
        // allErrors stays empty when every item is OK.
        assertEquals("", r.get("allErrors"));
        // 20 + 30 = 50.
        amount(50, r.get("totalAmount"));
        List<DDRequestItem> items = em.find(DDRequestLOT.class, l.getId()).getDdrequestItems();
        assertEquals(2, items.size());
        for (int i = 0; i < 2; i++) {
            DDRequestItem it = items.get(i);
            RecordedInvoice ao = i == 0 ? a : b;
            assertEquals(List.of(ao.getId()), it.getAccountOperations().stream().map(AccountOperation::getId).toList());
            assertNull(it.getErrorMsg());
            amount(i == 0 ? 20 : 30, it.getAmount());
            assertEquals(ao.getReference(), it.getReference());
            // The account name joins first and last name: "Jean" and the code CA1.
            assertEquals("Jean CA1", it.getBillingAccountName());
        }
    }

    @Test
    void operationWithMissingFieldIsCountedKoWithItsMessage() throws Exception {
        // CA2 has no mandate, so its invoice must give the KO item.
        RecordedInvoice ok = inv(ca, "20"), ko = inv(ca("CA2", false), "30");
        Map<String, Object> r = create(lot(PAYMENT), ok, ko);
        assertEquals(1L, r.get("nbItemsOk"));
        assertEquals(1L, r.get("nbItemsKo"));
        amount(20, r.get("totalAmount"));
        DDRequestItem bad = em.find(AccountOperation.class, ko.getId()).getDdRequestItem();
        assertNotNull(bad.getErrorMsg());
        // Each error message is followed by " ; " in allErrors.
        assertEquals(bad.getErrorMsg() + " ; ", r.get("allErrors"));
        // The KO item keeps its amount of 30, but only the OK 20 enters the total.
        amount(30, bad.getAmount());
    }

    @Test
    void paymentCreationCreatesOnePaymentAndHistoryPerItem() throws Exception {
        DDRequestLOT l = lot(PAYMENT);
        DDRequestItem i1 = item(l, inv(ca, "10"), null), i2 = item(l, inv(ca, "15"), null);
        Map<String, Object> r = pay(false, i1, i2);
        // Here nbItemsKo is an Integer; the run report is shown on failure.
        assertEquals(0, r.get("nbItemsKo"), res.getReport());
        amount(25, r.get("totalAmount"));
        assertEquals(2, res.getNbItemsCorrectlyProcessed());
        List<AutomatedPayment> ps = all(AutomatedPayment.class);
        List<PaymentHistory> hs = all(PaymentHistory.class);
        assertEquals(2, ps.size());
        assertEquals(2, hs.size());
        for (int i = 0; i < 2; i++) {
            DDRequestItem it = em.find(DDRequestItem.class, (i == 0 ? i1 : i2).getId());
            AutomatedPayment p = ps.get(i);
            PaymentHistory h = hs.get(i);
            // Payment references are "ddItem" followed by the item id.
            assertEquals("ddItem" + it.getId(), p.getReference());
            assertEquals("PAY_DDT", p.getCode());
            assertEquals(MatchingStatusEnum.O, p.getMatchingStatus());
            amount(i == 0 ? 10 : 15, p.getAmount());
            assertEquals(p.getId(), it.getAutomatedPayment().getId());
            assertEquals(p.getId(), h.getPayment().getId());
            assertEquals(PaymentStatusEnum.PENDING, h.getStatus());
            // The history holds the amount in cents: 10 gives 1000, 15 gives 1500.
            assertEquals(i == 0 ? 1000L : 1500L, h.getAmountCts());
            assertEquals(OperationCategoryEnum.CREDIT, h.getOperationCategory());
        }
    }

    @Test
    void erroredItemGetsErrorHistoryAndZeroAmountNoPayment() throws Exception {
        DDRequestLOT l = lot(PAYMENT);
        // One item carries an error message, one has a zero amount and one is ordinary.
        DDRequestItem bad = item(l, inv(ca, "10"), "IBAN missing"), zero = item(l, inv(ca, "0"), null), good = item(l, inv(ca, "15"), null);
        Map<String, Object> r = pay(false, bad, zero, good);
        // The errored item is not KO in the map but counted in res as processed with error; the
        // zero and the ordinary item make the 2 processed correctly, while only 15 enters the
        // total.
        assertEquals(0, r.get("nbItemsKo"));
        amount(15, r.get("totalAmount"));
        assertEquals(2, res.getNbItemsCorrectlyProcessed());
        assertEquals(1, res.getNbItemsProcessedWithError());
        assertEquals("IBAN missing\n", res.getReport());
        assertEquals(List.of("ddItem" + good.getId()), all(AutomatedPayment.class).stream().map(AccountOperation::getReference).toList());
        List<PaymentHistory> hs = all(PaymentHistory.class);
        assertEquals(3, hs.size());
        assertEquals(PaymentStatusEnum.ERROR, hs.get(0).getStatus());
        assertEquals(PaymentErrorTypeEnum.ERROR, hs.get(0).getErrorType());
        assertEquals("IBAN missing", hs.get(0).getErrorMessage());
        // The error history and the PENDING history of the zero item have no payment.
        assertNull(hs.get(0).getPayment());
        assertEquals(PaymentStatusEnum.PENDING, hs.get(1).getStatus());
        assertNull(hs.get(1).getPayment());
        assertNull(em.find(DDRequestItem.class, zero.getId()).getAutomatedPayment());
    }

    /**
     * man carries a manual representation by bob and one reject; camt has two rejects, created on
     * 03-14 then 03-13; plain has none.
     */
    @Test
    void collectionDateFromManualRepresentationElseLatestCamtRejectElseInvoice() throws Exception {
        DDRequestLOT l = lot(PAYMENT);
        RecordedInvoice man = inv(ca, "10"), camt = inv(ca, "11"), plain = inv(ca, "12");
        man.setCfValue("cf_repres_manuelle", 1L);
        man.setCfValue("cf_repres_manuelle_createur", "bob");
        camt.setCollectionDate(ts("2024-03-05 00:00:00"));
        plain.setCollectionDate(ts("2024-03-06 00:00:00"));
        CustomTableService cts = C.select(CustomTableService.class).get();
        // Each pair is an invoice and the representation date of a reject row for it.
        for (Object[] rj : new Object[][] {{man, "2024-03-12"}, {camt, "2024-03-14"}, {camt, "2024-03-13"}}) {
            cts.create("ct_camt054_rejets", Map.of("ao_invoice_id", ((AccountOperation) rj[0]).getId(), "date_representation", ts(rj[1] + " 00:00:00")));
        }
        DDRequestItem im = item(l, man, null), ic = item(l, camt, null), ip = item(l, plain, null);
        pay(false, im, ic, ip);
        List<AutomatedPayment> ps = all(AutomatedPayment.class);
        // The manual representation wins over its 03-12 reject: the send date of the lot,
        // 2024-03-04 10:00, and a due date at midnight of that day.
        same("2024-03-04 10:00:00", ps.get(0).getCollectionDate());
        same("2024-03-04 00:00:00", ps.get(0).getDueDate());
        assertEquals(1L, ps.get(0).getCfValue("cf_via_repres_manuelle"));
        assertEquals("bob", ps.get(0).getCfValue("cf_repres_manuelle_createur"));
        // Of camt's two rejects the payment takes 03-13, the one created last.
        same("2024-03-13 00:00:00", ps.get(1).getCollectionDate());
        assertNull(ps.get(1).getCfValue("cf_via_repres_manuelle"));
        // Without a reject, plain keeps its own collection date of 03-06.
        same("2024-03-06 00:00:00", ps.get(2).getCollectionDate());
        RecordedInvoice m = em.find(RecordedInvoice.class, man.getId());
        // The manual representation flag on the invoice is reset to 0 and its collection date set
        // to the send date.
        assertEquals(0L, m.getCfValue("cf_repres_manuelle"));
        same("2024-03-04 10:00:00", m.getCollectionDate());
        same("2024-03-04 00:00:00", em.find(DDRequestItem.class, im.getId()).getDueDate());
    }

    @Test
    void refundLotCreatesAutomatedRefund() throws Exception {
        DDRequestItem it = item(lot(REFUND), inv(ca, "10"), null);
        pay(false, it);
        // A refund lot creates no AutomatedPayment.
        assertTrue(all(AutomatedPayment.class).isEmpty());
        AutomatedRefund rf = all(AutomatedRefund.class).getFirst();
        assertEquals("ddItem" + it.getId(), rf.getReference());
        assertEquals("REF_DDT", rf.getCode());
        assertEquals(rf.getId(), em.find(DDRequestItem.class, it.getId()).getAutomatedRefund().getId());
        PaymentHistory h = all(PaymentHistory.class).getFirst();
        assertEquals(rf.getId(), h.getRefund().getId());
        // Refund history is DEBIT, as for the REF_DDT template.
        assertEquals(OperationCategoryEnum.DEBIT, h.getOperationCategory());
    }

    @Test
    void matchingLettersInvoiceAndPayment() throws Exception {
        RecordedInvoice i = inv(ca, "10");
        // With matching on, the invoice and its payment both end matched (L).
        pay(true, item(lot(PAYMENT), i, null));
        assertEquals(MatchingStatusEnum.L, em.find(RecordedInvoice.class, i.getId()).getMatchingStatus());
        assertEquals(MatchingStatusEnum.L, all(AutomatedPayment.class).getFirst().getMatchingStatus());
    }

    @Test
    void stoppedJobInstanceProcessesNothing() throws Exception {
        // Marked not running before the call, so no item is handled.
        jobs.setRunning(ji, false);
        Map<String, Object> r = pay(false, item(lot(PAYMENT), inv(ca, "10"), null));
        assertEquals(0, r.get("nbItemsKo"));
        amount(0, r.get("totalAmount"));
        assertEquals(0, res.getNbItemsCorrectlyProcessed() + res.getNbItemsProcessedWithError());
        assertTrue(all(Payment.class).isEmpty());
        assertTrue(all(PaymentHistory.class).isEmpty());
    }

    @Test
    void failingItemIsCountedKoLeavesNoPaymentAndTheRunGoesOn() throws Exception {
        DDRequestLOT l = lot(PAYMENT);
        RecordedInvoice matched = inv(ca, "20");
        // Already matched before its item is built, so matching this invoice fails.
        matched.setMatchingStatus(MatchingStatusEnum.L);
        DDRequestItem a = item(l, inv(ca, "10"), null), b = item(l, matched, null), c = item(l, inv(ca, "15"), null);
        Map<String, Object> r = pay(true, a, b, c);
        // Only b fails; a and c are still handled, totalling 10 + 15 = 25.
        assertEquals(1, r.get("nbItemsKo"));
        amount(25, r.get("totalAmount"));
        assertEquals(2, res.getNbItemsCorrectlyProcessed());
        assertEquals(1, res.getNbItemsProcessedWithError());
        assertTrue(em.find(DDRequestItem.class, b.getId()).getErrorMsg().endsWith(" is already matched"), b.getErrorMsg());
        List<AutomatedPayment> ps = all(AutomatedPayment.class);
        assertEquals(List.of("ddItem" + a.getId(), "ddItem" + c.getId()), ps.stream().map(AccountOperation::getReference).toList());
        assertTrue(ps.stream().allMatch(p -> p.getMatchingStatus() == MatchingStatusEnum.L));
        assertEquals(2, all(PaymentHistory.class).size());
    }
}
