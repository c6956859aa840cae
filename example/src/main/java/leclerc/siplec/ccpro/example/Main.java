/*
 * Plays the host's part: boots the stand-in platform, creates the real beans through the container,
 * calls one job the way the platform's job scripts and web services do and prints what came back.
 */
package leclerc.siplec.ccpro.example;

import jakarta.persistence.EntityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.zaxxer.hikari.HikariDataSource;

import leclerc.siplec.ccpro.PoolCleaner;
import leclerc.siplec.ccpro.beans.exportbo.ExportBOService;
import leclerc.siplec.ccpro.beans.logilec.LogilecService;
import leclerc.siplec.ccpro.beans.mdd.CarteHandlerService;
import leclerc.siplec.ccpro.beans.mediation.DetailsService;
import leclerc.siplec.ccpro.job.SepaDirectDebitAsyncV2;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;
import leclerc.siplec.ccpro.utils.scripts.WSScript;
import leclerc.siplec.ccpro.utils.tax.DetailsTax;

import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.PaymentStatusEnum;
import org.cyberix.service.catalog.impl.TaxService;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.standin.Platform;
import org.cyberix.standin.StandInTimerService;
import org.jboss.weld.environment.se.WeldContainer;

public class Main {

    public static void main(String[] args) throws Exception {
        // With no arguments only the usage line is printed and the platform is never booted.
        if (args.length == 0) {
            System.out.println("usage: pool-cleaner|sepa-lot|sepa-payment|export-bo|logilec|logilec-manuel|carte|carte-non-facturable|transcode|tax ...");
            return;
        }
        WeldContainer container = Platform.boot();
        EntityManager em = Platform.entityManager();
        // One result for the whole run, reached through jobContext or passed directly by
        // sepa-payment; print reads its counters.
        JobExecutionResultImpl result = new JobExecutionResultImpl();
        JobScript.JobContext jobContext = new JobScript.JobContext(result);
        switch (args[0]) {
            case "pool-cleaner" -> {
                // Opens three connections and closes them, so the pool holds idle connections for
                // the cleaner to act on.
                HikariDataSource pool = Platform.pool();
                List<Connection> opened = new ArrayList<>();
                for (int i = 0; i < 3; i++) opened.add(pool.getConnection());
                for (Connection c : opened) c.close();
                PoolCleaner cleaner = new PoolCleaner();
                // The cleaner is built with new, not by the container, so its private timerService
                // field is filled by reflection before initialize uses it.
                Field timerService = PoolCleaner.class.getDeclaredField("timerService");
                timerService.setAccessible(true);
                timerService.set(cleaner, new StandInTimerService(cleaner));
                cleaner.initialize();
                // Prints pool counts once a second for seconds + 1 samples; the default 3 gives
                // the samples t=0 through t=3.
                int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 3;
                for (int s = 0; s <= seconds; s++) {
                    System.out.println("t=" + s + "s pool cyberix: total=" + pool.getHikariPoolMXBean().getTotalConnections()
                            + " idle=" + pool.getHikariPoolMXBean().getIdleConnections());
                    Thread.sleep(1000);
                }
            }
            case "sepa-lot" -> {
                DDRequestLOT lot = em.find(DDRequestLOT.class, Long.valueOf(args[1]));
                List<AccountOperation> aos = new ArrayList<>();
                // Every argument after the lot id is an account operation id; an unknown id makes
                // find return null, which is added to the list.
                for (String id : Arrays.asList(args).subList(2, args.length)) aos.add(em.find(AccountOperation.class, Long.valueOf(id)));
                var provider = container.select(ProviderService.class).get().getProvider();
                var bean = container.select(SepaDirectDebitAsyncV2.class).get();
                // get() waits for the asynchronous task, so the commit happens only after it
                // finishes.
                System.out.println(inTransaction(em, () -> bean.launchAndForgetDDRequesltLotCreation(lot, aos, provider).get()));
            }
            case "sepa-payment" -> {
                DDRequestLOT lot = em.find(DDRequestLOT.class, Long.valueOf(args[1]));
                JobInstance instance = new JobInstance();
                instance.setCode("SEPA_PAYMENT");
                result.setJobInstance(instance);
                // The instance is attached to the result and marked running before the bean is
                // called.
                container.select(JobExecutionService.class).get().setRunning(instance, true);
                var bean = container.select(SepaDirectDebitAsyncV2.class).get();
                // Matching is on only when the third argument is exactly match.
                boolean match = args.length > 2 && "match".equals(args[2]);
                System.out.println(inTransaction(em, () -> bean.launchAndForgetPaymentCreation(
                        new ArrayList<>(lot.getDdrequestItems()), match, PaymentStatusEnum.PENDING, result).get()));
                print(result);
            }
            case "export-bo" -> {
                // Export date is the second argument parsed as yyyy-MM-dd, or the current time
                // when it is absent.
                var date = args.length > 1 ? new SimpleDateFormat("yyyy-MM-dd").parse(args[1]) : new Date();
                container.select(ExportBOService.class).get().exportInvoices(jobContext, date);
                print(result);
            }
            case "logilec" -> {
                // Defaults to true without a third argument; otherwise parseBoolean gives true
                // only for true in any letter case.
                boolean required = args.length < 3 || Boolean.parseBoolean(args[2]);
                container.select(LogilecService.class).get().exportSelectedReady(jobContext, args[1], required);
                print(result);
            }
            case "logilec-manuel" -> {
                WSScript.WSContext ws = new WSScript.WSContext();
                // The web-service variant answers through ws instead of the job result, so its
                // status and body are printed.
                container.select(LogilecService.class).get().exportManuel(ws, args[1]);
                System.out.println("status " + ws.getStatus() + " body " + ws.getBody());
            }
            case "carte", "carte-non-facturable" -> {
                File file = new File(args[1]);
                // Builds the entry map a card row would give: the file name as id and the file
                // text as cf_contenu.
                Map<String, Object> entry = new HashMap<>();
                entry.put("id", file.getName());
                entry.put("cf_contenu", Files.readString(file.toPath()));
                var bean = container.select(CarteHandlerService.class).get();
                // Both variants run in one transaction: carte calls traiterAndSaveEntry,
                // carte-non-facturable calls traiterEntryCreateNonFacturable.
                HandlingResult r = inTransaction(em, () -> "carte".equals(args[0])
                        ? bean.traiterAndSaveEntry(entry) : bean.traiterEntryCreateNonFacturable(entry));
                System.out.println("type " + r.type + " error " + r.error + " code " + r.code);
            }
            case "transcode" -> {
                container.select(DetailsService.class).get().transcode(jobContext);
                print(result);
            }
            case "tax" -> {
                WalletOperation wo = em.find(WalletOperation.class, Long.valueOf(args[1]));
                // The wallet operation is passed under the key computeTaxes reads, and args[2]
                // names the party field whose tax is wanted.
                List<Tax> taxes = DetailsTax.computeTaxes(Collections.singletonMap("TAX_WALLET_OPERATION", wo), args[2],
                        container.select(TaxService.class).get(), container.select(CustomTableService.class).get());
                taxes.forEach(t -> System.out.println("tax " + t.getCode()));
            }
            default -> System.out.println("unknown job " + args[0]);
        }
        // Reached on every path that does not throw.
        container.shutdown();
    }

    /** The transaction the server opens around a container-managed call. */
    static <T> T inTransaction(EntityManager em, Callable<T> call) throws Exception {
        // Commits when call returns; on any Exception it rolls back and rethrows the same
        // exception.
        em.getTransaction().begin();
        try {
            T ret = call.call();
            em.getTransaction().commit();
            return ret;
        } catch (Exception e) {
            em.getTransaction().rollback();
            throw e;
        }
    }

    static void print(JobExecutionResultImpl result) {
        // Prints the counts of registered successes, errors and warnings, then the report text the
        // job accumulated.
        System.out.println("ok " + result.getNbItemsCorrectlyProcessed() + " ko " + result.getNbItemsProcessedWithError()
                + " warn " + result.getNbItemsProcessedWithWarning());
        System.out.print(result.getReport());
    }
}
