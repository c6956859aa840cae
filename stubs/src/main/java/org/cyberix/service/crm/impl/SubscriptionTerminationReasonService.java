// Stand-in for the Cyberix platform: persistence service of subscription termination reasons.
package org.cyberix.service.crm.impl;

import org.cyberix.model.billing.SubscriptionTerminationReason;
import org.cyberix.service.base.PersistenceService;

public class SubscriptionTerminationReasonService extends PersistenceService<SubscriptionTerminationReason> {

    public SubscriptionTerminationReason findByCodeReason(String codeReason) {
        return findByCode(codeReason);
    }
}
