// Stand-in for the Cyberix platform: persistence service of recurring charge instances.
package org.cyberix.service.billing.impl;

import java.util.List;

import org.cyberix.model.billing.RecurringChargeInstance;
import org.cyberix.service.base.PersistenceService;

public class RecurringChargeInstanceService extends PersistenceService<RecurringChargeInstance> {

    public List<RecurringChargeInstance> findRecurringChargeInstanceBySubscriptionId(Long subscriptionId) {
        return entityManager.createQuery("select r from RecurringChargeInstance r where r.subscription.id = :id order by r.id",
                RecurringChargeInstance.class).setParameter("id", subscriptionId).getResultList();
    }
}
