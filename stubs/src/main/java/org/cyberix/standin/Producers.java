// Stand-in for the Cyberix platform: CDI producers of the server's resources (EntityManager, UserTransaction, Logger).
package org.cyberix.standin;

import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.Vetoed;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Producers {

    @Produces
    public EntityManager entityManager() {
        return Platform.entityManager();
    }

    @Produces
    public UserTransaction userTransaction() {
        return new ResourceLocalUserTransaction();
    }

    @Produces
    public Logger logger(InjectionPoint ip) {
        return LoggerFactory.getLogger(ip.getMember().getDeclaringClass());
    }

    /** UserTransaction over the shared EntityManager's resource-local transaction. */
    @Vetoed
    static class ResourceLocalUserTransaction implements UserTransaction {

        private EntityTransaction tx() {
            return Platform.entityManager().getTransaction();
        }

        @Override
        public void begin() {
            tx().begin();
        }

        @Override
        public void commit() throws RollbackException {
            // Any runtime failure, even the IllegalStateException for a transaction that is not
            // active, becomes RollbackException here; JTA's UserTransaction throws
            // IllegalStateException in that case.
            try {
                tx().commit();
            } catch (RuntimeException e) {
                if (tx().isActive()) tx().rollback();
                Platform.entityManager().clear();
                RollbackException re = new RollbackException(e.getMessage());
                re.initCause(e);
                throw re;
            }
        }

        @Override
        public void rollback() {
            if (tx().isActive()) tx().rollback();
            Platform.entityManager().clear();
        }

        @Override
        public void setRollbackOnly() {
            tx().setRollbackOnly();
        }

        @Override
        public int getStatus() {
            return !tx().isActive() ? Status.STATUS_NO_TRANSACTION : tx().getRollbackOnly() ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        /**
         * The timeout is ignored here; JTA's UserTransaction applies it to transactions begun
         * afterwards.
         */
        @Override
        public void setTransactionTimeout(int seconds) {
        }
    }
}
