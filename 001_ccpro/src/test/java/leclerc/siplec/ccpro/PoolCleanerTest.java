/*
 * Checks that PoolCleaner, once initialized, empties the connection pool when
 * FLUSH_IDLE_CONNECTION_DELAY is unset, and that initialize creates no timer when the variable is
 * set. Each test skips itself under the other setting, so a run executes only one of them.
 */
package leclerc.siplec.ccpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zaxxer.hikari.HikariPoolMXBean;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import org.cyberix.standin.Platform;
import org.cyberix.standin.StandInTimerService;
import org.junit.jupiter.api.Test;

class PoolCleanerTest {

    @Test
    void defaultDelayFlushesIdleConnectionsAtOnce() throws Exception {
        // Only the run without the variable checks the default delay.
        assumeTrue(System.getenv("FLUSH_IDLE_CONNECTION_DELAY") == null);
        Platform.boot();
        HikariPoolMXBean mx = Platform.pool().getHikariPoolMXBean();
        List<Connection> cs = new ArrayList<>();
        for (int i = 0; i < 3; i++) cs.add(Platform.pool().getConnection());
        for (Connection c : cs) c.close();
        // At least three, since the pool may also hold idle connections of its own.
        assertTrue(mx.getIdleConnections() >= 3);
        PoolCleaner cleaner = new PoolCleaner();
        // No container injects the timer service here, so it is set by reflection before
        // initialize.
        Field f = PoolCleaner.class.getDeclaredField("timerService");
        f.setAccessible(true);
        f.set(cleaner, new StandInTimerService(cleaner));
        cleaner.initialize();
        // Polls at most 50 times every 100 ms, about 5 s, and stops once the pool holds no
        // connection.
        for (int i = 0; i < 50 && mx.getTotalConnections() > 0; i++) Thread.sleep(100);
        assertEquals(0, mx.getTotalConnections());
    }

    // run by the surefire executions of the pom that set FLUSH_IDLE_CONNECTION_DELAY to 0 and to -1
    @Test
    void zeroOrNegativeDelayCreatesNoTimer() {
        assumeTrue(System.getenv("FLUSH_IDLE_CONNECTION_DELAY") != null);
        new PoolCleaner().initialize(); // no timer service: creating a timer would throw
    }
}
