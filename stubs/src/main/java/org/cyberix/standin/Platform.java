// Stand-in for the Cyberix platform: boots the pool, the persistence unit, the schema scripts, the datasource MBean and Weld SE.
package org.cyberix.standin;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

public final class Platform {

    public static final String DATASOURCE_MBEAN = "jboss.as:subsystem=datasources,data-source=cyberix";

    private static HikariDataSource pool;
    private static EntityManager entityManager;
    private static WeldContainer container;

    private Platform() {
    }

    /** Boots everything once; later calls return the same container. */
    public static synchronized WeldContainer boot() {
        if (container != null) return container;
        if (System.getProperty("org.jboss.logging.provider") == null) System.setProperty("org.jboss.logging.provider", "slf4j");
        try {
            HikariConfig config = new HikariConfig();
            config.setPoolName("cyberix");
            config.setJdbcUrl(env("CYBERIX_DB_URL", "jdbc:postgresql://localhost:5432/test"));
            config.setUsername(env("CYBERIX_DB_USER", "postgres"));
            config.setPassword(env("CYBERIX_DB_PASSWORD", ""));
            config.setMinimumIdle(0);
            pool = new HikariDataSource(config);
            EntityManagerFactory emf = Persistence.createEntityManagerFactory("cyberix",
                    Map.of("hibernate.connection.datasource", pool, "jakarta.persistence.nonJtaDataSource", pool));
            entityManager = emf.createEntityManager();
            runScript("cyberix_standin_schema.sql");
            runScript("ccpro_custom_tables.sql");
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(DATASOURCE_MBEAN);
            if (!server.isRegistered(name)) server.registerMBean(new DataSourcePool(pool), name);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in platform boot failed: " + e.getMessage(), e);
        }
        container = new Weld().initialize();
        return container;
    }

    public static HikariDataSource pool() {
        return pool;
    }

    public static EntityManager entityManager() {
        return entityManager;
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    /** Runs a classpath SQL script when present (the driver splits its statements). */
    private static void runScript(String resource) throws Exception {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) return;
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
                s.execute(sql);
            }
        }
    }
}
