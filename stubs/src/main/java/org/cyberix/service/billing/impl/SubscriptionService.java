// Stand-in for the Cyberix platform: persistence service of subscriptions.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.Subscription;
import org.cyberix.service.base.PersistenceService;

public class SubscriptionService extends PersistenceService<Subscription> {
}
