// Stand-in for the Cyberix platform: management interface of the application server's datasource.
package org.cyberix.standin;

public interface DataSourcePoolMBean {
    void flushIdleConnectionInPool();
}
