package leclerc.siplec.ccpro.utils;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.standin.Platform;
import org.jboss.weld.environment.se.WeldContainer;

public final class Rows {
    /**
     * Static initialisers run on first use of Rows, so every test class in the JVM shares one
     * container and database.
     */
    public static final WeldContainer C = Platform.boot();
    public static final EntityManager EM = Platform.entityManager();
    public static final CustomTableService CTS = C.select(CustomTableService.class).get();

    public static void clean(String tables) {
        // Rolls back a transaction left open by an earlier failure, so that the begin inside tx
        // does not meet an active transaction.
        if (EM.getTransaction().isActive()) EM.getTransaction().rollback();
        // Detaches cached entities, so later finds read the truncated tables and not stale
        // instances.
        EM.clear();
        // tables is a comma-separated list placed directly into the statement; RESTART IDENTITY
        // resets generated ids and CASCADE also empties tables that reference these.
        tx(() -> EM.createNativeQuery("TRUNCATE " + tables + " RESTART IDENTITY CASCADE").executeUpdate());
    }

    /**
     * Commits only when r returns normally; if r throws, the transaction stays open until the next
     * clean rolls it back.
     */
    static void tx(Runnable r) {
        EM.getTransaction().begin();
        r.run();
        EM.getTransaction().commit();
    }

    public static <T> T persist(T e) {
        tx(() -> EM.persist(e));
        return e;
    }

    public static Tax tax(String code) {
        Tax t = new Tax();
        t.setCode(code);
        return persist(t);
    }

    /** Wallet operation whose EDR carries the BO tax id, reloaded as the platform hands it. */
    public static WalletOperation wo(long taxBoId) {
        // The BO tax id goes into decimalParam3 of the EDR, where computeTaxes reads it.
        EDR edr = new EDR();
        edr.setDecimalParam3(BigDecimal.valueOf(taxBoId));
        WalletOperation wo = new WalletOperation();
        wo.setEdr(persist(edr));
        persist(wo);
        // Clearing before find makes the returned operation a fresh load from the database, with
        // its EDR reached the way the platform reaches it, not the instance built above.
        EM.clear();
        return EM.find(WalletOperation.class, wo.getId());
    }

    /**
     * Creates one ct_tax_bo row that maps a BO tax id to three tax codes, one per party; null
     * codes are put into the map as they are.
     */
    public static void taxBo(long id, String client, String emetteur, String accepteur) {
        Map<String, Object> m = new HashMap<>();
        m.put("pftvx_id", id);
        m.put("taxcodeclient", client);
        m.put("taxcodeemetteur", emetteur);
        m.put("taxcodeaccepteur", accepteur);
        CTS.create("ct_tax_bo", m);
    }
}
