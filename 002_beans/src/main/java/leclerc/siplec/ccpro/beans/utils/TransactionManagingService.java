package leclerc.siplec.ccpro.beans.utils;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.transaction.UserTransaction;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.BaseEntity;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.custom.CustomTableService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the bean-managed services: rows handled one by one, each committed on its own, so a
 * failing row loses only its own work (the batch sizes the callers give only page the reads).
 * The transaction is begun before init and again right after each commit or rollback.
 */
public abstract class TransactionManagingService {

    public static final String ROOT_DIR_PROPERTY = "providers.rootDir";

    protected Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    protected EntityManager entityManager;
    @Inject
    protected ProviderService providerService;
    @Inject
    protected UserTransaction userTransaction;
    @Inject
    protected ParamBeanFactory paramBeanFactory;
    @Inject
    private CustomTableService ctService;

    /** directory under the platform files root, created when missing; null (and message to onError) on failure */
    protected File requireDir(String path, Consumer<String> onError) {
        return requireDir(new File(paramBeanFactory.getInstance().getProperty(ROOT_DIR_PROPERTY, "./files")), path, onError);
    }

    protected File requireDir(File parentDir, String name, Consumer<String> onError) {
        File dir = new File(parentDir, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            onError.accept("impossible de créer le répertoire " + dir.getAbsolutePath());
            return null;
        }
        return dir;
    }

    protected <E extends BaseEntity> void execOnEntity(JobScript.JobContext jobContext, PersistenceService<E> service, Map<String, Object> filters,
                                                       BiFunction<JobScript.JobContext, E, HandlingResult> handler, int saveEvery,
                                                       Predicate<JobScript.JobContext> init) {
        exec(() -> {
            if (init != null && !init.test(jobContext)) return;
            List<E> rows = service.list(new PaginationConfiguration(filters));
            for (E row : rows) {
                // a rollback clears the persistence context: take the row again then
                handle(jobContext, row.getId(),
                        () -> handler.apply(jobContext, entityManager.contains(row) ? row : service.findById(row.getId())));
            }
        }, e -> jobContext.reportKO(message(e)));
    }

    protected void execOnCT(JobScript.JobContext jobContext, String table, Map<String, Object> filters,
                            BiFunction<JobScript.JobContext, Map<String, Object>, HandlingResult> handler, int windowSize,
                            Predicate<JobScript.JobContext> init) {
        exec(() -> {
            if (init != null && !init.test(jobContext)) return;
            Map<String, Object> windowFilters = new HashMap<>(filters);
            List<Map<String, Object>> rows;
            do {
                // by id, from past the last row read: rows left in their status are not read twice
                rows = ctService.list(table, new PaginationConfiguration(0, windowSize, windowFilters));
                for (Map<String, Object> row : rows) {
                    long id = ((Number) row.get("id")).longValue();
                    windowFilters.put("fromRange id", id + 1);
                    handle(jobContext, id, () -> handler.apply(jobContext, row));
                }
            } while (rows.size() >= windowSize);
        }, e -> jobContext.reportKO(message(e)));
    }

    /** one row: commits its work, then reports its result; a throwing row rolls back its own work alone */
    private void handle(JobScript.JobContext jobContext, Object id, Supplier<HandlingResult> call) {
        try {
            HandlingResult result = call.get();
            commit();
            begin();
            if (result.isSuccess()) jobContext.reportOK();
            else if (result.isError()) jobContext.reportKO(result.error);
        } catch (Exception e) {
            log.error("row " + id, e);
            resetPoint(jobContext);
            jobContext.reportKO("id " + id + " : " + message(e));
        }
    }

    protected void exec(Runnable body) {
        exec(body, e -> log.error("transaction rolled back", e));
    }

    /** body in its own transaction, committed; an exception rolls it back and goes to onError */
    protected void exec(Runnable body, Consumer<Exception> onError) {
        try {
            begin();
        } catch (Exception e) {
            onError.accept(e);
            return;
        }
        try {
            body.run();
            commit();
        } catch (Exception e) {
            rollback();
            onError.accept(e);
        }
    }

    /** drops the current row's work (since the last commit) and begins again */
    protected void resetPoint(JobScript.JobContext jobContext) {
        rollback();
        begin();
    }

    private void begin() {
        try {
            userTransaction.begin();
        } catch (Exception e) {
            throw new BusinessException("begin failed", e);
        }
    }

    private void commit() {
        try {
            userTransaction.commit();
        } catch (Exception e) {
            throw new BusinessException("commit failed : " + message(e), e);
        }
    }

    private void rollback() {
        try {
            userTransaction.rollback();
        } catch (Exception e) {
            log.warn("rollback failed", e);
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
