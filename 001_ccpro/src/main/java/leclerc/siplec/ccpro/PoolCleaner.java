/*
 * Periodically flushes idle connections from the application server's "cyberix" datasource pool
 * through the platform MBean server. At startup, initialize reads the delay in minutes from an
 * environment variable and creates a repeating EJB timer, unless the delay is zero or negative.
 * Every timer expiry calls flushPool, which invokes the pool's flush operation over JMX.
 */
package leclerc.siplec.ccpro;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerService;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Startup
@Singleton
// Bean to flush idle connections of the JBoss datasource pool.
public class PoolCleaner {
    protected Logger log = LoggerFactory.getLogger(getClass());

    private final MBeanServerConnection server = ManagementFactory.getPlatformMBeanServer();

    protected static final String DEPLOY_FLUSH_IDLE_CONNECTION_DELAY = "FLUSH_IDLE_CONNECTION_DELAY";

    @Resource
    private TimerService timerService;

    @PostConstruct
    public void initialize() {
        // Delay in minutes between each flush; a negative value or 0 disables the timer.
        String fixedDelayString = SystemUtils.getEnvironmentVariable(DEPLOY_FLUSH_IDLE_CONNECTION_DELAY, "5");
        // Any value containing "-" counts as negative, so a value such as "-1" makes the bean
        // return without creating a timer.
        boolean isBatchMode = StringUtils.contains(fixedDelayString, "-");
        if(isBatchMode) return;
        // Only the exact string "0" is treated as disabled; with the default "5" the delay becomes
        // 5 × 60000 = 300000 ms.
        if(!"0".equalsIgnoreCase(fixedDelayString)) {
            log.info("initializing delay timer to flush idle connection in the pool  : {} minutes", fixedDelayString);
            long fixedDelay = TimeUnit.MINUTES.toMillis(Long.valueOf(fixedDelayString));
            // An initial expiration of 0 makes the first flush fire right away, then once per
            // interval.
            timerService.createTimer(0, fixedDelay, "Every " + fixedDelayString + " minutes timer with no delay");
        }
    }

    @Timeout
    public void flushPool(Timer timer) {
        log.debug("=> flushPool {}", timer.getInfo());
        // Every Throwable is caught and only logged, so a failed JMX call never escapes the
        // timeout callback.
        try {
            server.invoke(new ObjectName("jboss.as:subsystem=datasources,data-source=cyberix"),
                    "flushIdleConnectionInPool", new Object[]{}, new String[]{});
        } catch (Throwable e) {
            log.warn("Error when flushing idle connection in the pool", e);
        }
        log.debug("<= flushPool ");
    }
}
