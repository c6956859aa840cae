// Stand-in for the Cyberix platform: persistence service of access points.
package org.cyberix.service.medina.impl;

import java.util.List;

import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.mediation.Access;
import org.cyberix.service.base.PersistenceService;

public class AccessService extends PersistenceService<Access> {

    /** Accesses of that user id whose subscription is active. */
    public List<Access> getActiveAccessByUserId(String accessUserId) {
        return entityManager.createQuery("select a from Access a where a.accessUserId = :id and a.subscription.status = :status order by a.id",
                Access.class).setParameter("id", accessUserId).setParameter("status", SubscriptionStatusEnum.ACTIVE).getResultList();
    }
}
