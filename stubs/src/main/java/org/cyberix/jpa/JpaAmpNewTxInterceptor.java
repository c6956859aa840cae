// Stand-in for the Cyberix platform: a @JpaAmpNewTx call behaves as a new transaction, under a JDBC
// savepoint of the shared EntityManager's connection: when it throws, its writes are undone.
package org.cyberix.jpa;

import jakarta.annotation.Priority;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.sql.Connection;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.standin.Platform;
import org.hibernate.Session;
import org.hibernate.engine.spi.SessionImplementor;

@JpaAmpNewTx
@Interceptor
@Priority(Interceptor.Priority.PLATFORM_BEFORE)
public class JpaAmpNewTxInterceptor {

    @AroundInvoke
    public Object newTransaction(InvocationContext ctx) throws Exception {
        EntityManager em = Platform.entityManager();
        EntityTransaction tx = em.getTransaction();
        boolean own = !tx.isActive();
        if (own) tx.begin();
        try {
            em.flush();
            Session session = em.unwrap(Session.class);
            Set<Object> before = Collections.newSetFromMap(new IdentityHashMap<>());
            before.addAll(managed(em));
            Savepoint savepoint = session.doReturningWork(Connection::setSavepoint);
            try {
                return ctx.proceed();
            } catch (Exception e) {
                try {
                    em.flush();
                } catch (RuntimeException pending) {
                    e.addSuppressed(pending);
                }
                session.doWork(c -> c.rollback(savepoint));
                // entities the call loaded or created are dropped, the others take back their stored state
                for (Object entity : managed(em)) {
                    if (before.contains(entity)) em.refresh(entity);
                    else em.detach(entity);
                }
                throw e;
            }
        } finally {
            if (own) tx.commit();
        }
    }

    private static List<Object> managed(EntityManager em) {
        return Arrays.stream(em.unwrap(SessionImplementor.class).getPersistenceContextInternal().reentrantSafeEntityEntries())
                .map(Map.Entry::getKey).toList();
    }
}
