/*
 * Shared fixtures for the bean tests: booting the platform once, one EntityManager and the custom
 * table service. clean empties the listed tables through a pool connection; tx runs a block in an
 * EntityManager transaction, then commits and clears. The builders persist entity graphs with p,
 * which does not flush, so setters called after p are written when the enclosing transaction
 * commits; they are meant to run inside tx.
 */
package leclerc.siplec.ccpro.beans;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import leclerc.siplec.ccpro.utils.scripts.JobScript.JobContext;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.admin.Currency;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.*;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.Name;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.standin.Platform;
import org.jboss.weld.environment.se.WeldContainer;

public class Rows {
    public static final WeldContainer C = Platform.boot();
    public static final EntityManager em = Platform.entityManager();
    /**
     * Static fields initialise in order, so the container C exists before bean is called here.
     */
    public static final CustomTableService cts = bean(CustomTableService.class);
    /**
     * Every table emptied by clean, in one truncate statement.
     */
    static final String TABLES = "adm_currency, ar_customer_account, ar_payment_method, billing_accounting_article, "
            + "billing_billing_account, billing_invoice, billing_invoice_line, billing_invoice_type, billing_one_shot_charge_inst, "
            + "billing_rated_transaction, billing_recurring_charge_inst, billing_service_instance, billing_subscription, billing_tax, "
            + "billing_trading_currency, billing_user_account, billing_wallet_operation, cat_calendar, cat_calendar_days, "
            + "cat_offer_template, cat_one_shot_charge_template, crm_customer, crm_customer_category, crm_provider, crm_seller, "
            + "ct_energeo_prodgestion, ct_export_logilec, ct_operation_manuelle, ct_tax_bo, ct_transaction_details, itf_oc_bo_details, "
            + "itf_oc_bo_factures, itf_oc_bo_fraisbo, itf_oc_bo_fraisoc, itf_oc_bo_prestations, med_access, rating_edr";

    public static <T> T bean(Class<T> c) { return C.select(c).get(); }

    public static void clean() throws Exception {
        // Drops a transaction a failing test left open, and every managed entity.
        if (em.getTransaction().isActive()) em.getTransaction().rollback();
        em.clear();
        // Attempts are one second apart; the seventh failure (i = 6) is rethrown.
        for (int i = 0; ; i++) {
            try (var c = Platform.pool().getConnection(); var s = c.createStatement()) {
                // restart identity resets the id sequences, and cascade also empties tables
                // referencing these.
                s.execute("truncate " + TABLES + " restart identity cascade");
                return;
            } catch (SQLException e) {
                if (i > 5) throw e;
                Thread.sleep(1000);
            }
        }
    }

    public static void tx(Runnable r) {
        em.getTransaction().begin();
        r.run();
        em.getTransaction().commit();
        // Clearing after commit makes later reads come from the database.
        em.clear();
    }

    public static <T> T p(T e) { em.persist(e); return e; }

    /**
     * The code is set before persisting.
     */
    public static <T extends BusinessEntity> T code(T e, String code) { e.setCode(code); return p(e); }

    /**
     * Clears first, so the entity is read from the database rather than a cached instance; this
     * detaches every other entity too.
     */
    public static <T> T find(Class<T> c, Long id) { em.clear(); return em.find(c, id); }

    public static long count(String entity) {
        // The entity name goes straight into JPQL; count returns a Long.
        return (Long) em.createQuery("select count(e) from " + entity + " e").getSingleResult();
    }

