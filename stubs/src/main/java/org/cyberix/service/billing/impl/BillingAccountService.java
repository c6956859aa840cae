// Stand-in for the Cyberix platform: persistence service of billing accounts.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.base.PersistenceService;

public class BillingAccountService extends PersistenceService<BillingAccount> {
}
