// Stand-in for the Cyberix platform: the server's datasource MBean over the Hikari pool.
package org.cyberix.standin;

import com.zaxxer.hikari.HikariDataSource;

public class DataSourcePool implements DataSourcePoolMBean {

    private final HikariDataSource pool;

    public DataSourcePool(HikariDataSource pool) {
        this.pool = pool;
    }

    /** Idle connections are closed now, busy ones when given back. */
    @Override
    public void flushIdleConnectionInPool() {
        pool.getHikariPoolMXBean().softEvictConnections();
    }
}