    public static Date d(String s) {
        // Parses to local midnight; a bad string is rethrown as IllegalArgumentException.
        try { return new SimpleDateFormat("yyyy-MM-dd").parse(s); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Takes alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
        // fails on the missing value, and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Returns the id of the created row.
     */
    public static Long ct(String table, Object... kv) { return cts.create(table, map(kv)); }

    public static List<Map<String, Object>> rows(String table) { return cts.list(table); }

    /**
     * The call runs at once on a context around a new result, which is returned for checks on its
     * counts and report.
     */
    public static JobExecutionResultImpl job(Consumer<JobContext> call) {
        JobExecutionResultImpl r = new JobExecutionResultImpl();
        call.accept(new JobContext(r));
        return r;
    }

    static Address addr() {
        Address a = new Address();
        a.setAddress1("1 rue du Port");
        a.setCity("Paris");
        a.setZipCode("75001");
        return a;
    }

    /** customer of that category (CF cf_cus_pub_prive = pub), seller SIPLEC, account with a preferred CHECK method, billing account */
    public static BillingAccount ba(String code, String cat, String baCode, String pub) {
        // Each call persists its own currency, trading currency and seller, so two accounts get
        // two sellers coded SIPLEC.
        Currency cur = p(new Currency());
        cur.setCurrencyCode("EUR");
        TradingCurrency tc = p(new TradingCurrency());
        tc.setCurrency(cur);
        Seller s = code(new Seller(), "SIPLEC");
        s.setAddress(addr());
        s.setVatNo("FR01");
        s.setTradingCurrency(tc);
        s.setCfValue("cf_sel_desc1", "SIPLEC");
        Customer c = code(new Customer(), code);
        c.setCustomerCategory(code(new CustomerCategory(), cat));
        c.setSeller(s);
        c.setAddress(addr());
        c.setVatNo("FR02");
        Name n = new Name();
        n.setLastName("Client " + code);
        c.setName(n);
        c.setCfValue("cf_cus_pub_prive", pub);
        c.setCfValue("cf_cus_siret_chorus", "12345678900011");
        // The customer account code is the customer code plus "-CA".
        CustomerAccount ca = code(new CustomerAccount(), code + "-CA");
        ca.setCustomer(c);
        PaymentMethod pm = p(new PaymentMethod());
        pm.setPaymentType(PaymentMethodEnum.CHECK);
        pm.setPreferred(true);
        pm.setCustomerAccount(ca);
        // Adding to the list lets invoice find the method with getFirst.
        ca.getPaymentMethods().add(pm);
        BillingAccount ba = code(new BillingAccount(), baCode);
        ba.setCustomerAccount(ca);
        return ba;
    }

    /** VALIDATED COM invoice of January 2024, paid by the account's method when pm */
    public static Invoice invoice(BillingAccount ba, String num, boolean pm) {
        Invoice i = code(new Invoice(), num);
        i.setInvoiceNumber(num);
        i.setStatus(InvoiceStatusEnum.VALIDATED);
        i.setBillingAccount(ba);
        // Each invoice persists its own "COM" invoice type.
        i.setInvoiceType(code(new InvoiceType(), "COM"));
        i.setInvoiceDate(d("2024-02-01"));
        i.setStartDate(d("2024-01-01"));
        i.setEndDate(d("2024-01-31"));
        // When pm is true, the invoice takes the account's first method, the CHECK one made by ba.
        if (pm) i.setPaymentMethod(ba.getCustomerAccount().getPaymentMethods().getFirst());
        // 10 without tax plus 2 of tax gives 12.
        i.setAmountWithoutTax(BigDecimal.TEN);
        i.setAmountTax(BigDecimal.TWO);
        i.setAmountWithTax(new BigDecimal(12));
        return i;
    }

    /** invoice line of that cf_line_type with its rated transaction and wallet operation */
    public static WalletOperation line(Invoice inv, String type, Tax tax, EDR edr, Subscription sub) {
        // Each line persists its own article, coded "ART-" plus the type, with its line type in
        // cf_line_type.
        AccountingArticle a = code(new AccountingArticle(), "ART-" + type);
        a.setCfValue("cf_line_type", type);
        a.setAnalyticCode1("EAN" + type);
        a.setAnalyticCode3("12");
        a.setDescription("article " + type);
        InvoiceLine l = p(new InvoiceLine());
        l.setInvoice(inv);
        l.setAccountingArticle(a);
        l.setLabel("ligne " + type);
        l.setQuantity(BigDecimal.ONE);
        l.setTaxRate(new BigDecimal(20));
        l.setAmountWithoutTax(BigDecimal.TEN);
        l.setAmountTax(BigDecimal.TWO);
        // The chain runs wallet operation to rated transaction to invoice line to invoice; the
        // returned wallet operation is its far end.
        RatedTransaction rt = p(new RatedTransaction());
        rt.setInvoiceLine(l);
        WalletOperation w = p(new WalletOperation());
        w.setRatedTransaction(rt);
        w.setTax(tax);
        w.setEdr(edr);
        w.setSubscription(sub);
        w.setDescription("frais " + type);
        w.setUnitAmountWithoutTax(BigDecimal.TEN);
        w.setUnitAmountWithTax(new BigDecimal(12));
        w.setAmountTax(BigDecimal.TWO);
        return w;
    }

    public static void provider() {
        Provider p = code(new Provider(), "PRV");
        p.setCfValue("cf_prv_gln_siplec", "3000000000001");
        p.setCfValue("cf_prv_gln_logilec", "3000000000002");
        // IBAN and BIC are kept with their spaces, as given.
        p.getBankCoordinates().setIban("FR76 3000 1007 9412 3456 7890 185");
        p.getBankCoordinates().setBic("BDFE FRPP XXX");
    }

    public static Subscription sub(String code, String offer) {
        // Each call persists an ACTIVE subscription and a new offer template under the given code.
        Subscription s = code(new Subscription(), code);
        s.setStatus(SubscriptionStatusEnum.ACTIVE);
        s.setOffer(code(new OfferTemplate(), offer));
        return s;
    }
}
