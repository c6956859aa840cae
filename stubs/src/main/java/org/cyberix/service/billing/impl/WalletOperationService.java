// Stand-in for the Cyberix platform: persistence service of wallet operations.
package org.cyberix.service.billing.impl;

import java.util.List;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;

public class WalletOperationService extends PersistenceService<WalletOperation> {

    public List<WalletOperation> listByRatedTransactionId(Long ratedTransactionId) {
        return entityManager.createQuery("select w from WalletOperation w where w.ratedTransaction.id = :id order by w.id",
                WalletOperation.class).setParameter("id", ratedTransactionId).getResultList();
    }
}
